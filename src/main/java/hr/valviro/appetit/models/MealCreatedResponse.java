/*
 * Adds the created MealListItem under the meal key to the fields inherited from
 * KeyMessageResponse.
 */
package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

public class MealCreatedResponse extends KeyMessageResponse{

    @SerializedName("meal")
    private MealListItem meal;

    public MealListItem getMeal() {
        return meal;
    }
}
