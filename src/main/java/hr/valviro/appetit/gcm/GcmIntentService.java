/*
 * Handles incoming Google Cloud Messaging intents and turns data messages into system
 * notifications for a signed-in user. onHandleIntent filters by message type, requires a stored
 * access token and user id that are not FAILED, reads the message, open_location and
 * open_location_id extras, and skips chat messages for a room the active SocketIOManager has
 * already joined. sendNotification maps open_location either to a PendingIntent for a screen or to
 * a sticky EventBus event, saving ids in Prefs for the screens that read them, then posts one
 * notification. completeWakefulIntent runs at the end of every path, including ignored messages.
 */
package hr.valviro.appetit.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.greenrobot.event.EventBus;

import hr.valviro.appetit.R;
import hr.valviro.appetit.activities.Chat;
import hr.valviro.appetit.activities.GuestRating;
import hr.valviro.appetit.activities.MainActivity;
import hr.valviro.appetit.activities.Notifications;
import hr.valviro.appetit.activities.RateAndReview;
import hr.valviro.appetit.helper.Constants;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.helper.SocketIOManager;
import hr.valviro.appetit.models.CookAcceptedEvent;
import hr.valviro.appetit.models.CookRejectedEvent;
import hr.valviro.appetit.models.NewGuestEvent;
import hr.valviro.appetit.models.NewRequestEvent;
import hr.valviro.appetit.models.PaymentFailedEvent;
import hr.valviro.appetit.models.TimeOutEvent;
import hr.valviro.appetit.models.UserRejectEvent;

public class GcmIntentService extends IntentService implements Constants {

    /**
     * IntentService uses this name for its worker thread, where onHandleIntent handles queued
     * intents one at a time.
     */
    public GcmIntentService() {
        super(GcmIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        Log.d("PUSH_TAG", extras.toString());
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
        /*
         * Filter messages based on message type. Send errors and deleted
         * messages are ignored.
         */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // Post notification of received message.


                if (!Prefs.read(getApplicationContext(), USER_ACCESS_TOKEN).equals(FAILED) && !Prefs.read(getApplicationContext(), USER_ID).equals(FAILED)) { //user signed so notify messages

                    // Reached only when neither the stored access token nor the user id equals
                    // FAILED.
                    String cloudMessage = extras.getString("message"); //human readable message

                    String openLocation = extras.getString("open_location"); //system message specific, e.g. cook_reject_order, cook_accept_order, time_out, chat

                    //id of the item the notification refers to; can be null if message is general (just push notification)
                    String openLocationId = extras.getString("open_location_id");

                    /*
                     * Only send notification if not in Chat and not in Chat room already
                     * that receives the message.
                     */
                    if ((openLocation == null || !openLocation.equals("chat")) || (SocketIOManager.getActive() == null || !SocketIOManager.getActive().isJoinedInRoom(openLocationId))) {
                        // Skipped only when the location is "chat" and an active SocketIOManager
                        // is joined in the room with that id. For example, location "chat" with id
                        // "42" while room "42" is joined makes both sides of the outer or false; a
                        // "chat" message for room "7" still notifies.
                        sendNotification(cloudMessage, openLocation, openLocationId);
                    }
                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void sendNotification(String msg, String openLocation, String openLocationId) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent contentIntent = null;

        // Both values are needed for this switch; the event cases here post a sticky event and
        // leave contentIntent null, so their notification opens no screen.
        if (openLocation != null && openLocationId != null) { //when user clicks notification id refers to certain event

            switch (openLocation) {
                case "chat":
                    // Chat receives the meal id through Prefs rather than intent extras, so each
                    // new chat notification overwrites the id any earlier one left.
                    contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, Chat.class), 0);
                    Prefs.save(getApplicationContext(), CHAT_MEAL_ID, openLocationId);
                    break;
                case "cook_accept_order":
                    // A sticky post is kept by EventBus, so a subscriber that registers later
                    // still receives the latest event of this type.
                    EventBus.getDefault().postSticky(new CookAcceptedEvent(openLocationId, msg));
                    break;
                case "cook_reject_order":
                    EventBus.getDefault().postSticky(new CookRejectedEvent(openLocationId, msg));
                    break;
                case "time_out":
                    EventBus.getDefault().postSticky(new TimeOutEvent(openLocationId, msg));
                    break;
                case "user_reject_order":
                    EventBus.getDefault().postSticky(new UserRejectEvent(openLocationId, msg));
                    break;
                case "profile":
                    EventBus.getDefault().postSticky(new NewRequestEvent(openLocationId, msg));
                    break;
                case "guests":
                    EventBus.getDefault().postSticky(new NewGuestEvent(openLocationId, msg));
                    break;
                case "payment_failed":
                    EventBus.getDefault().postSticky(new PaymentFailedEvent(openLocationId, msg));
                    break;
                case "cook_rating":
                    // Stores the order id and clears any stored REPORT_SENT value before
                    // RateAndReview is opened.
                    Prefs.save(getApplicationContext(), ORDER_ID, "" + openLocationId);
                    Prefs.remove(getApplicationContext(), REPORT_SENT);
                    contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, RateAndReview.class), 0);
                    break;
                case "guest_rating":
                    Prefs.save(getApplicationContext(), MEAL_ID, "" + openLocationId);
                    contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, GuestRating.class), 0);
                    break;
            }
        }


        // A message with no location opens the Notifications screen; among named locations, only
        // "meal_placed" and "eat_out" are set here, both opening MainActivity.
        if (openLocation == null ) {
            contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, Notifications.class), 0);
        }else{
            if (openLocation != null)
            switch (openLocation) {
                case "meal_placed":
                    contentIntent = PendingIntent.getActivity(this, 0, MainActivity.newInstance(this), 0);
                    break;
                case "eat_out":
                    contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
                    break;
            }
        }

        // A blank space replaces a null text so the builder and the hashCode used for the
        // notification id get a non-null string.
        if (msg == null) {
            msg = " ";
        }

        // Auto-cancel removes the notification once tapped; the big text style shows the whole
        // message instead of one truncated line.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.logo_notif).setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.logo)).setContentTitle(getString(R.string.app_name)).setStyle(new NotificationCompat.BigTextStyle().bigText(msg)).setLights(Color.RED, 3000, 3000).setDefaults(Notification.DEFAULT_VIBRATE).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).setAutoCancel(true).setContentText(msg);
        // contentIntent can still be null here for event-only locations or for locations not
        // matched by either switch.
        mBuilder.setContentIntent(contentIntent);
        // one notification per location and id, or per text for general messages
        mNotificationManager.notify(openLocation == null ? msg.hashCode() : openLocation.hashCode() + (openLocationId == null ? 0 : openLocationId.hashCode()), mBuilder.build());
    }
}
