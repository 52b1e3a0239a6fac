/*
 * Holds a registration reply: the same string fields as the login reply, plus the user id under
 * "userID" and the full UserResponse under "user". There are no setters.
 */
package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

public class UserRegisteredResponse {
    @SerializedName("message")
    private String message;
    @SerializedName("key")
    private String key;
    /**
     * The id key here is "userID", while UserLoggedResponse reads "id", so code handling both
     * replies must use different getters, getUserId and getId.
     */
    @SerializedName("userID")
    private String userId;
    @SerializedName("accessToken")
    private String accessToken;
    @SerializedName("user")
    private UserResponse user;
    @SerializedName("isStaff")
    private String isStaff;

    public String getIsStaff() {
        return isStaff;
    }

    public String getMessage() {
        return message;
    }

    public String getKey() {
        return key;
    }

    public String getUserId() {
        return userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public UserResponse getUser() {
        return user;
    }
}
