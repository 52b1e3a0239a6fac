/*
 * Shows one cook request from intent extras and lets a staff user take it over, verify it or
 * decline it. onCreate binds the views first, then fills them from the extras bundle. It builds
 * the image slider from the bundle's meal images followed by the request user's profile gallery. A
 * toggle button swaps the slider for a map, which is set up lazily on the first switch. Review,
 * verify and decline each go through a yes/no dialog: review and decline call the API with the
 * shared callback, which shows the server message and then opens CookRequest, while verify opens
 * RateAndReview instead.
 */
package hr.valviro.appetit.activities;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.gson.reflect.TypeToken;

import hr.valviro.appetit.R;
import hr.valviro.appetit.adapters.ImageSliderPagerAdapterFastLoad;
import hr.valviro.appetit.api.APIManager;
import hr.valviro.appetit.helper.ContentManager;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.helper.MapManager;
import hr.valviro.appetit.helper.NavigationManager;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.models.CookRequestTakeoverResponse;
import hr.valviro.appetit.models.RequestsItem;
import hr.valviro.appetit.other.AppetitPopupDialog;
import hr.valviro.googlemapsmanager.GoogleMapManager;
import hr.valviro.googlemapsmanager.widget.GoogleMapLayout;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class CookRequestDetails extends BaseActivity implements View.OnClickListener {

    /**
     * Latitude and longitude come from the extras and are read only when the map becomes ready.
     * Bundle.getDouble gives 0.0 when a key is absent.
     */
    private double latitude;
    private double longitude;
    /**
     * Digits only; callPhone adds the "tel:" scheme and the prefix string resource in front of it.
     */
    private String phone;
    /**
     * Loaded into ivUser when not null, and passed on to RateAndReview as cookImgUrl.
     */
    private String imgOwnerUrl;
    /**
     * Id of the user behind the request, taken from the USER_ID extra. It is sent as the target id
     * in the takeover and decline calls and as cookId when rating.
     */
    private String userId;

    // Views
    private Toolbar toolbar;
    private TextView tvMealName;
    private TextView tvMealDescription;
    private TextView tvMealDiets;
    private TextView tvAddress;
    private TextView tvAddressNote;
    private TextView tvUserName;
    private TextView tvUserDescription;
    private TextView tvVerificationDate;
    private ImageView ivUser;
    private LinearLayout declineVerifyHolder;
    private Button btnReviewCook;
    private ViewPager viewPager;
    private Button btnVerify;
    private Button btnDecline;
    private LinearLayout btnDirections;
    private LinearLayout btnPhone;
    private CircleIndicator vpCircleIndicator;
    private TextView btnCookRequestReadMore;
    private GoogleMapLayout googleMapLayout;
    private RelativeLayout imgHolder;

    /**
     * Read from the "isInReview" extra. When true, the review button is hidden and the
     * verify/decline pair is shown in its place.
     */
    private boolean isInReview = false;
    /**
     * Expanded state of the user description. showMoreAboutCook flips it to choose between the
     * expand and collapse animations.
     */
    private boolean isMoreInfoShown = false;

    /**
     * Only request.getUser().getProfileGallery() is read from this object in this class.
     */
    private RequestsItem request;
    private String mealId;
    /**
     * Holds the bundle's meal image URLs first, then the gallery originals, in slider order.
     */
    private List<String> imgMealUrls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cook_request_details);

        // The views must be bound before the bundle is read, because every setText and
        // setVisibility below uses fields assigned there.
        initializeViews();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {

            // The code further down dereferences request.getUser() without a check, so any extras
            // reaching this screen are expected to carry the serialized request under KEY_OBJECT.
            request = Helper.deserializeObject(bundle.getString(KEY_OBJECT), new TypeToken<RequestsItem>() {
            }); // Parse into object

            isInReview = bundle.getBoolean("isInReview", false);
            if (isInReview) {
                btnReviewCook.setVisibility(View.GONE);
                declineVerifyHolder.setVisibility(View.VISIBLE);
            }

            mealId = bundle.getString(MEAL_ID);
            tvMealName.setText(bundle.getString("mealName"));
            tvMealDescription.setText(bundle.getString("mealDescription"));
            tvMealDiets.setText(bundle.getString("mealDiets"));
            // A missing or empty diets string leaves the view with no text. In that case the view
            // is hidden so no blank row is shown.
            if (tvMealDiets.getText().length() == 0) {
                tvMealDiets.setVisibility(View.GONE);
            }
            // Joined as "address, postal city". For example, "Main St 1", "10000" and "Zagreb"
            // give "Main St 1, 10000 Zagreb". The same text later becomes the navigation query in
            // onClick.
            tvAddress.setText(bundle.getString("userAddress") + ", " + bundle.getString("userPostal") + " " + bundle.getString("userCity"));
            tvAddressNote.setText(bundle.getString("userAddressNote"));
            tvUserName.setText(bundle.getString("userName"));
            tvUserDescription.setText(bundle.getString("userDescription"));
            // The line count is only known after layout, so it is checked just before the first
            // draw. The listener removes itself there so the check runs once.
            tvUserDescription.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {

                        @Override
                        public boolean onPreDraw() {
                            tvUserDescription.getViewTreeObserver().removeOnPreDrawListener(this);
                            // Under three lines there is nothing hidden behind the three-line
                            // collapse used in showMoreAboutCook, so the read-more button is
                            // removed. Returning true lets the frame draw.
                            if (tvUserDescription.getLineCount() < 3) {
                                btnCookRequestReadMore.setVisibility(View.GONE);
                            }
                            return true;
                        }
                    });
            tvVerificationDate.setText(bundle.getString("userVerificationTime"));
            latitude = bundle.getDouble("userLatitude");
            longitude = bundle.getDouble("userLongitude");
            phone = bundle.getString("userPhone");
            imgOwnerUrl = bundle.getString("mealOwnerImg");
            userId = bundle.getString(USER_ID);


            imgMealUrls = new ArrayList<>(); // Get meal img urls
            // Images arrive as a count plus indexed keys. For example, mealImgNumber 2 reads
            // mealImgUrl0 and mealImgUrl1, while a missing count adds nothing.
            if (bundle.getInt("mealImgNumber", 0) != 0) {
                for (int x = 0; x < bundle.getInt("mealImgNumber"); x++) {
                    imgMealUrls.add(bundle.getString("mealImgUrl" + x));
                }
            }

            // Gallery originals are appended after the meal images, so the slider opens on a meal
            // photo whenever one exists.
            if (request.getUser().getProfileGallery() != null) {
                for (int i = 0; i < request.getUser().getProfileGallery().size(); i++) {
                    imgMealUrls.add(request.getUser().getProfileGallery().get(i).getOriginal());
                }
            }

            // Without an owner URL, ivUser keeps whatever the layout gives it.
            if (imgOwnerUrl != null) {
                ContentManager.loadImage(getApplicationContext(), imgOwnerUrl, ivUser);
            }


            // The adapter and indicator are wired even when imgMealUrls is empty.
            PagerAdapter adapter = new ImageSliderPagerAdapterFastLoad(CookRequestDetails.this, imgMealUrls);
            viewPager.setAdapter(adapter);
            vpCircleIndicator.setViewPager(viewPager);
        }


        // Setup Drawer
        new Helper().setDrawer(this, getApplicationContext(), toolbar, false);
    }

    /**
     * Initialize views
     */
    public void initializeViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        tvMealName = (TextView) findViewById(R.id.tv_cook_request_details_meal_name);
        tvMealDiets = (TextView) findViewById(R.id.tv_cook_request_details_diets);
        tvMealDescription = (TextView) findViewById(R.id.tv_cook_request_details_meal_description);
        tvAddress = (TextView) findViewById(R.id.tv_cook_request_details_address);
        tvAddressNote = (TextView) findViewById(R.id.tv_cook_request_details_address_note);
        tvUserName = (TextView) findViewById(R.id.tv_cook_request_details_user_name);
        tvUserDescription = (TextView) findViewById(R.id.tv_cook_request_details_user_description);
        tvVerificationDate = (TextView) findViewById(R.id.tv_cook_request_details_verification_date);
        ivUser = (ImageView) findViewById(R.id.iv_cook_request_details_user_image);
        btnReviewCook = (Button) findViewById(R.id.btn_cook_request_details_review_the_cook);
        // Like the directions, phone, verify, decline and read-more buttons, this routes clicks to
        // the activity's onClick switch.
        btnReviewCook.setOnClickListener(this);
        declineVerifyHolder = (LinearLayout) findViewById(R.id.btn_cook_request_details_verify_decline_holder);
        imgHolder = (RelativeLayout) findViewById(R.id.meal_img_holder);
        viewPager = (ViewPager) findViewById(R.id.vp_image_slider);
        btnVerify = (Button) findViewById(R.id.btn_cook_request_details_verify);
        btnDecline = (Button) findViewById(R.id.btn_cook_request_details_decline);
        btnDirections = (LinearLayout) findViewById(R.id.btn_cook_request_details_directions);
        btnPhone = (LinearLayout) findViewById(R.id.btn_cook_request_details_phone);

        btnDirections.setOnClickListener(this);
        btnPhone.setOnClickListener(this);
        btnVerify.setOnClickListener(this);
        btnDecline.setOnClickListener(this);

        vpCircleIndicator = (CircleIndicator) findViewById(R.id.vp_circle_indicator);

        btnCookRequestReadMore = (TextView) findViewById(R.id.btn_cook_request_read_more);
        btnCookRequestReadMore.setOnClickListener(this);

        setupToggleMapButton();

        // Both the image holder and the slider get a full-width 16:9 size.
        Helper.setRatio16By9FullWidth(this, imgHolder);
        Helper.setRatio16By9FullWidth(this, viewPager);
    }

    /**
     * Sets up the button toggle between image view and map view
     */
    private void setupToggleMapButton() {
        final View mapButton = findViewById(R.id.toggle_map_button);

        // The null check lets layouts without a map toggle still work.
        if (mapButton != null) {
            mapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // First time clicking on the button will load map view
                    if (viewPager.getVisibility() == View.VISIBLE) {
                        // setupGoogleMap does its work only while googleMapLayout is null, so
                        // later toggles only flip visibility. The button's selected state is true
                        // while the map is showing.
                        setupGoogleMap();
                        viewPager.setVisibility(View.GONE);
                        vpCircleIndicator.setVisibility(View.GONE);
                        mapButton.setSelected(true);
                    } else {
                        viewPager.setVisibility(View.VISIBLE);
                        vpCircleIndicator.setVisibility(View.VISIBLE);
                        mapButton.setSelected(false);
                    }
                }
            });
        }
    }

    /**
     * Initializes the map at most once. An assigned googleMapLayout marks that this has already
     * happened. Lite mode is turned off, so the full map is requested rather than a static one.
     * When the map is ready, the coordinates from the extras are handed to a new MapManager before
     * it configures the map.
     */
    private void setupGoogleMap() {
        if (googleMapLayout == null) {
            googleMapLayout = (GoogleMapLayout) findViewById(R.id.google_map_layout);
            GoogleMapOptions options = new GoogleMapOptions();
            options.liteMode(false);
            GoogleMapManager.getDefault(this)
                    .init(getSupportFragmentManager(), googleMapLayout, options)
                    .setOnMapReadyCallback(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            MapManager mapManager = new MapManager(activity);
                            mapManager.setUserLocation(latitude, longitude);
                            mapManager.setupGoogleMap(googleMap, true);
                        }
                    });
        }
    }

    @Override
    public void onClick(View v) {

        // The dialog is built on every click, even for the directions, phone and read-more
        // buttons. Only the review, verify and decline cases set a description, attach a positive
        // handler and show it.
        final AppetitPopupDialog dialog = new AppetitPopupDialog(this); // Populate dialog
        dialog.setPositiveNegativeButtons(true);
        dialog.setPositiveButtonText(getString(R.string.yes));
        dialog.setNegativeButtonText(getString(R.string.no));
        dialog.setTitle(getString(R.string.review));

        switch (v.getId()) {

            // Review the cook
            case R.id.btn_cook_request_details_review_the_cook:
                dialog.setDescription(getString(R.string.are_you_sure_review));

                dialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        reviewCook();

                        dialog.dismiss();
                    }
                });


                // Show dialog prompt
                dialog.show();
                break;

            // Verify or decline
            case R.id.btn_cook_request_details_verify:
                dialog.setDescription(getString(R.string.are_you_sure_verify));

                dialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Confirming verify does not call the API here; verifyOrDeclineCook sends
                        // this status to the rating screen instead.
                        verifyOrDeclineCook(COOK_REQUEST_APPROVED);

                        dialog.dismiss();
                    }
                });

                // Show dialog prompt
                dialog.show();
                break;

            case R.id.btn_cook_request_details_decline:
                dialog.setDescription(getString(R.string.are_you_sure_decline));

                dialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        verifyOrDeclineCook(COOK_REQUEST_DECLINED);

                        dialog.dismiss();
                    }
                });

                // Show dialog prompt
                dialog.show();
                break;

            // Navigate
            case R.id.btn_cook_request_details_directions:
                // The query is the displayed address text rather than the stored coordinates. The
                // google.navigation scheme is handled by the Google Maps app.
                Intent navigationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q="
                        + tvAddress.getText().toString()));
                NavigationManager.startActivity(activity, navigationIntent);
                break;

            // Phone the cook
            case R.id.btn_cook_request_details_phone:
                callPhone();
                break;

            case R.id.btn_cook_request_read_more:
                showMoreAboutCook();
                break;
        }
    }

    private void reviewCook() {
        // Sends the takeover with the signed-in user's token and id from Prefs, the request user's
        // id and an empty string. The response goes to the shared callback.
        APIManager.getAPIService(getApplicationContext()).takeoverCookRequest(Prefs.read(activity, USER_ACCESS_TOKEN), Prefs.read(activity, USER_ID), userId, "", callback);
    }

    /**
     * APPROVED opens RateAndReview as a staff rating, passing the cook, meal and display names,
     * with no API call here. DECLINED calls completeCookRequest with the status, mealId, -1 and an
     * empty string, and its result reaches the shared callback. Any other status does nothing.
     */
    private void verifyOrDeclineCook(String status) {
        if (status.equals(COOK_REQUEST_APPROVED)) {
            NavigationManager.startActivity(activity, new Intent(this, RateAndReview.class)
                    .putExtra("cookId", userId)
                    .putExtra(MEAL_ID, mealId)
                    .putExtra("mealName", tvMealName.getText().toString())
                    .putExtra("cookName", tvUserName.getText().toString())
                    .putExtra("staffRate", true)
                    .putExtra("cookImgUrl", imgOwnerUrl));
        } else if (status.equals(COOK_REQUEST_DECLINED)) {
            APIManager.getAPIService(getApplicationContext()).completeCookRequest(Prefs.read(activity, USER_ACCESS_TOKEN), Prefs.read(activity, USER_ID), userId, status, mealId, -1, "", callback);
        }
    }

    /**
     * Show more about Cook animation
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void showMoreAboutCook() {
        // Fresh animators are made on each call. The value 100 lets the description grow fully,
        // and 3 matches the threshold checked in onCreate's pre-draw listener. With a single
        // target value, ObjectAnimator reads the start value through getMaxLines, which exists
        // from API 16, matching the annotation.
        final ObjectAnimator animationShowMore = ObjectAnimator.ofInt(tvUserDescription, "maxLines", 100);
        final ObjectAnimator animationShowLess = ObjectAnimator.ofInt(tvUserDescription, "maxLines", 3);

        animationShowMore.setDuration(1000);
        animationShowLess.setDuration(500);

        // The flag and the button label flip together, so the label always names the next action.
        if (isMoreInfoShown) {
            animationShowLess.start();
            isMoreInfoShown = false;
            btnCookRequestReadMore.setText(getString(R.string.read_more));
        } else {
            animationShowMore.start();
            isMoreInfoShown = true;
            btnCookRequestReadMore.setText(getString(R.string.read_less));
        }

    }

    /**
     * Opens the dialer with {@code phone}
     */
    private void callPhone() {
        // For example, a prefix resource of "+385" and a phone of "911234567" give
        // "tel:+385911234567". ACTION_DIAL only pre-fills the dialer and does not place the call.
        String phoneNumber = "tel:" + getString(R.string.app_restricted_location_phone_prefix) + phone;
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse(phoneNumber));

        NavigationManager.startActivity(activity, callIntent);
    }

    /**
     * Api Callback
     */
    private retrofit.Callback<CookRequestTakeoverResponse> callback = new retrofit.Callback<CookRequestTakeoverResponse>() {

        @Override
        public void success(final CookRequestTakeoverResponse cookRequestTakeoverResponse, final Response response) {
            // Results that arrive while the activity is not in the foreground are dropped, so no
            // dialog is shown on a hidden screen.
            if (isInForeground()) {

                final AppetitPopupDialog dialog = new AppetitPopupDialog(CookRequestDetails.this);
                dialog.setTitle(getString(R.string.info));
                // The text shown is the message returned by the server.
                dialog.setDescription(cookRequestTakeoverResponse.getMessage());
                dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Confirming the info dialog moves on to the CookRequest screen.
                        NavigationManager.startActivity(activity, new Intent(getApplicationContext(), CookRequest.class));

                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        }

        @Override
        public void failure(final RetrofitError error) {
            // Failures are passed to APIManager.handleFailure, but only while the activity is in
            // the foreground.
            if (isInForeground())
                APIManager.handleFailure(activity, error);
        }
    };

}
