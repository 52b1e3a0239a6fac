package hr.valviro.appetit.models;

/**
 * Push event: the payment for the order failed. Carries the order id and the push message.
 */
public class PaymentFailedEvent extends IdMessageEvent {

    public PaymentFailedEvent(String orderId, String message) {
        super(orderId, message);
    }

    public String getOrderId() {
        return getId();
    }
}
