/*
 * Holds the list parsed from the key "whitelistedUsersList". Each entry links a record id, a user
 * id and a whitelisted user id, with that entry's UserResponse nested under "user". The list is
 * null when the key is absent.
 */
package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class WhiteListedUsersResponse {
    @SerializedName("whitelistedUsersList")
    private List<WhitelistedUser> whiteListedUsers;

    public List<WhitelistedUser> getWhiteListedUsers() {
        return whiteListedUsers;
    }

    private class WhitelistedUser {
        @SerializedName("id")
        private String id;
        @SerializedName("user_id")
        private String userId;
        @SerializedName("whitelisted_user_id")
        private String whitelistedUserId;
        /**
         * Parsed as a full UserResponse, so its counters and distance follow that class's -1
         * defaults when keys are missing.
         */
        @SerializedName("user")
        private UserResponse user;

        public String getId() {
            return id;
        }

        public String getUserId() {
            return userId;
        }

        public String getWhitelistedUserId() {
            return whitelistedUserId;
        }

        public UserResponse getUser() {
            return user;
        }
    }
}
