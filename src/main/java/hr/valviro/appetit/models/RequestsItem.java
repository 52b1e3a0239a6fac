/*
 * Gson model for one guest request on a meal: who asked, how many portions, payment and promo
 * data, the status, and the window in which the cook may respond. MealListItem uses it for both
 * its requests and its guests lists. Unlike the other fields, rate and feedbackMessage can change
 * after parsing, through their setters.
 */
package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

public class RequestsItem {

	@SerializedName("payment_method_nonce")
	private String paymentMethodNonce;

	@SerializedName("promo_code_id")
	private String promoCodeId;

	@SerializedName("total_amount")
	private double totalAmount;

	@SerializedName("is_push_sent")
	private int isPushSent;

	/**
	 * Seconds counterpart of the cook_can_respond_until string. The two are parsed independently
	 * and never checked against each other.
	 */
	@SerializedName("cook_can_respond_in_seconds")
	private int cookCanRespondInSeconds;

	@SerializedName("user")
	private UserResponse user;

	private int rate = 1;
	private String feedbackMessage;

	@SerializedName("cook_responded_at")
	private String cookRespondedAt;

	@SerializedName("number_of_portions")
	private int numberOfPortions;

	@SerializedName("transaction_id")
	private String transactionId;

	@SerializedName("id")
	private String id;

	@SerializedName("meal_id")
	private String mealId;

	@SerializedName("user_id")
	private String userId;

	@SerializedName("status")
	private String status;

	@SerializedName("order_requested_at")
	private String orderRequestedAt;

	@SerializedName("cook_can_respond_until")
	private String cookCanRespondUntil;

	public String getPaymentMethodNonce() {
		return paymentMethodNonce;
	}

	public String getPromoCodeId() {
		return promoCodeId;
	}

	public double getTotalAmount() {
		return totalAmount;
	}

	public int getIsPushSent() {
		return isPushSent;
	}

	public int getCookCanRespondInSeconds() {
		return cookCanRespondInSeconds;
	}

	public int getRate() {
		return rate;
	}

	public String getFeedbackMessage() {
		return feedbackMessage;
	}

	public void setRate(int rate) {
		this.rate = rate;
	}

	public void setFeedbackMessage(String feedbackMessage) {
		this.feedbackMessage = feedbackMessage;
	}

	public String getId() {
		return id;
	}

	public String getMealId() {
		return mealId;
	}

	public String getUserId() {
		return userId;
	}

	public String getStatus() {
		return status;
	}

	public String getOrderRequestedAt() {
		return orderRequestedAt;
	}

	public String getCookCanRespondUntil() {
		return cookCanRespondUntil;
	}

	public String getCookRespondedAt() {
		return cookRespondedAt;
	}

	public int getNumberOfPortions() {
		return numberOfPortions;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public UserResponse getUser() {
		return user;
	}
	
}
