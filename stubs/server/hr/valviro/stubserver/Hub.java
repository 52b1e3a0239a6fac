/*
 * Stand-in part (replacement servers): what the socket.io 0.9 replacement asks of the backend replacement.
 * Backend implements it; SocketServer calls it. Both run in process on 127.0.0.1.
 */
package hr.valviro.stubserver;

import com.google.gson.JsonObject;

import java.util.List;

public interface Hub {
    /** The user id when the handshake's Access-Token and User-ID belong together, else null. */
    String authenticate(String accessToken, String userId);

    /** The user as ChatMessage.user carries it (UserResponse shape). */
    JsonObject user(String userId);

    /** The meal's cook and its guests whose orders are approved or paid: who may join the meal's chat room. */
    List<String> chatMembers(String mealId);

    /** Marks the user's notification read; returns it (Notification shape), or null when it is not the user's. */
    JsonObject readNotification(String userId, String notificationId);

    int unreadCount(String userId);

    /** A push as GCM would deliver it, handed to the installed PushSink. */
    void push(String userId, String message, String openLocation, String openLocationId);
}
