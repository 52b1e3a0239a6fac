/*
 * Unwraps one MealListItem from the key "singleMeal"; it is null when that key is absent.
 */
package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

public class SingleMealResponse {
    @SerializedName("singleMeal")
    private MealListItem singleMeal;

    public MealListItem getSingleMeal() {
        return singleMeal;
    }
}
