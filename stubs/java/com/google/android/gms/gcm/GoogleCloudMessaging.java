/*
 * Stand-in for Google Play services' GoogleCloudMessaging (push, not served here). Registration
 * answers one made-up id per app process; pushes reach the app's receiver as intents from the
 * replacement backend, and any such intent with extras counts as a message.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static String registrationId;

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        synchronized (GoogleCloudMessaging.class) {
            if (registrationId == null) {
                registrationId = "gcm-" + UUID.randomUUID();
            }
            return registrationId;
        }
    }

    public String getMessageType(Intent intent) {
        return intent.getExtras() != null ? MESSAGE_TYPE_MESSAGE : null;
    }
}
