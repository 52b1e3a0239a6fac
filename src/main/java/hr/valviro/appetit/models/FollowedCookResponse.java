/*
 * Wraps the single UserResponse found under the followedCook key.
 */
package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

public class FollowedCookResponse {
    @SerializedName("followedCook")
    private UserResponse followedCook;

    public UserResponse getFollowedCook() {
        return followedCook;
    }
}
