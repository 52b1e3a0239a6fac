/*
 * Carries the server's answer to a meal request: the order id, a key and a message, and the cook's
 * reply deadline both as a timestamp string and as a minute count.
 */
package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

/**
 * Holds response after requesting a meal from cook
 */
public class RequestSentResponse {

    @SerializedName("cookWillRespondUntil")
    private String cookWillRespondUntil;

    /**
     * Whole minutes as sent, and 0 when the key is missing.
     */
    @SerializedName("counterMinutes")
    private int counterMinutes;

    @SerializedName("orderID")
    private String orderId;

    @SerializedName("key")
    private String key;

    @SerializedName("message")
    private String message;

    public String getCookWillRespondUntil() {
        return cookWillRespondUntil;
    }

    public int getCounterMinutes() {
        return counterMinutes;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getKey() {
        return key;
    }

    public String getMessage() {
        return message;
    }

}
