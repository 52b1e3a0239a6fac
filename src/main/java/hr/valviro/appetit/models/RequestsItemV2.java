/*
 * Same request model as RequestsItem, field for field and key for key, except that the nested
 * "user" is parsed as UserResponseV2. The two classes share no code, so a change to the request
 * JSON has to be made in both. rate and feedbackMessage are the only fields with setters.
 */
package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

public class RequestsItemV2 {

	@SerializedName("payment_method_nonce")
	private String paymentMethodNonce;

	@SerializedName("promo_code_id")
	private String promoCodeId;

	@SerializedName("total_amount")
	private double totalAmount;

	@SerializedName("is_push_sent")
	private int isPushSent;

	@SerializedName("cook_can_respond_in_seconds")
	private int cookCanRespondInSeconds;

	/**
	 * The only type difference from RequestsItem, so everything read about the user goes through
	 * UserResponseV2's mapping.
	 */
	@SerializedName("user")
	private UserResponseV2 user;

	/**
	 * rate defaults to 1 and keeps that value when the JSON omits it, because Gson runs the
	 * implicit constructor. With no annotation, both fields take their keys from the field names
	 * under default naming.
	 */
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

	/**
	 * Overwrites the parsed or default rate, and no range check is made.
	 */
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

	public UserResponseV2 getUser() {
		return user;
	}
	
}
