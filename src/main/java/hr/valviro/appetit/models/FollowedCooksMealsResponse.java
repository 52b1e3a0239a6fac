/*
 * Carries the meals list read from followedCooksMealList as MealListItem entries.
 */
package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FollowedCooksMealsResponse {
    @SerializedName("followedCooksMealList")
    private List<MealListItem> meals;

    public List<MealListItem> getMeals() {
        return meals;
    }
}
