package hr.valviro.appetit.models;

/**
 * POJO model that holds an event with the unread notification count
 */
public class NotificationUnreadCountEvent {
	
	/**
	 * Filled only by reflection; it stays 0 when "notificationUnreadCount" is absent.
	 */
	private int notificationUnreadCount;
	
	public int getNotificationUnreadCount() {
		return notificationUnreadCount;
	}

}
