package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

/**
 * The plain answer of most server calls: a machine-readable key and a message for the user.
 */
public class KeyMessageResponse {

    @SerializedName("key")
    private String key;

    @SerializedName("message")
    private String message;

    public String getKey() {
        return key;
    }

    public String getMessage() {
        return message;
    }
}
