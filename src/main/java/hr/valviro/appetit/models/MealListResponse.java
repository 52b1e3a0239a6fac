/*
 * Wraps the meal list that the server sends under the "mealList" key, parsed by Gson.
 */
package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MealListResponse {
	
	@SerializedName("mealList")
	List<MealListItem> meals;

	public List<MealListItem> getMeals() {
		return meals;
	}

}
