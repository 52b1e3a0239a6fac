/*
 * Holds the terms text from the key "terms" as a single string, exactly as parsed.
 */
package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

public class TermsOfUseResponse {
    @SerializedName("terms")
    private String terms;

    public String getTerms() {
        return terms;
    }
}
