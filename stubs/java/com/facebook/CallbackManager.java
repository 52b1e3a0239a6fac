/*
 * Stand-in for the Facebook SDK's CallbackManager (sign-in service, not served here). The app
 * hands it its activity results; it passes the sign-in result to the registered callback.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
