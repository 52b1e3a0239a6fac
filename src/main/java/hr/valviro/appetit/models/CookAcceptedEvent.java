package hr.valviro.appetit.models;

/**
 * Push event: the cook accepted the order. Carries the order id and the push message.
 */
public class CookAcceptedEvent {

    private String orderId;
    private String message;

    public CookAcceptedEvent(String orderId, String message) {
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
