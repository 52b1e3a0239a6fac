/*
 * Gson model for one booking the user has made: its status, portions, payment and promo data, the
 * cook's response window, and the nested meal and user. It maps the JSON keys that RequestsItem
 * maps, except rate and feedback, and adds "is_cook_rated" and the nested meal. Gson sets the
 * values, getters read them, and equals compares bookings by id alone.
 */
package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

public class MyBookingsListItem {

	/**
	 * The flag arrives as an int, and an absent key leaves it at 0.
	 */
	@SerializedName("is_cook_rated")
	private int isCookRated;

	@SerializedName("payment_method_nonce")
	private String paymentMethodNonce;

	@SerializedName("promo_code_id")
	private String promoCodeId;

	@SerializedName("total_amount")
	private double totalAmount;

	@SerializedName("is_push_sent")
	private int isPushSent;

	/**
	 * Same key and name as in RequestsItem.
	 */
	@SerializedName("cook_can_respond_in_seconds")
	private int cookCanRespondInSeconds;

	@SerializedName("user")
	private UserResponse user;

	@SerializedName("cook_responded_at")
	private String cookRespondedAt;

	/**
	 * Read from "number_of_portions", the same key that RequestsItem maps to numberOfPortions.
	 */
	@SerializedName("number_of_portions")
	private int numOfPortions;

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

	/**
	 * Timestamps stay as the raw strings the server sends, and nothing in this class parses them.
	 */
	@SerializedName("order_requested_at")
	private String orderRequestedAt;

	@SerializedName("cook_can_respond_until")
	private String cookCanRespondUntil;

	@SerializedName("meal")
	private MealListItem meal;

	public int getIsCookRated() {
		return isCookRated;
	}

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

	public UserResponse getUser() {
		return user;
	}

	public String getCookRespondedAt() {
		return cookRespondedAt;
	}

	public int getNumOfPortions() {
		return numOfPortions;
	}

	public String getTransactionId() {
		return transactionId;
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

	public MealListItem getMeal() {
		return meal;
	}

	/**
	 * Two bookings are equal when their ids match, whatever their other fields hold, so list
	 * lookups such as contains or indexOf find a booking by its id. A null argument or one of
	 * another type gives false. The id of the item this is called on must be set, because equals
	 * is invoked on it.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MyBookingsListItem)) {
			return false;
		}

		MyBookingsListItem objToCompareWith = (MyBookingsListItem) obj;

		return this.id.equals(objToCompareWith.id);
	}

}
