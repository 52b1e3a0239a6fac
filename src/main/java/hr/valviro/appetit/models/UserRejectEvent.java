/*
 * Adds nothing to IdMessageEvent: it passes the id and message straight up and differs only by its
 * type.
 */
package hr.valviro.appetit.models;

public class UserRejectEvent extends IdMessageEvent {
    public UserRejectEvent(String openLocationId, String message) {
        super(openLocationId, message);
    }
}
