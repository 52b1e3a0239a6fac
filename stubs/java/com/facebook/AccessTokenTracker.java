/*
 * Stand-in for the Facebook SDK's AccessTokenTracker (sign-in service, not served here). A tracker
 * tracks from its creation on; AccessToken tells it when the current token changes. It is held
 * weakly, so a finished screen's tracker goes away with it.
 */
package com.facebook;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public abstract class AccessTokenTracker {

    static final Set<AccessTokenTracker> TRACKERS =
            Collections.newSetFromMap(new WeakHashMap<AccessTokenTracker, Boolean>());

    public AccessTokenTracker() {
        TRACKERS.add(this);
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);
}
