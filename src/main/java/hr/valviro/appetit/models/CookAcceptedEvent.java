package hr.valviro.appetit.models;

/**
 * Push event: the cook accepted the order. Carries the order id and the push message.
 */
public class CookAcceptedEvent extends IdMessageEvent {

    public CookAcceptedEvent(String orderId, String message) {
        super(orderId, message);
    }

    public String getOrderId() {
        return getId();
    }
}
