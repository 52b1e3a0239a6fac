package hr.valviro.appetit.models;

/**
 * Push event: the cook did not answer the order in time. Carries the order id and the push
 * message.
 */
public class TimeOutEvent {

    private String orderId;
    private String message;

    public TimeOutEvent(String orderId, String message) {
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
