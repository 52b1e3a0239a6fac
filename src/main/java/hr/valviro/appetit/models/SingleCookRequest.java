/*
 * Unwraps one cook request from the key "cookRequest", reusing the item type nested in
 * CookRequestsActiveResponse instead of declaring one of its own.
 */
package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

public class SingleCookRequest {
    @SerializedName("cookRequest")
    private CookRequestsActiveResponse.CookRequests.CookRequestItem cookRequest;

    public CookRequestsActiveResponse.CookRequests.CookRequestItem getCookRequest() {
        return cookRequest;
    }
}
