/*
 * Carries the friends list read from facebookFriendsList, with each friend as a UserResponse.
 */
package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FbFriendsResponse {
    @SerializedName("facebookFriendsList")
    private List<UserResponse> fbFriendsList;

    public List<UserResponse> getFbFriendsList() {
        return fbFriendsList;
    }
}
