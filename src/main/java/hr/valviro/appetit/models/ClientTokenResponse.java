/*
 * Carries the single clientToken string the server returns, read by Gson.
 */
package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

public class ClientTokenResponse {
    @SerializedName("clientToken")
    private String clientToken;

    public String getClientToken() {
        return clientToken;
    }
}
