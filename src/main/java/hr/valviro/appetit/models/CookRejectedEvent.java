package hr.valviro.appetit.models;

/**
 * Push event: the cook rejected the order. Carries the order id and the push message.
 */
public class CookRejectedEvent {

    private String orderId;
    private String message;

    public CookRejectedEvent(String orderId, String message) {
        this.orderId = orderId;
        this.message = message;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getMessage() {
        return message;
    }
}
