/*
 * Carries the list of DietListItem entries read from the dietList key.
 */
package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DietListResponse {
    @SerializedName("dietList")
    private List<DietListItem> diets;

    public List<DietListItem> getDiets() {
        return diets;
    }
}
