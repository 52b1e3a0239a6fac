/*
 * Stand-in for the Google Maps SDK's GoogleMapOptions (map renderer, not served here).
 */
package com.google.android.gms.maps;

public class GoogleMapOptions {

    private boolean liteMode;

    public GoogleMapOptions liteMode(boolean enabled) {
        liteMode = enabled;
        return this;
    }

    public Boolean getLiteMode() {
        return liteMode;
    }
}
