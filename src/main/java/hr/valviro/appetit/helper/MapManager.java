/*
 * Configures a Google map around a stored user position. setUserLocation must be called before
 * setupGoogleMap, because latitude and longitude stay 0.0 until then and setupGoogleMap reads
 * them. Precise mode centers on the stored point and adds a marker. Vague mode centers on a point
 * computed by LocationManager.getRandomLatLong from the stored position and draws a circle instead
 * of a marker, so the map shows no exact spot. The activity is held only to read the circle's
 * colors and stroke width.
 */
package hr.valviro.appetit.helper;

import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import hr.valviro.appetit.R;
import hr.valviro.locationmanager.LocationManager;

/**
 * Sets up a map and draws the user location on it.
 */
public class MapManager {

    private final AppCompatActivity activity;

    private double latitude;
    private double longitude;

    public MapManager(AppCompatActivity activity) {
        this.activity = activity;
    }

    public void setupGoogleMap(GoogleMap googleMap, boolean precise) {
        // The Maps API throws a SecurityException here unless location permission was already
        // granted.
        googleMap.setMyLocationEnabled(true);
        // The own-location dot stays visible but its recenter button is hidden.
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);

        if (precise) {
            setupPreciseLocation(googleMap);
        } else {
            setupVagueLocation(googleMap);
        }
    }

    private void setupPreciseLocation(GoogleMap googleMap) {
        LatLng latLng = new LatLng(latitude, longitude);
        centerOnLocation(googleMap, latLng);
        drawLocationMarker(googleMap, latLng);
    }

    private void setupVagueLocation(GoogleMap googleMap) {
        LatLng latLng = LocationManager.getRandomLatLong(latitude, longitude, 100);
        centerOnLocation(googleMap, latLng);
        drawLocationCircle(googleMap, latLng);
    }

    private void centerOnLocation(GoogleMap googleMap, LatLng latLng) {
        // Moves the camera instantly, with no animation, to zoom level 12.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12));
    }

    private void drawLocationCircle(GoogleMap googleMap, LatLng latLng) {
        CircleOptions circleOptions = new CircleOptions()
                .center(latLng)
                .fillColor(activity.getResources().getColor(R.color.map_overlay_fill))
                .strokeColor(activity.getResources().getColor(R.color.map_overlay_stroke))
                .strokeWidth(activity.getResources().getDimensionPixelSize(R.dimen.map_overlay_stroke_width))
                .radius(1000);
        googleMap.addCircle(circleOptions);
    }

    private void drawLocationMarker(GoogleMap googleMap, LatLng latLng) {
        MarkerOptions markerOptions = new MarkerOptions()
                .position(latLng);
        googleMap.addMarker(markerOptions);
    }

    /**
     * This only stores the values; a map that is already set up is not redrawn.
     */
    public void setUserLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
