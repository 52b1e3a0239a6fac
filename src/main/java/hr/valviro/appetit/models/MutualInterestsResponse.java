package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The v1 form of a user's mutual interests: the liked pages and the groups shared with the caller.
 */
public class MutualInterestsResponse {

    @SerializedName("mutual_likes")
    private List<MutualInterest> mutualLikes;

    @SerializedName("mutual_groups")
    private List<MutualInterest> mutualGroups;

    public List<MutualInterest> getMutualLikes() {
        return mutualLikes;
    }

    public List<MutualInterest> getMutualGroups() {
        return mutualGroups;
    }

    public static class MutualInterest {

        @SerializedName("name")
        private String name;

        @SerializedName("image_url")
        private String imageUrl;

        public String getName() {
            return name;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }
}
