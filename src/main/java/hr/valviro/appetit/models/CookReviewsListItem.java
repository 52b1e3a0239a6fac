/*
 * Represents one review as Gson reads it. It holds ids for the review, the reviewed user, the meal
 * and the reviewer, plus a numeric rate, a feedback text, a rate type and a creation time. The
 * full meal, cook and reviewer objects are nested beside their ids.
 */
package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

/**
 * Class used for getting Cook Reviews list
 * Class represents one REVIEW item
 */
public class CookReviewsListItem {

    @SerializedName("id")
    private String id;
    @SerializedName("user_id")
    private String userId;
    @SerializedName("meal_id")
    private String mealId;
    @SerializedName("reviewer_id")
    private String reviewerId;
    /**
     * The rate is a primitive int, so a review whose JSON lacks the rate key reads as 0 rather
     * than null.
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
    /**
     * The creation time stays the raw server string, with no parsing here.
     */
    @SerializedName("created_at")
    private String createdAt;

    public String getCreatedAt() {
        return createdAt;
    }

    public UserResponse getCook() {
        return cook;
    }

    public UserResponse getReviewer() {
        return reviewer;
    }

    public MealListItem getMeal() {
        return meal;
    }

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
}
