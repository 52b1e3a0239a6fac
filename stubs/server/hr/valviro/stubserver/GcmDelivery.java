/*
 * Stand-in part (GCM): delivers the backend replacement's pushes as GCM would. On the main looper
 * it sends the app's GcmBroadcastReceiver the RECEIVE intent with the push's data, then runs the
 * GcmIntentService that the receiver started, since Robolectric only records started services.
 * A push reaches the device only when it is for the user logged in there.
 */
package hr.valviro.stubserver;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

import hr.valviro.appetit.gcm.GcmBroadcastReceiver;
import hr.valviro.appetit.gcm.GcmIntentService;
import hr.valviro.appetit.helper.Prefs;

import static org.robolectric.Shadows.shadowOf;

public class GcmDelivery implements PushSink {

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());

    public GcmDelivery(Context context) {
        this.context = context;
    }

    @Override
    public void push(final String userId, final String message, final String openLocation, final String openLocationId) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!userId.equals(Prefs.read(context, "userId"))) {
                    return;
                }
                Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                        .setClass(context, GcmBroadcastReceiver.class)
                        .putExtra("message", message)
                        .putExtra("open_location", openLocation)
                        .putExtra("open_location_id", openLocationId);
                context.sendBroadcast(intent, "com.google.android.c2dm.permission.SEND");
                // The receiver runs from the main looper's queue; the service it starts runs after it.
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        runStartedService();
                    }
                });
            }
        });
    }

    private void runStartedService() {
        ShadowApplication application = shadowOf((Application) context.getApplicationContext());
        Intent started = application.peekNextStartedService();
        if (started != null && started.getComponent() != null
                && started.getComponent().getClassName().equals(GcmIntentService.class.getName())) {
            application.getNextStartedService();
            Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent().destroy();
        }
    }
}
