/*
 * Stand-in part (GCM): where the backend replacement's pushes go. The start and the tests install
 * GcmDelivery, which hands them to the app's GcmBroadcastReceiver as GCM would.
 */
package hr.valviro.stubserver;

public interface PushSink {
    void push(String userId, String message, String openLocation, String openLocationId);
}
