/*
 * One gallery photo as read by Gson: an id plus two image URLs, one for the original and one for a
 * small version.
 */
package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

public class GalleryPhotosResponse {
    @SerializedName("id")
    private String id;
    @SerializedName("original")
    private String original;
    @SerializedName("small")
    private String small;

    public String getId() {
        return id;
    }

    public String getOriginal() {
        return original;
    }

    public String getSmall() {
        return small;
    }
}
