package hr.valviro.appetit.models;

/**
 * Model for an event carrying a new notification
 */
public class NotificationEvent {

	/**
	 * No setter or constructor sets this; only reflective parsing such as Gson fills it, so
	 * otherwise it is null.
	 */
	private Notification notification;

    public Notification getNotification() {
        return notification;
    }

}
