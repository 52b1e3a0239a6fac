/*
 * Carries the cooks list read from facebookCooksList as UserResponse entries.
 */
package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FbCooksResponse {

    @SerializedName("facebookCooksList")
    private List<UserResponse> fbCooksList;

    public List<UserResponse> getFbCooksList() {
        return fbCooksList;
    }
}
