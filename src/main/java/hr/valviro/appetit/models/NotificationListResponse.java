package hr.valviro.appetit.models;

import java.util.List;

/**
 * Model for parsing notification list server response
 */
public class NotificationListResponse {

    private List<Notification> notificationList;

    public List<Notification> getNotificationList() {
        return notificationList;
    }

}
