package hr.valviro.appetit.models;

/**
 * Push event: the cook did not answer the order in time. Carries the order id and the push
 * message.
 */
public class TimeOutEvent extends IdMessageEvent {

    public TimeOutEvent(String orderId, String message) {
        super(orderId, message);
    }

    public String getOrderId() {
        return getId();
    }
}
