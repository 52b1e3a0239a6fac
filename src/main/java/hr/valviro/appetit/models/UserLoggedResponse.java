/*
 * Holds a login reply parsed by Gson: a message, key, access token, user id and staff flag, all
 * kept as strings behind getters only.
 */
package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

public class UserLoggedResponse {
    @SerializedName("message")
    private String message;
    @SerializedName("key")
    private String key;
    @SerializedName("accessToken")
    private String accessToken;
    @SerializedName("id")
    private String id;
    /**
     * This is a String here, while UserResponse parses is_staff as an int, so the two values must
     * be converted before they can be compared.
     */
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

    public String getAccessToken() {
        return accessToken;
    }

    public String getId() {
        return id;
    }
}
