/*
 * Hosts a Google Maps fragment inside a frame that inflates its own child layout, which holds a
 * map container and a transparent view. Every constructor runs initView, so both child views are
 * found before any caller uses them. A caller passes a fragment manager and a SupportMapFragment
 * to init, which puts the fragment into the container only when that manager has none there yet.
 * getMapFragment and isLoaded look the fragment up again by the container's id.
 */
package hr.valviro.googlemapsmanager.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

import hr.valviro.googlemapsmanager.R;

/**
 * Google Maps View
 */

public class GoogleMapLayout extends FrameLayout {
    private View mapContainer;
    private View transparentView;

    public GoogleMapLayout(Context context) {
        super(context);
        initView();
    }

    public GoogleMapLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public GoogleMapLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @TargetApi(21)
    public GoogleMapLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.layout_google_map, this);
        mapContainer = findViewById(R.id.map_container);
        transparentView = findViewById(R.id.transparent_view);
    }

    /**
     * Returns the fragment passed in even when one was already loaded, so on that path the result
     * is not the fragment shown in the container; getMapFragment returns that one. The commit is
     * asynchronous, so isLoaded may still report false just after this call.
     */
    public SupportMapFragment init(FragmentManager supportFragmentManager, SupportMapFragment supportMapFragment) {
        if (!isLoaded(supportFragmentManager)) {
            FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.map_container, supportMapFragment);
            fragmentTransaction.commit();
        }
        return supportMapFragment;
    }

    public View getMapContainer() {
        return mapContainer;
    }

    public View getTransparentView() {
        return transparentView;
    }

    public SupportMapFragment getMapFragment(FragmentManager childFragmentManager) {
        // Returns null when the container holds no fragment, and the cast throws
        // ClassCastException if it holds some other fragment type.
        return (SupportMapFragment) childFragmentManager.findFragmentById(R.id.map_container);
    }

    public boolean isLoaded(FragmentManager supportFragmentManager) {
        return supportFragmentManager != null && supportFragmentManager.findFragmentById(R.id.map_container) != null;
    }
}
