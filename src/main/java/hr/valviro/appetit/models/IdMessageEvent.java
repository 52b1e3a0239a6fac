package hr.valviro.appetit.models;

/**
 * Base of the push events that carry the id the push refers to and its message.
 */
public class IdMessageEvent {

    private String id;
    private String message;

    public IdMessageEvent(String id, String message) {
        this.id = id;
        this.message = message;
    }

    public String getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }
}
