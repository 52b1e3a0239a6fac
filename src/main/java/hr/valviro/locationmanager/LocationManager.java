/*
 * Tracks the device position through the fused location provider of Google Play services and tells
 * registered listeners about it, tied to an activity's lifecycle through the LifecycleManager
 * base. Callers get the shared instance from with and then call init, which builds and connects a
 * client. onConnected delivers the last known fix and starts updates if they were asked for, after
 * which onLocationChanged passes on fixes that have moved more than 50 meters. Pausing stops
 * updates, resuming restarts them while connected, and destroy disconnects. Static helpers format
 * distances, pick random nearby points, check the location setting and geocode an address text off
 * the main thread.
 */
package hr.valviro.locationmanager;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import hr.valviro.lifecyclemanager.LifecycleManager;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class LocationManager extends LifecycleManager implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    public interface OnLocationChangeListener {
        void onLocationChange(Location location);
    }

    public interface OnGetAddressListener {
        void onGetAddress(Address address);
    }

    /**
     * Shared by every call to with; created on the first call and reused after that.
     */
    private static LocationManager defaultInstance;

    private static final String TAG = "LOCATION_TAG";
    /**
     * In meters, since Location.distanceTo measures in meters: a fix 40 m from the last reported
     * one is dropped, and one 60 m away is passed on.
     */
    private static final float LOCATION_CHANGE_MIN_DISTANCE_TRIGGER = 50;

    private GoogleApiClient googleApiClient;
    /**
     * Holds the last fix handed to listeners. It moves only when a fix is reported, so the
     * distance test is measured from that fix and not from the latest one received.
     */
    private Location lastLocation;
    private List<OnLocationChangeListener> onLocationChangeListenerList;
    private boolean requestingLocationUpdates;

    public LocationManager(Activity activity) {
        super(activity);
    }

    /**
     * Later calls keep the first instance, with its client and listeners, and hand the new
     * activity to watchActivity instead of building a new manager.
     */
    public static LocationManager with(Activity activity) {
        if (defaultInstance == null) {
            defaultInstance = new LocationManager(activity);
        } else {
            defaultInstance.watchActivity(activity);
        }
        return defaultInstance;
    }

    /**
     * Each call builds and connects a fresh client, after letting go of the one before. The flag
     * is read later in onConnected and onResume, so it must be set before connecting.
     */
    public LocationManager init(boolean requestingLocationUpdates) {
        this.requestingLocationUpdates = requestingLocationUpdates;
        if (googleApiClient != null) {
            stopLocationUpdates();
            googleApiClient.disconnect();
        }
        buildGoogleApiClient();
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
        return this;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // This may be null when the provider has no fix yet. The trigger then does nothing and
        // lastLocation stays null, so the first update that arrives is passed on.
        lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        triggerLocationChangeListeners(lastLocation);
        if (requestingLocationUpdates) {
            startLocationUpdates();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Listeners hear the first fix, then each fix that has moved far enough from the last one
        // they heard
        if (lastLocation == null ||
                (lastLocation.distanceTo(location) > LOCATION_CHANGE_MIN_DISTANCE_TRIGGER)) {
            triggerLocationChangeListeners(location);
            lastLocation = location;
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    public void onResume(Activity activity) {
        super.onResume(activity);
        // Updates restart only when init asked for them and the client has finished connecting;
        // before the connection completes, onConnected starts them instead.
        if (googleApiClient != null && googleApiClient.isConnected() && requestingLocationUpdates) {
            startLocationUpdates();
        }
    }

    @Override
    public void onPause(Activity activity) {
        super.onPause(activity);
        // Does nothing when there is no client or it is not connected.
        stopLocationUpdates();
    }

    @Override
    public void onDestroy(Activity activity) {
        super.onDestroy(activity);
        // The client goes with the watched screen; the next init builds another.
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
    }

    protected synchronized void buildGoogleApiClient() {
        // Registers this manager for the connection callbacks and the failure callback and adds
        // only the location services API; the client is not connected here.
        googleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    protected LocationRequest createLocationRequest() {
        // A new request is built on each start: updates every 10 seconds, never faster than every
        // 5 seconds, at high accuracy.
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return mLocationRequest;
    }

    protected void startLocationUpdates() {
        // Called before the connection completes, this requests nothing; onConnected covers that
        // case.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    googleApiClient, createLocationRequest(), this);
        }

    }

    protected void stopLocationUpdates() {
        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    googleApiClient, this);
        }
    }

    public void addOnLocationChangeListener(OnLocationChangeListener onLocationChangeListener) {
        if (onLocationChangeListenerList == null) {
            onLocationChangeListenerList = new ArrayList<>();
        }
        // Adding the same listener twice keeps a single entry.
        if (!onLocationChangeListenerList.contains(onLocationChangeListener)) {
            onLocationChangeListenerList.add(onLocationChangeListener);
        }
        // A known fix is pushed at once, but through the common trigger, so every registered
        // listener hears it again, not only the new one.
        if (lastLocation != null) {
            triggerLocationChangeListeners(lastLocation);
        }
    }

    public void removeOnLocationChangeListener(OnLocationChangeListener onLocationChangeListener) {
        // Removing before any add, or removing an unknown listener, changes nothing.
        if (onLocationChangeListenerList != null) {
            onLocationChangeListenerList.remove(onLocationChangeListener);
        }
    }

    private void triggerLocationChangeListeners(Location location) {
        // Null fixes and null list entries are skipped. A copy is walked, so that a listener may
        // remove itself while it is told.
        if (location != null && onLocationChangeListenerList != null) {
            for (OnLocationChangeListener onLocationChangeListener : new ArrayList<>(onLocationChangeListenerList)) {
                if (onLocationChangeListener != null) {
                    onLocationChangeListener.onLocationChange(location);
                }
            }
        }
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public static NumberFormat getNumberFormatter(int maximumFractionDigits) {
        // Uses the default locale, so separators follow the device; 1.5 may show as 1,5.
        NumberFormat f = NumberFormat.getNumberInstance();
        f.setMinimumFractionDigits(0);
        f.setMaximumFractionDigits(maximumFractionDigits);
        return f;
    }

    public static String formatDistance(float distance) {
        String distanceString;
        // -1 marks an unknown distance. Worked cases: 12345 becomes 12.345 with no fraction
        // digits, giving "12km"; 1500 gives "1.5km" because the minimum fraction digits is 0;
        // 987.6 gives "988m".
        if (distance == -1) {
            distanceString = "N/A";
        } else if (distance >= 10000) {
            distanceString = getNumberFormatter(0).format(distance / 1000) + "km";
        } else if (distance >= 1000) {
            distanceString = getNumberFormatter(2).format(distance / 1000) + "km";
        } else {
            distanceString = getNumberFormatter(0).format(distance) + "m";
        }

        return distanceString;

    }

    public static LatLng getRandomLatLong(double deviceLat, double deviceLong, int radiusMeters) {
        Random random = new Random();

        // Convert radius from meters to degrees
        double radiusInDegrees = radiusMeters / 111000f;

        // The square root of u spreads points evenly over the area of the disc, while u alone
        // would bunch them near the center. For 1110 m the radius is 0.01 degrees, and u = 0.25
        // places the point 0.005 degrees out along angle t.
        double u = random.nextDouble();
        double v = random.nextDouble();
        double w = radiusInDegrees * Math.sqrt(u);
        double t = 2 * Math.PI * v;
        double x = w * Math.cos(t);
        double y = w * Math.sin(t);

        // Adjust the x-coordinate for the shrinking of the east-west distances
        double new_x = x / Math.cos(Math.toRadians(deviceLat));

        double foundLatitude = y + deviceLat;
        double foundLongitude = new_x + deviceLong;

        return new LatLng(foundLatitude, foundLongitude);
    }

    public static Location getLocationFromAddress(Address address) {
        // Returns null for a null address; otherwise a Location that carries only the address's
        // latitude and longitude.
        Location location = null;
        if (address != null) {
            location = new Location("");
            location.setLatitude(address.getLatitude());
            location.setLongitude(address.getLongitude());
        }
        return location;
    }

    public static boolean isLocationEnabled(Context context) {
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        String locationProviders;
        boolean locationEnabled;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                // If the setting is missing, locationMode stays at LOCATION_MODE_OFF and location
                // is reported as disabled.
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            locationEnabled = locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            // Before KitKat, any non-empty list of allowed providers counts as enabled.
            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            locationEnabled = !TextUtils.isEmpty(locationProviders);
        }


        return locationEnabled;
    }

    public static void getAddressFromLocation(final Activity activity, final String locationAddress, final OnGetAddressListener onGetAddressListener) {
        // Looks up coordinates for the address text, taking at most one match. It runs on a new
        // thread because the Geocoder call blocks.
        Thread thread = new Thread() {
            @Override public void run() {
                Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
                Address address = null;
                try {
                    List<Address> addressList = geocoder.getFromLocationName(locationAddress, 1);
                    if (addressList != null && addressList.size() > 0) {
                        address = addressList.get(0);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Unable to connect to Geocoder", e);
                } finally {
                    // The finally block reports on failure too: the first match, or null when
                    // nothing matched or the lookup threw. The callback runs on the UI thread and
                    // is skipped if the activity is finishing, either when the callback is posted
                    // or when it runs.
                    final Address finalAddress = address;
                    if (activity != null && !activity.isFinishing()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (onGetAddressListener != null && !activity.isFinishing()) {
                                    onGetAddressListener.onGetAddress(finalAddress);
                                }
                            }
                        });
                    }
                }
            }
        };
        thread.start();
    }

}
