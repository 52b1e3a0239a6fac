package hr.valviro.appetit.models;

/**
 * Push event: the payment for the order failed. Carries the order id and the push message.
 */
public class PaymentFailedEvent {

    private String orderId;
    private String message;

    public PaymentFailedEvent(String orderId, String message) {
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
