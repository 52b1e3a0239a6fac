package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

/**
 * One mutual interest (a liked page or a group) as the interests list shows it.
 */
public class MutualInterestsItem {

    @SerializedName("name")
    private String name;

    @SerializedName("image_url")
    private String imageUrl;

    public MutualInterestsItem(String name, String imageUrl) {
        this.name = name;
        this.imageUrl = imageUrl;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
