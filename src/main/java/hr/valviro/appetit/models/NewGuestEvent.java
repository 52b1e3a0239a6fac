package hr.valviro.appetit.models;

/**
 * POJO class that holds a new guest event object
 */
public class NewGuestEvent extends IdMessageEvent {

    /**
     * Adds nothing to IdMessageEvent; only its type tells it apart.
     */
    public NewGuestEvent(String id, String message) {
        super(id, message);
    }
    
}
