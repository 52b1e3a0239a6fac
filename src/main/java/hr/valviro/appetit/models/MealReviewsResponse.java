/*
 * Holds a meal's reviews together with their average, which the server sends under
 * "mealAverageRate" and which is kept as text, not as a number.
 */
package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MealReviewsResponse {

	@SerializedName("mealAverageRate")
	private String mealAverageRate;

	@SerializedName("mealReviews")
	private List<MealReviewsItem> mealReviews;

	public String getMealAverageRate() {
		return mealAverageRate;
	}

	public List<MealReviewsItem> getMealReviews() {
		return mealReviews;
	}

}
