/*
 * Models the cooking tips list: each tip has an id, a title, a description and a set of images,
 * and each image offers an original and a small URL. Gson fills the three nested levels, from the
 * cookingTips array down to each tip's gallery_photos.
 */
package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CookingTipsResponse {
    /**
     * The field and its getter use the singular cookingTip even though they hold the whole list of
     * tips.
     */
    @SerializedName("cookingTips")
    private List<CookingTipsItem> cookingTip;

    public List<CookingTipsItem> getCookingTip() {
        return cookingTip;
    }

    public class CookingTipsItem {
        @SerializedName("id")
        private String id;
        @SerializedName("title")
        private String title;
        @SerializedName("description")
        private String description;
        @SerializedName("gallery_photos")
        private List<CookingTipsImages> images;

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public List<CookingTipsImages> getImages() {
            return images;
        }

        /**
         * A tip image maps the same id, original and small keys as GalleryPhotosResponse, but as
         * its own inner type.
         */
        public class CookingTipsImages {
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
    }
}
