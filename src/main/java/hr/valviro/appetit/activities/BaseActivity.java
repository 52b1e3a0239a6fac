/*
 * Base activity that gives each screen shared setup: Google Cloud Messaging registration, Facebook
 * login, toolbar, list and drawer wiring, and a tab bar that hides as the content scrolls.
 * onCreate relaxes the thread policy and checks Play Services. It then either registers for a push
 * id or resends a stored one, and it does so only when a user access token and id are stored, with
 * FAILED marking a missing pref value. setContentView and onPostCreate find optional views by
 * fixed ids, so layouts without them leave the fields null. The inForeground flag is set in
 * onCreate and onResume and cleared in onStop, and the Retrofit callbacks check it before touching
 * the UI or prefs. onScroll and onIdle share animationIsRunning, so manual moves pause while a
 * snap animation plays.
 */
package hr.valviro.appetit.activities;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;

import hr.valviro.appetit.R;
import hr.valviro.appetit.api.APIManager;
import hr.valviro.appetit.fragments.NavigationDrawerFragment;
import hr.valviro.appetit.helper.Animations;
import hr.valviro.appetit.helper.Constants;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.helper.NavigationManager;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.helper.ProgressManager;
import hr.valviro.appetit.models.FbConnectResponse;
import hr.valviro.appetit.models.KeyMessageResponse;
import hr.valviro.appetit.models.OnScrollContainerScrollListener;
import hr.valviro.appetit.other.AppetitPopupDialog;
import hr.valviro.appetit.other.SlidingTabLayout;

import java.io.IOException;

