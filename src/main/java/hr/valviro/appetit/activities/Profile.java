/*
 * Hosts the profile screen: a two-tab pager labelled with the user and cook strings, a sliding tab
 * strip, and a logout control that asks for confirmation. A click on the logout holder is
 * forwarded to the logout image button, so both open the same dialog. Confirming first asks the
 * server to delete the push token, then logs the user out. The navigation drawer is set up again
 * on every resume.
 */
package hr.valviro.appetit.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import hr.valviro.appetit.R;
import hr.valviro.appetit.adapters.ProfileTabsViewPagerAdapter;
import hr.valviro.appetit.api.APIManager;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.helper.ProgressManager;
import hr.valviro.appetit.models.KeyMessageResponse;
import hr.valviro.appetit.other.SlidingTabLayout;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class Profile extends BaseActivity implements View.OnClickListener {



    // Declaring Your View and Variables

    private ViewPager pager;
    private ProfileTabsViewPagerAdapter adapter;
    private CharSequence titles[];
    /**
     * Sets both the size of titles and the page count passed to the adapter; setTabs fills exactly
     * indexes 0 and 1, so changing this needs matching entries there.
     */
    private int numOfTabs = 2;

    private Toolbar toolbar;

    private ImageButton imgLogout;
    private LinearLayout btnLogoutHolder;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // Views are bound before setTabs; setTabs looks up its own pager and tab views.
        initializeViews();

        setTabs();
    }

    public void initializeViews() {

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        imgLogout = (ImageButton) findViewById(R.id.btn_profile_logout);
        imgLogout.setOnClickListener(this);

        btnLogoutHolder = (LinearLayout) findViewById(R.id.btn_profile_logout_holder);
        btnLogoutHolder.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called from onResume, so the drawer is set up again each time the screen returns to the
        // foreground, not only on creation.
        new Helper().setDrawer(this, getApplicationContext(), toolbar, true);
    }

    public void setTabs() {

        // Creating ProfileTabsViewPagerAdapter adapter
        titles = new String[numOfTabs];
        titles[0] = getString(R.string.user);
        titles[1] = getString(R.string.cook);

        // The adapter gets the same numOfTabs as the titles array, so page positions 0 and 1 pair
        // with the user and cook titles.
        adapter = new ProfileTabsViewPagerAdapter(getSupportFragmentManager(), titles, numOfTabs);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);

        slidingTabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
        // Tabs share the strip's width equally, and the colorizer returns the same indicator color
        // for every position.
        slidingTabLayout.setDistributeEvenly(true);
        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.tabs_scroll_color);
            }
        });
        slidingTabLayout.setViewPager(pager);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_profile_logout_holder:
                // Forwards to the image button, so a tap on either the holder or the button
                // reaches showLogoutDialog through one path.
                imgLogout.performClick();
                break;
            case R.id.btn_profile_logout:
                showLogoutDialog();
                break;
        }
    }

    public void showLogoutDialog() {
        final Dialog dialog = new Dialog(this, R.style.MyDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_logout);

        LinearLayout btnLogout = (LinearLayout) dialog.findViewById(R.id.btn_dialog_logout);
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the request starts, so the progress indicator takes its
                // place while the token is being deleted.
                dialog.dismiss();

                ProgressManager.getDefault().show(activity);
                // The access token and user id are read from Prefs at the moment the user
                // confirms.
                APIManager.getAPIService(activity).deletePushToken(
                        Prefs.read(activity, USER_ACCESS_TOKEN),
                        Prefs.read(activity, USER_ID),
                        new retrofit.Callback<KeyMessageResponse>() {
                            @Override
                            public void success(KeyMessageResponse keyMessageResponse, Response response) {
                                if (isInForeground()) {
                                    ProgressManager.getDefault().close(activity);
                                }

                                // Only a successful token deletion also calls setupFacebook
                                // before logging out. Both callbacks log out whether or not the
                                // activity is in the foreground, as the user confirmed it.
                                setupFacebook();
                                Helper.userLogout(Profile.this);
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                if (isInForeground()) {
                                    ProgressManager.getDefault().close(activity);
                                }

                                // Logout still happens when token deletion fails.
                                Helper.userLogout(Profile.this);
                            }
                        });


            }
        });

        LinearLayout btnCancel = (LinearLayout) dialog.findViewById(R.id.btn_dialog_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Cancel, the back button and a touch outside all only dismiss the dialog; none of them
        // logs the user out.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        dialog.show();
    }

}
