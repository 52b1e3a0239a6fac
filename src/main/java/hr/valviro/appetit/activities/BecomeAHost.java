/*
 * Screen that explains becoming a host, with actions to email the team or open GetVerified, plus
 * up to three staff cooks loaded from the hosts API. onCreate inflates the layout, initializeViews
 * collects the cook views into index-aligned lists, and then the hosts request starts. The
 * callback fills those lists and fades the staff section in. newInstance builds the launching
 * intent with a drawer position, which defaults to 1.
 */
package hr.valviro.appetit.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hr.valviro.appetit.R;
import hr.valviro.appetit.api.APIManager;
import hr.valviro.appetit.helper.Animations;
import hr.valviro.appetit.helper.ContentManager;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.helper.NavigationManager;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.models.GalleryPhotosResponse;
import hr.valviro.appetit.models.HostsResponse;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class BecomeAHost extends BaseActivity implements View.OnClickListener{
    /**
     * Number of cook slots in the layout; initializeViews looks up that many, and the callback
     * fills at most that many.
     */
    private final int HOST_COUNT = 3;
    private Button btnGetVerified;
    private LinearLayout llSendEmail;
    private LinearLayout staffCooksHolder;

    private List<TextView> tvHostsNamesList;
    private List<ImageView> ivHostsImagesList;

    private TextView tvStaffTitle;

    /**
     * Hides the inherited field; both end up pointing at the same R.id.toolbar view.
     */
    private Toolbar toolbar;

    public static Intent newInstance(Context context) {
        return newInstance(context, 1);
    }

    public static Intent newInstance(Context context, int navigationDrawerPosition) {
        Intent intent = new Intent(context, BecomeAHost.class);
        intent.putExtra(KEY_NAVIGATION_DRAWER_POSITION, navigationDrawerPosition);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before initializeViews, because the views it looks up exist only after
        // inflation.
        setContentView(R.layout.activity_become_a_host);

        initializeViews();

        // Starts only after the views are found, because the callback writes into them; the
        // callback field is already set at construction.
        APIManager.getAPIService(getApplicationContext()).hosts(Prefs.read(activity, USER_ACCESS_TOKEN), Prefs.read(activity, USER_ID), callback);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resets this stored count to "0" each time the screen resumes.
        Prefs.saveToPreferences(getApplicationContext(), "imgCookCount", "0");
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId()){
            case R.id.btn_become_a_host_send_email:
                sendEmail();
                break;
            case R.id.btn_become_a_host_get_verified:
                NavigationManager.startActivity(activity, new Intent(this, GetVerified.class));
                break;
        }
    }

    private void sendEmail(){
        // The mailto: URI with ACTION_SENDTO limits the chooser to email apps; subject and body
        // come from string resources.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", getString(R.string.email_address), null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
        emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_content));
        NavigationManager.startActivity(activity, Intent.createChooser(emailIntent, getString(R.string.send_email)));
    }

    private retrofit.Callback<HostsResponse> callback = new retrofit.Callback<HostsResponse>() {
        @Override
        public void success(HostsResponse hostsResponse, Response response) {
            if(isInForeground()) {
                // If the response or its host list is null, filling is skipped, but the section
                // still fades in with the layout's default content.
                if(hostsResponse != null && hostsResponse.getHosts() != null) {

                    // Fills min(3, size) slots. Example: 5 hosts fill all three; 2 hosts leave the
                    // third slot unchanged.
                    for(int i = 0; i < HOST_COUNT && i < hostsResponse.getHosts().size(); ++i) {

                        tvHostsNamesList.get(i).setText(hostsResponse.getHosts().get(i).getName());

                        List<GalleryPhotosResponse> galleryPhotos = hostsResponse.getHosts().get(i).getGalleryPhotos();
                        // Uses the first gallery photo's original image, otherwise the avatar
                        // placeholder.
                        if(galleryPhotos != null && !galleryPhotos.isEmpty()) {
                            ContentManager.loadImage(getApplicationContext(), galleryPhotos.get(0).getOriginal(), ivHostsImagesList.get(i));
                        } else {
                            ivHostsImagesList.get(i).setImageResource(R.drawable.avatar_placeholder);
                        }
                    }
                }

                // Shown only on success; a failure leaves the section invisible.
                staffCooksHolder.startAnimation(Animations.fadeInAnim);
                staffCooksHolder.setVisibility(View.VISIBLE);

                tvStaffTitle.startAnimation(Animations.fadeInAnim);
                tvStaffTitle.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if(isInForeground()) {
                APIManager.handleFailure(activity, error);
            }
        }
    };

    private void initializeViews()
    {
        // Setup toolbar.
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        new Helper().setDrawer(this, getApplicationContext(), toolbar, true);

        btnGetVerified = (Button) findViewById(R.id.btn_become_a_host_get_verified);
        btnGetVerified.setOnClickListener(this);

        llSendEmail = (LinearLayout) findViewById(R.id.btn_become_a_host_send_email);
        llSendEmail.setOnClickListener(this);

        staffCooksHolder = (LinearLayout) findViewById(R.id.become_a_host_staff_holder);
        tvStaffTitle = (TextView) findViewById(R.id.tv_become_a_host_staff_title);

        // INVISIBLE rather than GONE keeps the section's space, so the fade-in does not shift the
        // layout.
        tvStaffTitle.setVisibility(View.INVISIBLE);
        staffCooksHolder.setVisibility(View.INVISIBLE);

        tvHostsNamesList = new ArrayList<>();
        ivHostsImagesList = new ArrayList<>();

        // Views are looked up by name: tv_become_a_host_cook_name_1..3, iv_become_a_host_cook_image_1..3.
        for(int i = 0; i < HOST_COUNT; ++i) {
            // Index i of both lists matches host i in the response.
            tvHostsNamesList.add((TextView)findViewById(getResources().getIdentifier("tv_become_a_host_cook_name_" + (i + 1), "id", getPackageName())));
            ivHostsImagesList.add((ImageView)findViewById(getResources().getIdentifier("iv_become_a_host_cook_image_" + (i + 1), "id", getPackageName())));
        }
    }
}