import org.joda.time.DateTime;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class BaseActivity extends AppCompatActivity implements Constants, OnScrollContainerScrollListener{

    /**
     * Set by setupPopupAnimation; makes onBackPressed play the slide-to-top exit transition.
     */
    protected boolean isPopup = false;

    /**
     * Created anew in each onResume and unregistered in onPause, so only resumed activities react
     * to the close-all broadcast.
     */
    BroadcastReceiver broadcastReceiver;
    protected Context context;
    /**
     * Static, so each onCreate replaces the one instance seen by every activity.
     */
    public static Animations animations;
    public AppetitPopupDialog locationPopup;

    /**
     * Tab host height in pixels, read in onCreate; onIdle uses half of it as the scroll threshold
     * for hiding the tabs.
     */
    private int slidingTabLayoutSize;
    //recycler view
    protected RecyclerView recyclerView;
    //toolbar
    protected Toolbar toolbar;

    //fb login
    protected CallbackManager callbackManager;
    /**
     * Seeded in setupFacebook and then kept current by accessTokenTracker.
     */
    protected AccessToken accessToken;
    protected AccessTokenTracker accessTokenTracker;

    //navigation drawer
    protected NavigationDrawerFragment navigationDrawerFragment;

    //preferences data
    protected Prefs prefs;

    /**
     * Always this activity, reassigned in onResume; the anonymous callbacks use it as their
     * context.
     */
    protected BaseActivity activity;

    /**
     * True from onCreate or onResume until onStop, so callbacks still update a paused but visible
     * screen.
     */
    private boolean inForeground;

    // gcm data
    protected String regid;
    static final String TAG = "GCMDemo";
    protected GoogleCloudMessaging gcm;

    //intent data
    protected Bundle extras;

    /**Views and variables for floating*/
    protected SlidingTabLayout slidingTabLayout;
    protected LinearLayout noContentHolder;
    /**
     * Driven by the listener on onIdle's snap animation; while true, onScroll and onIdle leave the
     * tab layout alone.
     */
    private boolean animationIsRunning;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        activity = this;
        inForeground = true;
        // Does nothing unless some view already holds focus.
        hideSoftKeyboard();

        animations = new Animations();
        prefs = new Prefs();

        // Permits every operation on this thread, so disk or network work on the main thread
        // raises no StrictMode penalty.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        context = getApplicationContext();
        slidingTabLayoutSize = getResources().getDimensionPixelSize(R.dimen.tabhostHeight);

        // Check device for Play Services APK. If check succeeds, proceed with
        //  GCM registration.
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            regid = Prefs.read(activity, USER_REG_ID);
            Log.d("REGID", regid);
            // Example: with a stored token and user id but no push id, it registers; with a push
            // id stored but USER_REG_ID_SENT still FAILED, it only resends; with no token stored,
            // it does neither.
            if(regid.equals(FAILED) && !Prefs.read(activity,USER_ACCESS_TOKEN).equals(FAILED) && !Prefs.read(activity,USER_ID).equals(FAILED)) {
                registerInBackground();
            }
            else if(Prefs.read(activity,USER_REG_ID_SENT).equals(FAILED) && !Prefs.read(activity,USER_ACCESS_TOKEN).equals(FAILED) && !Prefs.read(activity,USER_ID).equals(FAILED)) {
                sendRegistrationIdToBackend();
            }
        }
    }

    /**
     * Registers the login callback with the LoginManager singleton; subclasses call this before
     * starting a Facebook login.
     */
    protected void setupFacebook(){
        FacebookSdk.sdkInitialize(getApplicationContext());

        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // Hands the Facebook token to the backend exchange, which opens its own
                        // progress dialog.
                        loginWithFacebook(loginResult.getAccessToken().getToken());
                        ProgressManager.getDefault().close(activity);

                    }

                    @Override
                    public void onCancel() {
                        ProgressManager.getDefault().close(activity);
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        ProgressManager.getDefault().close(activity);
                        // Shows the exception text as a snackbar plus a generic dialog; if either
                        // throws, the catch shows the dialog alone and logs.
                        try {
                            showSmallPopup(exception.toString());
                            AppetitPopupDialog appetitPopupDialog = new AppetitPopupDialog(activity);
                            appetitPopupDialog.setDescription(getString(R.string.something_went_wrong));
                            appetitPopupDialog.show();
                        }
                        catch (Throwable e){
                            AppetitPopupDialog appetitPopupDialog = new AppetitPopupDialog(activity);
                            appetitPopupDialog.setDescription(getString(R.string.something_went_wrong));
                            appetitPopupDialog.show();
                            Log.d(Constants.TAG, "FB exception thrown");
                        }
                    }
                });

        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                accessToken = currentAccessToken;
            }
        };

        accessToken = AccessToken.getCurrentAccessToken();
    }

    /**
     * Exchanges a Facebook token for this app's credentials. On success it stores the Facebook
     * flag, access token, user id and staff flag as strings, then opens FollowFriends with
     * NEW_TASK and CLEAR_TASK so the login screens leave the back stack. On failure it reports the
     * error and logs the user out. A response that arrives after onStop is ignored.
     */
    protected void loginWithFacebook(String accessToken){
        ProgressManager.getDefault().show(activity);
        APIManager.getAPIService(activity).facebookConnect(accessToken, new retrofit.Callback<FbConnectResponse>() {
            @Override
            public void success(FbConnectResponse fbConnectResponse, Response response) {
                if (isInForeground()) {

                    ProgressManager.getDefault().close(activity);
                    Prefs.save(activity, USER_FB, "true");
                    Prefs.save(activity, USER_ACCESS_TOKEN, fbConnectResponse.getAccessToken());
                    // The numeric id is joined with an empty string so it can be stored as a
                    // string.
                    Prefs.save(activity, USER_ID, fbConnectResponse.getId() + "");
                    Prefs.save(activity, IS_STAFF, String.valueOf(fbConnectResponse.getIsStaff()));

                    NavigationManager.startActivity(activity, new Intent(getApplicationContext(), FollowFriends.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            .putExtra("fromLogin", true));

                    Log.d(Constants.TAG, fbConnectResponse.getId() + "");
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (isInForeground()) {
                    ProgressManager.getDefault().close(activity);
                    APIManager.handleFailure(activity, error);
                    Helper.userLogout(activity);
                }
            }
        });
    }

    /**
     * Override setContentView to inject RecyclerView and Toolbar setup.
     */
    @Override
    public void setContentView(int layoutResID)
    {
        // Inject recycler view setup.
        super.setContentView(layoutResID);
        // Runs after super so the inflated layout is there to search.
        setupRecyclerView();
        setupToolBar();
    }

    @Override
    public void finish() {
        super.finish();
        // The exit animation is chosen after the activity is marked finishing.
        NavigationManager.fireAppropriateEndAnimation(activity);
    }

    private void setupRecyclerView()
    {
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        if (recyclerView != null)
        {
            // Lets the list skip re-measuring itself when adapter contents change.
            recyclerView.setHasFixedSize(true);

            // Apply linear layout manager.
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(linearLayoutManager);
        }
    }

    private void setupToolBar()
    {
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null)
            setSupportActionBar(toolbar);
    }

    /**
     * gcm.register blocks, so it runs on an AsyncTask. On IOException nothing is stored,
     * USER_REG_ID stays FAILED, and the next onCreate tries again.
     */
    private void registerInBackground()
    {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    // Assigned from the background thread.
                    regid = gcm.register(getString(R.string.gcm_id));
                    msg = "Device registered, registration ID=" + regid;

                    // Persist the regID - no need to register again.
                    storeRegistrationId(context, regid);
                    // Re-checks the login state, because the user may have logged out while
                    // registration ran.
                    if(!Prefs.read(activity,USER_ACCESS_TOKEN).equals(FAILED) && !Prefs.read(activity,USER_ID).equals(FAILED)) {
                        // Sends the stored id, which is this new one only if none was stored
                        // before.
                        sendRegistrationIdToBackend();
                    }
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();

                }
                return null;
            }
        }.execute(null, null, null);
    }

    /**
     * Sends the token, user id and stored push id. Success marks USER_REG_ID_SENT as "1" so
     * onCreate stops resending. A failure, or a success while not in the foreground, leaves the
     * mark unset, so the next onCreate sends again.
     */
    private void sendRegistrationIdToBackend()
    {
        APIManager.getAPIService(getApplicationContext()).savePushToken(Prefs.read(activity,USER_ACCESS_TOKEN), Prefs.read(activity,USER_ID), Prefs.read(activity,USER_REG_ID), new retrofit.Callback<KeyMessageResponse>() {
            @Override
            public void success(KeyMessageResponse keyMessageResponse, Response response) {
                if (isInForeground()) {
                    Prefs.save(activity,USER_REG_ID_SENT,"1");
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if(isInForeground()) {

                }
            }
        });
    }

    /**
     * Writes only when no id is stored yet, so an existing id is never overwritten.
     */
    private void storeRegistrationId(Context context, String regId)
    {
        if(Prefs.read(activity,USER_REG_ID).equals(FAILED)) {
            Prefs.save(activity,USER_REG_ID,regId);
        }
    }

    /**
     * Returns the manifest versionCode; the package-not-found case is rethrown unchecked.
     */
    private static int getAppVersion(Context context)
    {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Returns true only when Play Services is available. For a recoverable error it shows the
     * resolution dialog, at most once per two seconds. For an unrecoverable error it finishes the
     * activity. Both failure cases return false.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // errorShownTime holds the second of the day (0 to 86399) at which the Play
                // Services dialog or a network error popup was last shown. The stored default is
                // "0". As for those popups, the dialog shows unless one showed within 2 seconds;
                // a stamp ahead of now is from an earlier day.
                if(Math.abs(DateTime.now().getSecondOfDay() - Integer.valueOf(Prefs.readFromPreferences(context,ERROR_SHOWN_TIME,"0"))) >= 2) {
                    GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
                    Prefs.save(context,ERROR_SHOWN_TIME,String.valueOf(DateTime.now().getSecondOfDay()));
                }
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Called from onCreate so the slide-from-bottom transition applies to the activity's entry.
     */
    public void setupPopupAnimation()
    {
        isPopup = true;
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
    }

    public void hideSoftKeyboard()
    {
        if (getCurrentFocus() != null)
        {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Intent extra holding the drawer item to highlight; setupNavigationDrawer reads it, with -1
     * when absent.
     */
    protected static final String KEY_NAVIGATION_DRAWER_POSITION = "navDrawPos";

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs after onCreate, and so after the subclass's setContentView, so the drawer fragment
        // from the layout can be found.
        setupNavigationDrawer();
        onParseIntentExtras();
    }

    /**
     * Empty hook that subclasses override to read their intent extras, called after the drawer is
     * set up.
     */
    protected void onParseIntentExtras() {

    }

    /**
     * An open drawer only closes. A popup goes back with the slide-to-top transition. Any other
     * activity uses the default back behaviour.
     */
    @Override
    public void onBackPressed()
    {
        // Check if Navigation Drawer is opened.
        if (navigationDrawerFragment != null && navigationDrawerFragment.isDrawerOpen())
            navigationDrawerFragment.closeDrawer();

            // Check if this activity is Popup.
        else if (isPopup)
        {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
        }

        else
            super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();

        activity = this;
        inForeground = true;
        // onCreate and onResume both call this; when they run within two seconds, the time stamp
        // keeps the dialog from showing twice.
        checkPlayServices();

        // Close this activity when a "close all" broadcast is received.
        IntentFilter filter = new IntentFilter();
        // A broadcast with this action finishes every BaseActivity that is currently resumed.
        filter.addAction("CLOSE_ALL");
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };

        try {
            // A failed registration is only printed.
            registerReceiver(broadcastReceiver, filter);
        } catch (Throwable e){
            e.printStackTrace();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        //Broadcasts
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared here rather than in onPause, so pending callbacks still update a paused but
        // visible screen.
        inForeground = false;
        try {
            // Closes any progress dialog left open by a request that will now be ignored; a
            // failure is only logged.
            ProgressManager.getDefault().close(activity);
        } catch (Throwable e){
            Log.d(Constants.TAG, "onPause: Closing progress dialog failed");
        }
    }

    private void setupNavigationDrawer()
    {
        navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        if (navigationDrawerFragment != null) {
            int navigationDrawerPosition = getIntent().getIntExtra(KEY_NAVIGATION_DRAWER_POSITION, -1);
            // Passes -1 when the intent carries no drawer position.
            navigationDrawerFragment.setSelectedNavigation(navigationDrawerPosition);
        }
    }

    protected void showSmallPopup(String text)
    {
        // Multi-line snackbar shown for 500 ms over this activity.
        SnackbarManager.show(
                Snackbar.with(getApplicationContext()) // context
                        .type(SnackbarType.MULTI_LINE)
                        .duration(500)
                        .text(text), // text to display
                activity);
    }

    public boolean isInForeground()
    {
        return inForeground;
    }

    /**
     * Moves the tabs by half the scroll distance, at most a quarter of their height per event,
     * kept within [-height, 0]. Example: height 100, translation 0, scroll 40 gives min(20, 25) =
     * 20, so the target is -20. A scroll of -60 gives -30, so the target is 30, which clamps to 0.
     */
    @Override
    public void onScroll(View scrollView, int scrollAmount) {
        if (slidingTabLayout != null) {
            if (!animationIsRunning) {
                float targetY = (float) (slidingTabLayout.getTranslationY() - Math.min(scrollAmount * 0.5, slidingTabLayout.getHeight() / 4));

                if (targetY > 0.0f) {
                    targetY = 0f;
                }
                if (targetY < -slidingTabLayout.getHeight()) {
                    targetY = -slidingTabLayout.getHeight();
                }

                slidingTabLayout.setTranslationY(targetY);
            }
        }
    }

    @Override
    public void onIdle(View containerView, int scrollAmount) {
        if (slidingTabLayout != null) {
            if (!animationIsRunning) {
                float targetY;

                // Hides fully only if more than half hidden and the scroll exceeds half the tab
                // height, otherwise shows fully. Example: height 100, translation -60, scroll 80
                // gives -100; the same translation with scroll 30 gives 0.
                if (slidingTabLayout.getTranslationY() < (-slidingTabLayout.getHeight() / 2) && (scrollAmount > (slidingTabLayoutSize / 2))) {
                    targetY = -slidingTabLayout.getHeight();
                } else {
                    targetY = 0f;
                }

                // Animates only when the target differs from the current translation; the listener
                // sets the shared flag.
                if (targetY != slidingTabLayout.getTranslationY()) {
                    slidingTabLayout.animate()
                            .translationY(targetY)
                            .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                            .setListener(animationListener());
                }
            }
        }
    }

    /**
     * Sets the flag on start and clears it on end or cancel, so a cancelled snap does not lock the
     * tabs in place.
     */
    private Animator.AnimatorListener animationListener() {

        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animationIsRunning = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animationIsRunning = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animationIsRunning = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        };
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The toolbar's up button acts exactly like back, including closing the drawer and the
            // popup transition.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
