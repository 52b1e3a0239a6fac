package hr.valviro.appetit.models;

/**
 * POJO class that holds a new request event object
 */
public class NewRequestEvent extends IdMessageEvent {

    /**
     * Same payload as IdMessageEvent; the distinct type is the only difference.
     */
    public NewRequestEvent(String id, String message) {
        super(id, message);
    }

}
