/*
 * Gson model for a single meal review: the rating, the feedback text and the rate type, plus ids
 * and nested objects for the meal, its cook and the reviewer. Only Gson fills the fields, by
 * reflection, and the class exposes them through read-only getters.
 */
package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

public class MealReviewsItem {

	@SerializedName("id")
	private String id;

	@SerializedName("user_id")
	private String userId;

	@SerializedName("meal_id")
	private String mealId;

	@SerializedName("reviewer_id")
	private String reviewerId;

	/**
	 * The rating is kept as a plain int, so a review without "rate" reads 0.
	 */
	@SerializedName("rate")
	private int rate;

	@SerializedName("feedback_message")
	private String feedbackMessage;

	@SerializedName("rate_type")
	private String rateType;
	
	@SerializedName("meal")
	private MealListItem meal;

	@SerializedName("cook")
	private UserResponse cook;
	
	@SerializedName("reviewer")
	private UserResponse reviewer;

	public String getId() {
		return id;
	}

	public String getUserId() {
		return userId;
	}

	public String getMealId() {
		return mealId;
	}

	public String getReviewerId() {
		return reviewerId;
	}

	public int getRate() {
		return rate;
	}

	public String getFeedbackMessage() {
		return feedbackMessage;
	}

	public String getRateType() {
		return rateType;
	}

	public MealListItem getMeal() {
		return meal;
	}

	public UserResponse getCook() {
		return cook;
	}

	public UserResponse getReviewer() {
		return reviewer;
	}
}
