/*
 * Gson model for the hosts answer: a list of hosts, each with a name and its gallery photos, read
 * from the hosts, name and gallery_photos keys.
 */
package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The staff members shown as hosts, each with a name and gallery photos.
 */
public class HostsResponse {

    /**
     * Null when the key is missing from the answer.
     */
    @SerializedName("hosts")
    private List<Host> hosts;

    public List<Host> getHosts() {
        return hosts;
    }

    public static class Host {

        @SerializedName("name")
        private String name;

        @SerializedName("gallery_photos")
        private List<GalleryPhotosResponse> galleryPhotos;

        public String getName() {
            return name;
        }

        public List<GalleryPhotosResponse> getGalleryPhotos() {
            return galleryPhotos;
        }
    }
}
