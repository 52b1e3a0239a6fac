/*
 * Holds the reply to a Facebook connect call: whether the user is staff, their id, the connect
 * method, a key, a message and an access token.
 */
package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

public class FbConnectResponse {
    /**
     * isStaff is a string here, unlike the int staff flags in other models, so callers compare it
     * as text.
     */
    @SerializedName("isStaff")
    private String isStaff;
    @SerializedName("id")
    private String id;
    @SerializedName("connectMethod")
    private String connectMethod;
    @SerializedName("key")
    private String key;
    @SerializedName("message")
    private String message;
    @SerializedName("accessToken")
    private String accessToken;

    public String getIsStaff() {
        return isStaff;
    }

    public String getMessage() {
        return message;
    }

    public String getKey() {
        return key;
    }

    public String getId() {
        return id;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getConnectMethod() {
        return connectMethod;
    }
}
