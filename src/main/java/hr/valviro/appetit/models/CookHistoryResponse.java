/*
 * Wraps the one CookHistoryItem found under the cookHistory key of the response.
 */
package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

public class CookHistoryResponse {
    @SerializedName("cookHistory")
    CookHistoryItem cookHistory ;

    public CookHistoryItem getCookHistory() {
        return cookHistory;
    }
}
