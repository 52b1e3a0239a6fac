package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

/**
 * One interest the caller shares with another user, as the v2 API lists them.
 */
public class MutualInterestsItemV2 {

    @SerializedName("name")
    private String name;

    @SerializedName("photo")
    private String photo;

    public String getName() {
        return name;
    }

    public String getPhoto() {
        return photo;
    }
}
