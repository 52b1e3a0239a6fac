package hr.valviro.appetit.models;

/**
 * Push event: the cook rejected the order. Carries the order id and the push message.
 */
public class CookRejectedEvent extends IdMessageEvent {

    public CookRejectedEvent(String orderId, String message) {
        super(orderId, message);
    }

    public String getOrderId() {
        return getId();
    }
}
