/*
 * Shows the meal list screen: a two-tab pager of eat-out and take-out meals that only loads data
 * once the user is allowed to see it. The user is allowed when they are staff, when the device is
 * within a configured radius of a named location, or when no address has been found five seconds
 * after a resume. onCreate wires the views and tabs, then starts the location and permission flow.
 * fetchMeals stores the server list in meals and pushes per-tab slices into the adapter's
 * fragments. The heart toggle picks between all meals and meals from followed cooks.
 */
package hr.valviro.appetit.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;

import hr.valviro.appetit.R;
import hr.valviro.appetit.adapters.MealPagerAdapter;
import hr.valviro.appetit.api.APIManager;
import hr.valviro.appetit.api.APIManagerV2;
import hr.valviro.appetit.helper.Animations;
import hr.valviro.appetit.helper.Constants;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.helper.ProgressManager;
import hr.valviro.appetit.models.FragmentCreatedEvent;
import hr.valviro.appetit.models.MealListItem;
import hr.valviro.appetit.models.UserResponse;
import hr.valviro.appetit.other.AppetitPopupDialog;
import hr.valviro.appetit.other.SlidingTabLayout;
import hr.valviro.locationmanager.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Main screen - holds view pager that contains fragments for use meals.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, LocationManager.OnLocationChangeListener {

    /**
     * Replaced on every setTabs call, so the fragment references used by setupFilteredMeals always
     * come from the newest adapter.
     */
    private MealPagerAdapter adapter;
    private ViewPager viewPager;
    private LinearLayout btnHeartHolder;
    private ImageView btnToolbarProfile;
    private int numOfTabs = 2;
    /**
     * Built once in setupToast; the heart toggle shows it and cancels it.
     */
    private Toast toast;
    /**
     * Chooses which list fetchMeals and onClick push into the fragments: followed cooks only when
     * true, every meal of the tab's type when false.
     */
    private boolean isHeartSelected = false;
    /**
     * Last list returned by mealGetMealsV2; null until the first success. That null also decides
     * whether the progress dialog appears and whether the delayed fallback fires.
     */
    private List<MealListItem> meals;
    /**
     * Null until the first fetchFullMeals success, and fetchMeals triggers that fetch while it is
     * null.
     */
    private List<MealListItem> fullMeals;
    /**
     * Gate for fetchMeals. Set true for staff, for users within the radius, or by the timeout
     * fallback; never reset here.
     */
    public boolean showMeals = false;
    public AppetitPopupDialog dialogLocationServices;
    /**
     * While this popup is showing, onLocationChange skips the distance check entirely.
     */
    public AppetitPopupDialog distancePopup;
    /**
     * Set when the location permission is refused, so showLocationPopup stops asking for the rest
     * of this instance.
     */
    private boolean permissionsDenied = false;
    /**
     * Ensures the location permission dialog is requested at most once per activity instance.
     */
    private boolean permissionsRequested = false;
    /**
     * Set on the first non-null address, even when the distance popup is then shown; it cancels
     * the delayed fallback.
     */
    private boolean isLocationFound = false;

    /**
     * Main activity should be invoked with this method
     * @param context app's context
     * @return Intent with intent flags reset, for new activity to be start as first
     */
    public static Intent newInstance(Context context) {
        // Delegates with drawer position 0.
        return newInstance(context, 0);
    }

    /**
     * Main activity should be invoked with this method, which also accepts position for the
     * Navigation drawer, when showing menu
     * @param context app's context
     * @param navDrawerPosition int position for drawer
     * @return Intent with intent flags reset, for new activity to be start as first
     */
    public static Intent newInstance(Context context, int navDrawerPosition) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(KEY_NAVIGATION_DRAWER_POSITION, navDrawerPosition);
        // Clearing the task leaves this screen as the only activity in the new back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must run first: it assigns noContentHolder, which setupShowMealOption and the location
        // callbacks touch.
        initializeElements();
        // Creates the adapter that onResume reads right after onCreate.
        setTabs();
        startUpdatingLocation();
        // Granting this permission re-runs the drawer setup in onRequestPermissionsResult.
        if (!Helper.isStoragePermissionEnabled(activity)) {
            Helper.requestStoragePermission(activity);
        }
        // For non-staff users with location services on, this may also trigger the one-time
        // location permission request.
        showLocationPopup();
        setupShowMealOption();
    }

    /**
     * Called again after the permission is granted and from showLocationPopup, so initialisation
     * only happens once the permission is held.
     */
    private void startUpdatingLocation() {
        if (Helper.isLocationPermissionEnabled(activity)) {
            LocationManager.with(activity).init(true);
        }
    }

    /**
     * Asks for both storage permissions together when either one is missing. The answer arrives in
     * onRequestPermissionsResult under REQUEST_CODE_ASK_STORAGE_PERMISSION.
     */
    public static void requestStoragePermission(BaseActivity activity) {
        List<String> permissionsList = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionsList.size() > 0) {
                ActivityCompat.requestPermissions(activity, permissionsList.toArray(new String[permissionsList.size()]),
                        REQUEST_CODE_ASK_STORAGE_PERMISSION);
            }
        }
    }

    /**
     * Asks for both location permissions together when either one is missing. The answer arrives
     * under REQUEST_CODE_ASK_LOCATION_PERMISSION.
     */
    public static void requestLocationPermission(BaseActivity activity) {
        List<String> permissionsList = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            permissionsList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            if (permissionsList.size() > 0) {
                ActivityCompat.requestPermissions(activity, permissionsList.toArray(new String[permissionsList.size()]),
                        REQUEST_CODE_ASK_LOCATION_PERMISSION);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked, which is the first permission in the requested
        // array.
        switch (requestCode) {
            case REQUEST_CODE_ASK_LOCATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // location permission granted
                    startUpdatingLocation();
                } else {
                    // This blocks further requests from showLocationPopup until the activity is
                    // recreated.
                    permissionsDenied = true;
                }
                break;
            case REQUEST_CODE_ASK_STORAGE_PERMISSION:
                // On grant, the drawer is set up again with the same arguments initializeElements
                // uses.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // storage permission granted
                    new Helper().setDrawer(this, getApplicationContext(), toolbar, true);
                }
                break;
        }
    }

    /**
     * A missing IS_STAFF preference defaults to "0", so it counts as non-staff. Non-staff users
     * see the no-content holder until onLocationChange or the timeout fallback enables meals.
     */
    private void setupShowMealOption() {
        // if user is staff - show meals
        if (Prefs.readFromPreferences(activity, IS_STAFF, "0").equals("1")) {
            showMeals = true;
        } else {
            noContentHolder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Return only meals for given type
     *
     * @return list of meals
     */
    public List<MealListItem> getFilteredMeals(String type) {
        List<MealListItem> filteredMeals = null;
        if (meals != null) {
            for (int i = 0; i < meals.size(); i++) {
                if (type.equals(TYPE_EAT_OUT) && meals.get(i).getType().equals(type)) {
                    if (filteredMeals == null) {
                        filteredMeals = new ArrayList<>();
                    }
                    filteredMeals.add(meals.get(i));
                } else if (type.equals(TYPE_TAKE_OUT) && meals.get(i).getType().equals(type)) {
                    if (filteredMeals == null) {
                        filteredMeals = new ArrayList<>();
                    }
                    filteredMeals.add(meals.get(i));
                }
            }
        }

        return filteredMeals;
    }

    /**
     * Same type match as getFilteredMeals, but only keeps items whose cook has getIsFollowed() ==
     * 1. The list is created on the first type match, before the follow check. So the result is
     * empty when meals of that type exist but none are followed, and null when no meal has that
     * type. Example: eat-out A (followed), eat-out C (not) gives [A].
     */
    public List<MealListItem> getFollowedCookMeals(String type) {
        List<MealListItem> filteredMeals = null;
        if (meals != null) {
            for (int i = 0; i < meals.size(); i++) {
                if (type.equals(TYPE_EAT_OUT) && meals.get(i).getType().equals(type)) {
                    if (filteredMeals == null) {
                        filteredMeals = new ArrayList<>();
                    }

                    if (meals.get(i).getCook().getIsFollowed() == 1)
                    {
                        filteredMeals.add(meals.get(i));
                    }
                } else if (type.equals(TYPE_TAKE_OUT) && meals.get(i).getType().equals(type)) {
                    if (filteredMeals == null) {
                        filteredMeals = new ArrayList<>();
                    }

                    if (meals.get(i).getCook().getIsFollowed() == 1)
                    {
                        filteredMeals.add(meals.get(i));
                    }
                }
            }
        }

        return filteredMeals;
    }

    /**
     * The response goes to callbackUserData, which only uses it to reveal the heart button.
     */
    private void fetchUserData() {
        APIManager.getAPIService(getApplicationContext()).
                userFetchData(Prefs.read(activity, USER_ACCESS_TOKEN), Prefs.read(activity, USER_ID), callbackUserData);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only with the permission held; onPause removes it under the same check.
        if (Helper.isLocationPermissionEnabled(activity)) {
            LocationManager.with(activity).addOnLocationChangeListener(this);
        }
        AppEventsLogger.activateApp(this);
        // Rebuilds the tabs when either fragment is missing or detached, so the setup methods have
        // targets to fill.
        if ((adapter.getEatOutFragment() == null || adapter.getTakeOutFragment() == null) || (!adapter.getEatOutFragment().isAdded() || !adapter.getTakeOutFragment().isAdded())) {
            setTabs();
        }
        // Each resume refreshes user data, re-checks location services and schedules the
        // five-second fallback.
        fetchUserData();
        showLocationPopup();
        showMealsWithDelayIfNoLocationFound(5000);
    }

    /**
     * Schedules a one-shot check. If, after the timeout, location services are on, no meals have
     * loaded and no address was found, it enables and fetches meals with no distance check. The
     * conditions are re-checked when the runnable fires, so runnables from earlier resumes do
     * nothing once meals have loaded.
     */
    private void showMealsWithDelayIfNoLocationFound(int timeout) {
        if (!isLocationFound) {
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (LocationManager.isLocationEnabled(activity) && meals == null && !isLocationFound) {
                        Log.d(Constants.TAG, "meal show after delay and location not found");
                        // Actions to do after X seconds
                        showMeals = true;
                        fetchMeals(null);
                        noContentHolder.setVisibility(View.GONE);
                    }
                }
            }, timeout);
        }
    }

    @Override
    public void onLocationChange(final Location location) {
        // The Address comes through LocationManager, which is given the restricted location name
        // string. The device location is then measured against that address's location.
        if (location != null && activity != null) {
            LocationManager.getAddressFromLocation(activity, getString(R.string.app_restricted_location_name), new LocationManager.OnGetAddressListener() {
                @Override
                public void onGetAddress(Address address) {
                    if (address != null) {
                        isLocationFound = true;
                        if (distancePopup == null || !distancePopup.isShowing()) {
                            // distanceTo returns meters: the log divides by 1000 to show
                            // kilometers, while the radius check below uses meters.
                            float distanceInMeters = location.distanceTo(LocationManager.getLocationFromAddress(address));
                            Log.d(Constants.TAG, "Distance to " + getString(R.string.app_restricted_location_name) + ": " + distanceInMeters / 1000);
                            Log.d(Constants.TAG, "isStaff:_" + Prefs.readFromPreferences(activity, IS_STAFF, "0") + "_");
                            // Example: a distance of 12500 with a radius of 10000 shows the popup
                            // for non-staff (logged as 12.5). Staff, or any distance within the
                            // radius, enables meals instead.
                            if (distanceInMeters > getResources().getInteger(R.integer.app_restricted_location_radius)
                                    && !Prefs.readFromPreferences(activity, IS_STAFF, "0").equals("1")) {
                                distancePopup = new AppetitPopupDialog(activity);
                                distancePopup.setTitle(getString(R.string.we_are_sorry_title));
                                distancePopup.setDescription(getString(R.string.location_popup_description));
                                distancePopup.setOkButton(true);
                                distancePopup.setOkButtonText(getString(R.string.close));
                                distancePopup.show();
                            } else {
                                showMeals = true;
                                fetchMeals(null);
                                noContentHolder.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Shows dialog if location services are turned off.
     */
    private void showLocationPopup() {
        // Dismissing first keeps repeated calls from onCreate, onResume and onActivityResult from
        // stacking dialogs.
        if (dialogLocationServices != null && dialogLocationServices.isShowing()) {
            dialogLocationServices.dismiss();
        }
        Log.d(Constants.TAG, "isStaff:_" + Prefs.readFromPreferences(activity, IS_STAFF, "0") + "_");
        // Non-staff users with location services off get a dialog that cannot be cancelled; its
        // only exit is the settings button.
        if (!LocationManager.isLocationEnabled(activity) && !Prefs.readFromPreferences(activity, IS_STAFF, "0").equals("1")) {
            dialogLocationServices = new AppetitPopupDialog(activity);
            dialogLocationServices.setDescription(getString(R.string.please_enable_your_location_services));
            dialogLocationServices.setOkButton(true);
            dialogLocationServices.setOkButtonText(getString(R.string.go_to_settings));
            dialogLocationServices.setCanceledOnTouchOutside(false);
            dialogLocationServices.setCancelable(false);
            dialogLocationServices.getOkButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialogLocationServices.dismiss();
                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // The request code is not checked on return; onActivityResult re-runs
                    // showLocationPopup for any result.
                    startActivityForResult(myIntent, 1); // requestCode = 1
                }
            });
            dialogLocationServices.show();
        } else {
            // Reached when services are on or the user is staff: it starts updates if permitted,
            // otherwise requests the permission once unless it was refused.
            if (Helper.isLocationPermissionEnabled(activity)) {
                startUpdatingLocation();
            } else {
                if (!permissionsDenied) {
                    if (!permissionsRequested) {
                        permissionsRequested = true;
                        requestLocationPermission(activity);
                    }
                }
            }
        }
    }

    /**
     * After returning from settings, check if the location services are enabled
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Re-evaluates the dialog and permission flow, which dismisses the old dialog and may show
        // a new one.
        showLocationPopup();
    }

    /**
     * Everytime when new adapter fragment is created, this "event" is triggered.
     * If adapter has one fragment created, we also need to populate that fragment with data,
     * that's why we also call fetchMeals(null); method. If the second fragment is then created,
     * that data will also show.
     */
    public void onEvent(FragmentCreatedEvent event) {
        Log.d(Constants.TAG, "Fragment created event called - fetching meals");
        // fetchMeals does nothing while showMeals is false, so events that arrive before staff or
        // location gating are ignored.
        fetchMeals(null);
    }

    /**
     * Fetches full meals and stores them in cache together with the time of loading
     */
    public void fetchFullMeals() {
        // Results are kept only while the activity is in the foreground. The saved time and the
        // list are written together, so the timestamp exists whenever fullMeals is non-null.
        APIManagerV2.getAPIService(activity).getFullMeals(Prefs.read(activity, USER_ACCESS_TOKEN),
                Prefs.read(activity, USER_ID), new Callback<List<MealListItem>>() {
                    @Override
                    public void success(List<MealListItem> list, Response response) {
                        if (isInForeground()) {
                            fullMeals = list;
                            // This is stored as a full timestamp in milliseconds, in text form, so
                            // the staleness check in fetchMeals holds across midnight too.
                            Prefs.save(activity, MEAL_PRELOADED_TIME, "" + DateTime.now().getMillis());
                            Prefs.storeCache(activity, fullMeals, CACHE_MEALS);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (isInForeground()) {
                            APIManagerV2.handleFailure(activity, error);
                        }
                    }
                });
    }

    /**
     * Null until the first fetchFullMeals success.
     */
    public List<MealListItem> getFullMeals() {
        return fullMeals;
    }

    public LinearLayout getNoContentHolder() {
        return noContentHolder;
    }

    /**
     * The progress dialog appears only for the first load, while meals is null. A non-null
     * swipeRefreshLayout means a pull-to-refresh, whose spinner is stopped on both success and
     * failure.
     */
    public void fetchMeals(final SwipeRefreshLayout swipeRefreshLayout) {
        if (showMeals) {
            if (meals == null) {
                ProgressManager.getDefault().show(activity);
            }
            if (swipeRefreshLayout != null) {
                noContentHolder.setVisibility(View.GONE);
            }

            APIManagerV2.getAPIService(activity).mealGetMealsV2(Prefs.read(activity, USER_ACCESS_TOKEN),
                    Prefs.read(activity, USER_ID), new Callback<List<MealListItem>>() {
                        @Override
                        public void success(List<MealListItem> list, Response response) {
                            if (isInForeground()) {
                                noContentHolder.setVisibility(View.GONE);
                                ProgressManager.getDefault().close(activity);
                                if (swipeRefreshLayout != null) {
                                    swipeRefreshLayout.setRefreshing(false);
                                    Log.d(Constants.TAG, "Swipe refresh CLOSED");
                                }

                                // Stored before the setup calls, since getFilteredMeals and
                                // getFollowedCookMeals read this field.
                                meals = list;
                                if (isHeartSelected) {
                                    setupFollowedCooksMeals();
                                } else {
                                    setupFilteredMeals();
                                }
                                // Example: saved time 1000000, now 1130000 gives 1120000 <
                                // 1130000, so the full list is fetched again; at now 1100000 it is
                                // kept.
                                if (fullMeals == null) {
                                    fetchFullMeals();
                                } else {
                                    // mealPreloadedTime holds a timestamp in milliseconds, so full
                                    // meals count as stale 120 seconds after it, midnight or not.
                                    if (Long.parseLong(Prefs.read(activity, MEAL_PRELOADED_TIME)) + 120000 < DateTime.now().getMillis() && fullMeals != null) {
                                        // preloaded full meals is older then 2min, fetch new ones
                                        fetchFullMeals();
                                    }
                                }
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            if (isInForeground()) {
                                ProgressManager.getDefault().close(activity);
                                if (swipeRefreshLayout != null) {
                                    swipeRefreshLayout.setRefreshing(false);
                                    Log.d(Constants.TAG, "Swipe refresh CLOSED");
                                }
                                APIManagerV2.handleFailure(activity, error);

                                // meals is left unchanged on failure, so the fragments are
                                // refilled with the last loaded list, or with null before any
                                // success.
                                if (isHeartSelected) {
                                    setupFollowedCooksMeals();
                                } else {
                                    setupFilteredMeals();
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Sets up the view pager and its tabs
     */
    public void setTabs() {
        // A new adapter each call; the old one's fragments are no longer referenced from here.
        adapter = new MealPagerAdapter(activity);
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(adapter);

        slidingTabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
        slidingTabLayout.setDistributeEvenly(true);
        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {

                return getResources().getColor(R.color.tabs_scroll_color);
            }
        });

        slidingTabLayout.setViewPager(viewPager);

        // The tab strip is hidden when the adapter reports a single page.
        if (adapter.getCount() == 1) {
            slidingTabLayout.setVisibility(View.GONE);
        } else {
            slidingTabLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The heart holder starts invisible and only callbackUserData reveals it. noContentHolder is
     * assigned here and used throughout, so this runs before anything that touches it.
     */
    public void initializeElements() {
        setupToast();
        btnToolbarProfile = (ImageView) findViewById(R.id.btn_toolbar_profile);
        btnToolbarProfile.setOnClickListener(this);
        btnHeartHolder = (LinearLayout) findViewById(R.id.btn_heart_holder);
        btnHeartHolder.setOnClickListener(this);
        btnHeartHolder.setVisibility(View.INVISIBLE);
        noContentHolder = (LinearLayout) findViewById(R.id.no_content_holder);

        new Helper().setDrawer(this, getApplicationContext(), toolbar, true);
    }

    /**
     * Define toast (popup) which is located at the top of MainScreen
     */
    private void setupToast() {
        toast = new Toast(getApplicationContext());
        // Places the custom toast view at the top right, offset 10dp and 50dp converted to pixels.
        // Example: at display density 2.0 the offsets are 20 and 100 pixels.
        toast.setGravity(Gravity.TOP | Gravity.RIGHT,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
        toast.setView(getLayoutInflater().inflate(R.layout.dialog_only_following, (ViewGroup) findViewById(R.id.dialog_only_following_root)));
        toast.setDuration(Toast.LENGTH_SHORT);
    }

    /**
     * Shows popup on the top of main screen
     */
    private void showFollowedPopup() {
        final Handler handlerShow = new Handler();
        // delayed by 300ms
        handlerShow.postDelayed(new Runnable() {
            @Override
            public void run() {
                toast.show();
                // The hide is scheduled from inside the show runnable, so it counts from the
                // moment the toast appears: it closes about 1300 ms after the click.
                final Handler handlerHide = new Handler();
                // disappears after 1sec
                handlerHide.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideFollowedPopup();
                    }
                }, 1000);
            }
        }, 300);
    }

    /**
     * Hide popup
     */
    private void hideFollowedPopup() {
        // Also called when the heart is switched off, so a toast still showing is removed.
        toast.cancel();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
        if (Helper.isLocationPermissionEnabled(activity)) {
            LocationManager.with(activity).removeOnLocationChangeListener(this);
        }
        // Closes any progress dialog left open by fetchMeals when the screen leaves the
        // foreground.
        ProgressManager.getDefault().close(activity);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_heart_holder:
                // Forwards to the profile button so both views run the same heart toggle.
                btnToolbarProfile.performClick();
                break;
            case R.id.btn_toolbar_profile:
                // The holder is hidden only when meals are enabled; otherwise the no-content
                // message stays.
                if (showMeals) {
                    noContentHolder.setVisibility(View.GONE);
                }
                if (isHeartSelected) {
                    hideFollowedPopup();

                    Helper.showScaleAnimation(btnToolbarProfile);

                    // The icon swap waits ANIMATION_HEART_DURATION so it changes after the scale
                    // animation starts.
                    btnToolbarProfile.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            btnToolbarProfile.setImageResource(R.drawable.heart_header);
                        }
                    }, ANIMATION_HEART_DURATION);

                    isHeartSelected = false;
                    // The fragments are refilled only when meals are enabled; otherwise only the
                    // flag and icon change.
                    if (showMeals) {
                        setupFilteredMeals();
                    }
                }
                else {
                    showFollowedPopup();

                    Helper.showScaleAnimation(btnToolbarProfile);

                    btnToolbarProfile.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            btnToolbarProfile.setImageResource(R.drawable.heart_header_active);
                        }
                    }, ANIMATION_HEART_DURATION);

                    isHeartSelected = true;
                    if (showMeals) {
                        setupFollowedCooksMeals();
                    }
                }
                break;
        }
    }

    private void setupFilteredMeals() {
        // Both fragments must exist; otherwise the no-content holder is shown instead. Fragments
        // may receive null when no meal matches.
        if (adapter != null && adapter.getEatOutFragment() != null && adapter.getTakeOutFragment() != null) {
            adapter.getEatOutFragment().setupInitData(getFilteredMeals(TYPE_EAT_OUT));
            adapter.getTakeOutFragment().setupInitData(getFilteredMeals(TYPE_TAKE_OUT));
        } else {
            Log.e("ERROR_TAG", "Adapter fragment is null");
            noContentHolder.setVisibility(View.VISIBLE);
        }
    }

    private void setupFollowedCooksMeals() {
        // Same guard as setupFilteredMeals, but each tab gets only meals from followed cooks.
        if (adapter != null && adapter.getEatOutFragment() != null && adapter.getTakeOutFragment() != null) {
            adapter.getEatOutFragment().setupInitData(getFollowedCookMeals(TYPE_EAT_OUT));
            adapter.getTakeOutFragment().setupInitData(getFollowedCookMeals(TYPE_TAKE_OUT));
        } else {
            Log.e("ERROR_TAG", "Adapter fragment is null");
            noContentHolder.setVisibility(View.VISIBLE);
        }
    }

    private Callback<UserResponse> callbackUserData = new Callback<UserResponse>() {
        @Override
        public void success(UserResponse resp, Response response) {
            if (isInForeground()) {
                // Reveals the heart with a fade-in only while it is hidden, so repeated resumes do
                // not replay the animation; nothing here hides it again.
                if (resp.getNumOfFollowedCooks() > 0 && btnHeartHolder.getVisibility() != View.VISIBLE) {
                    btnHeartHolder.startAnimation(Animations.fadeInAnim);
                    btnHeartHolder.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            if (isInForeground()) {
                APIManager.handleFailure(activity, retrofitError);
            }
        }
    };
}
