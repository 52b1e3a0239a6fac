/*
 * Hands a client one GoogleMap from a map fragment, whether the client registers before or after
 * the map loads. getDefault returns one shared instance. Each init overload asks a
 * SupportMapFragment for its map asynchronously with this object as the callback. onMapReady
 * caches that map and forwards it to any registered listener, while setOnMapReadyCallback replays
 * a cached map to a late listener. A transparent overlay can also be set to stop the parent
 * container from intercepting touches.
 */
package hr.valviro.googlemapsmanager;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import hr.valviro.googlemapsmanager.widget.GoogleMapLayout;

public class GoogleMapManager implements OnMapReadyCallback
{
    private static Activity activity;

    private static GoogleMapManager defaultInstance;

    private OnMapReadyCallback onMapReadyCallback;

    /**
     * Null until onMapReady runs; the layout-based init resets it.
     */
    private GoogleMap googleMap;

    public static GoogleMapManager getDefault(Activity clientActivity)
    {
        // Each call replaces the stored activity, even when the shared instance already exists.
        activity = clientActivity;

        if (defaultInstance == null)
        {
            defaultInstance = new GoogleMapManager();
        }

        return defaultInstance;
    }

    public GoogleMapManager init(SupportMapFragment mapFragment)
    {
        return init(mapFragment, null);
    }

    public GoogleMapManager init(SupportMapFragment mapFragment, View transparentView)
    {
        if (mapFragment != null)
        {
            mapFragment.getMapAsync(this);

            if (transparentView != null)
            {
                enableTouchOnMap((ViewGroup)mapFragment.getView(), transparentView);
            }
        }

        return this;
    }

    public GoogleMapManager init(FragmentManager fragmentManager, GoogleMapLayout googleMapLayout, GoogleMapOptions options)
    {
        if (googleMapLayout != null)
        {
            // Cleared so setOnMapReadyCallback cannot replay a map from an earlier layout before
            // the new fragment reports.
            googleMap = null;

            if (!googleMapLayout.isLoaded(fragmentManager))
            {
                SupportMapFragment mapFragment = SupportMapFragment.newInstance(options);

                // Null options skip the touch setup, as does lite mode.
                if (options != null && !options.getLiteMode())
                {
                    enableTouchOnMap((ViewGroup)googleMapLayout.getMapContainer(), googleMapLayout.getTransparentView());
                }

                googleMapLayout.init(fragmentManager, mapFragment).getMapAsync(this);
            }
            else
            {
                // The layout is already loaded, so its existing fragment is reused rather than a
                // new one being added.
                SupportMapFragment mapFragment = googleMapLayout.getMapFragment(fragmentManager);
                mapFragment.getMapAsync(this);
            }
        }

        return this;
    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        if (onMapReadyCallback != null)
        {
            // The listener runs before the map is cached, so a listener registered here fires
            // once.
            onMapReadyCallback.onMapReady(googleMap);
        }

        this.googleMap = googleMap;
    }

    public void setOnMapReadyCallback(OnMapReadyCallback onMapReadyCallback)
    {
        this.onMapReadyCallback = onMapReadyCallback;

        // A listener registered after the map arrived is called immediately; one registered
        // earlier waits for onMapReady.
        if (googleMap != null && onMapReadyCallback != null)
        {
            onMapReadyCallback.onMapReady(googleMap);
        }
    }


    private void enableTouchOnMap(final ViewGroup view, View transparentView)
    {
        // Keeps the parent from stealing touch events while the map is being dragged
        transparentView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                boolean result = false;

                v.performClick();

                switch (event.getAction())
                {
                    // DOWN and MOVE return false so the event still reaches the map below, while
                    // the parent is told not to intercept.
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        view.requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        // UP restores normal interception and consumes the event.
                        view.requestDisallowInterceptTouchEvent(false);
                        result = true;
                        break;
                    default:
                        result = true;
                        break;
                }

                return result;
            }
        });
    }
}
