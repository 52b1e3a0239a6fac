/*
 * Shows one meal's details. onCreate fills almost every view from intent extras, plus a
 * MealListItem serialized under KEY_OBJECT. Each onResume asks the server for the meal again, so
 * the displayed and booked price come from the callbackSingleMeal response. A guest can book,
 * follow or unfollow the cook, and open reviews or mutual friends and interests. A cook (isCook)
 * sees those controls dimmed or disabled and may cancel or end an active meal, through
 * fetchSingleMealForEnd, the endMeal confirmation and mealEnd, whose callback opens guest rating
 * or returns to MainActivity.
 */
package hr.valviro.appetit.activities;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import hr.valviro.appetit.BuildConfig;
import hr.valviro.appetit.R;
import hr.valviro.appetit.adapters.ImageSliderPagerAdapterFastLoad;
import hr.valviro.appetit.api.APIManager;
import hr.valviro.appetit.api.APIManagerV2;
import hr.valviro.appetit.helper.Animations;
import hr.valviro.appetit.helper.ContentManager;
import hr.valviro.appetit.helper.DateTimeHelper;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.helper.MapManager;
import hr.valviro.appetit.helper.NavigationManager;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.helper.ProgressManager;
import hr.valviro.appetit.models.CookReviewsListItem;
import hr.valviro.appetit.models.FollowedCookResponse;
import hr.valviro.appetit.models.KeyMessageResponse;
import hr.valviro.appetit.models.MealListItem;
import hr.valviro.appetit.models.MutualInterestsItemV2;
import hr.valviro.appetit.models.RequestsItem;
import hr.valviro.appetit.models.SingleMealResponse;
import hr.valviro.appetit.models.UserResponse;
import hr.valviro.appetit.other.AppetitPopupDialog;
import hr.valviro.googlemapsmanager.GoogleMapManager;
import hr.valviro.googlemapsmanager.widget.GoogleMapLayout;
import hr.valviro.locationmanager.LocationManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Acts as the click listener for every button wired in initializeViews except the map toggle,
 * which has its own listener. It is also the LocationManager listener between onResume and
 * onPause.
 */
public class Meal extends BaseActivity implements View.OnClickListener, LocationManager.OnLocationChangeListener {
    private CircleIndicator vpCircleIndicator;
    private ViewPager viewPager;
    private ImageView imgOwner;
    private ImageView ivReviewerImage;
    private Toolbar toolbar;
    private TextView tvOrderId, tvTitle, tvName, tvDiets, tvTime, tvLeft, tvDistance, tvDescription, tvPrice,
            btnReadReviews, tvTakeOutEnds, tvOwnerName, btnFollow, tvCookRating, tvCookAbout, btnCookReadMore, tvReviewContent,
            tvReviewMealName, tvReviewDate, tvReviewerName, tvRequestToBookButton, tvBookingEnds;
    private Button btnUnfollow;
    private ImageButton btnMealCancel;
    private RelativeLayout followHolder, imgHolder;
    private LinearLayout takeOutEndsHolder, orderIdHolder, dropShadowHolder, btnMealCancelHolder, rootHolder, requestToBook, reviewRatingHolder, facebookMutualHolder, btnMutualFriends, btnMutualInterests;
    private GoogleMapLayout googleMapLayout;
    /**
     * isMoreInfoShown tracks whether the cook's about text is expanded. The other flags come from
     * extras and choose between the guest and cook presentation.
     */
    private boolean isMoreInfoShown = false, showMealDetails = false, isMealActive = false, isBooked = false, isCook;
    private String cookId, mealId, dateTimeEnd, dateTimeStart, cookFirstName, cookLastName, mealName, mealType, mealImgUrl, imgOwnerUrl,
            diets, description, cookDescription, distance;
    private int numOfServings, numOfServingsAvailable, mutualFriendsCount, mutualInterestsCount, reviewRate, reviewsCount;
    private double mealPrice, latitude, longitude, rating, cookRating;
    private List<String> imgMealUrls;
    /**
     * Seconds until meal start as reported by the server. It stays -1 until fetchSingleMealForEnd
     * succeeds; endMeal treats exactly 0 as an ending meal and any other value as a cancellation.
     */
    private int secondsToEnd = -1;
    /**
     * Starts at -1 and is not reassigned in this class. onCreate formats it once, and
     * onLocationChange later replaces the distance text with a measured value.
     */
    private float distanceInMeters = -1;
    /**
     * Guest list from the last fetchSingleMealForEnd that returned a non-empty list.
     * callbackMealEnd passes it serialized to GuestRating.
     */
    private List<RequestsItem> guests;
    /**
     * Results of the mutual and review fetches, kept so they can be serialized into the screen
     * each fetch opens.
     */
    private List<MutualInterestsItemV2> mutualInterests;
    private List<UserResponse> mutualFriends;
    private List<CookReviewsListItem> cookReviews;
    /**
     * 1 means the user follows the cook; any other value shows the follow button.
     */
    private int isFollowed;
    /**
     * Meal deserialized from the KEY_OBJECT extra, or null when that extra is absent. When it is
     * null, the Facebook block is hidden and gallery images are skipped. The follow callbacks need
     * it non-null when isPreloadedMeal is set.
     */
    private MealListItem singleMeal;
    /**
     * When true, follow changes are also written into the CACHE_MEALS entry for this meal, so the
     * cached follow state matches the server.
     */
    private boolean isPreloadedMeal = false;

    public static Intent newInstance(Context context) {
        return newInstance(context, 0);
    }

    /**
     * Only the drawer position is put here. Callers must add the meal extras that onCreate reads
     * without null checks, such as mealType and dateTimeStart.
     */
    public static Intent newInstance(Context context, int navigationDrawerPosition) {
        Intent intent = new Intent(context, Meal.class);
        intent.putExtra(KEY_NAVIGATION_DRAWER_POSITION, navigationDrawerPosition);

        return intent;
    }

    /**
     * Builds the whole screen synchronously from extras; the server refresh happens later in
     * onResume. initializeViews must run first, because every later step writes to the views it
     * looks up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meal);

        initializeViews();

        // LocationManager is initialised only with location permission. onResume and onPause make
        // the same check before adding or removing the listener.
        if (Helper.isLocationPermissionEnabled(activity)) {
            LocationManager.with(this).init(true);
        }

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            cookId = bundle.getString("cookId");
            mealId = bundle.getString(MEAL_ID);

            isCook = bundle.getBoolean("isCook", false);
            showMealDetails = bundle.getBoolean("showMealDetails", false);
            isMealActive = bundle.getBoolean("mealActive", false);
            mealId = bundle.getString(MEAL_ID);
            mealName = bundle.getString("mealName");
            mealType = bundle.getString("mealType");
            dateTimeStart = bundle.getString("dateTimeStart");
            dateTimeEnd = bundle.getString("dateTimeEnd");
            numOfServings = bundle.getInt("numOfServings");
            numOfServingsAvailable = bundle.getInt("numOfServingsAvailable");
            mealImgUrl = bundle.getString("mealUrl");
            mealPrice = bundle.getDouble("mealPrice");
            imgOwnerUrl = bundle.getString("mealOwnerImg");
            cookFirstName = bundle.getString("cookFirstName");
            cookLastName = bundle.getString("cookLastName");
            diets = bundle.getString("diets");
            description = bundle.getString("description");
            rating = bundle.getDouble("rating");
            cookRating = bundle.getDouble("cookRating");
            cookDescription = bundle.getString("cookAbout");
            isFollowed = bundle.getInt("isFollowed");
            latitude = bundle.getDouble("latitude");
            longitude = bundle.getDouble("longitude");
            isBooked = bundle.getBoolean("bookedMeal", false);
            mutualFriendsCount = bundle.getInt("mutualFriendsCount", -1);
            mutualInterestsCount = bundle.getInt("mutualInterestsCount", -1);
            distance = bundle.getString("distance");
            isPreloadedMeal = bundle.getBoolean("isPreloadedMeal");

            // The anonymous TypeToken passes MealListItem as the target type to
            // Helper.deserializeObject.
            singleMeal = Helper.deserializeObject(bundle.getString(KEY_OBJECT),
                    new TypeToken<MealListItem>() {
            });
            // Called again now that singleMeal may be set; the earlier call inside initializeViews
            // ran while singleMeal was still null.
            setupBookingEndsTextView();
            // TextView.length() is the length of its text, so the cook's preformatted distance is
            // used only while the view is still empty.
            if (tvDistance.length() == 0 && singleMeal != null) {
                tvDistance.setText(singleMeal.getCook().getDistanceFormatted());
            }

            setupDistance(distanceInMeters);


            // Follow state decides which of the two buttons is visible. A later block repeats this
            // for isFollowed == 1 by setting visibilities directly.
            if (isFollowed == 1) {
                Helper.showUnfollowButton(btnFollow, btnUnfollow);
            } else {
                Helper.showFollowButton(btnFollow, btnUnfollow);
            }

            // -1 is the default for an absent count, so both counts must be passed for the number
            // views to be filled. A positive count is drawn in the logo colour and zero in grey;
            // for example, 3 friends and 0 interests give a coloured 3 and a grey 0.
            if (mutualFriendsCount != -1 && mutualInterestsCount != -1) {
                TextView tvFriendsCount = (TextView) findViewById(R.id.tv_meal_mutual_friends_count),
                        tvInterestsCount = (TextView) findViewById(R.id.tv_meal_mutual_interests_count);


                tvFriendsCount.setText(mutualFriendsCount + "");
                tvInterestsCount.setText(mutualInterestsCount + "");
                if (mutualFriendsCount > 0) {
                    tvFriendsCount.setTextColor(getResources().getColor(R.color.appetit_logo));
                } else {

                    tvFriendsCount.setTextColor(Color.parseColor("#BEBEBE"));

                }

                if (mutualInterestsCount > 0) {
                    tvInterestsCount.setTextColor(getResources().getColor(R.color.appetit_logo));

                } else {
                    tvInterestsCount.setTextColor(Color.parseColor("#BEBEBE"));

                }
            }

            // A meal already booked cannot be requested again, so the booking button is removed.
            if (isBooked) {
                requestToBook.setVisibility(View.GONE);
            }

            if (isFollowed == 1) {
                btnFollow.setVisibility(View.GONE);
                btnUnfollow.setVisibility(View.VISIBLE);
            }

            // A reviewsCount of -1, the default when absent, means there is no review to preview,
            // so both review sections are hidden. Otherwise the single review passed in the extras
            // is shown.
            if (bundle.getInt("reviewsCount", -1) != -1) {

                tvReviewerName.setText(bundle.getString("reviewerName"));
                String date = bundle.getString("reviewerDate");
                tvReviewDate.setText(Helper.getDateFromTimestamp(date));
                tvReviewMealName.setText(bundle.getString("reviewerMeal"));
                tvReviewContent.setText(bundle.getString("reviewerContent"));
                ContentManager.loadImage(this, bundle.getString("reviewerImage"), ivReviewerImage);

                reviewRate = bundle.getInt("reviewerRate");
                reviewsCount = bundle.getInt("reviewsCount");
                // The label is the localized read-all text plus the count in brackets; for
                // example, 12 reviews appends " (12)".
                btnReadReviews.setText(getString(R.string.read_all_reviews) + " (" + reviewsCount + ")");
                // Fills the first reviewRate stars: a rate of 3 sets children 0 to 2 to star_full
                // and leaves the rest as laid out. The holder must have at least reviewRate
                // ImageView children.
                for (int i = 0; i < reviewRate; i++) {
                    ImageView star = (ImageView) reviewRatingHolder.getChildAt(i);
                    star.setImageResource(R.drawable.star_full);
                }
                // An empty review body is hidden rather than left as blank space.
                if (tvReviewContent.length() == 0) {
                    tvReviewContent.setVisibility(View.GONE);
                }

            } else {
                findViewById(R.id.review_meal_big_holder).setVisibility(View.GONE);
                findViewById(R.id.cook_review_big_holder).setVisibility(View.GONE);
            }

            tvCookRating.setText("" + cookRating);

            tvCookAbout.setText(cookDescription);
            // userName from the extras is the fallback owner name; it is replaced when
            // cookFirstName is present.
            tvOwnerName.setText(bundle.getString("userName"));

            // An ORDER_ID of 0, which is also the default, means there is no order, so its row
            // stays hidden.
            if (bundle.getInt(ORDER_ID, 0) != 0) {
                tvOrderId.setText(getString(R.string.order_id) + " " + bundle.getInt(ORDER_ID));
                orderIdHolder.setVisibility(View.VISIBLE);
            }

            if (cookFirstName != null) {
                tvOwnerName.setText(cookFirstName + " " + cookLastName);
            }

            // Picasso loads the owner photo asynchronously and falls back to the placeholder on
            // error. Without a URL, the placeholder is set directly.
            if (imgOwnerUrl != null) {
                Picasso.with(context).load(imgOwnerUrl).error(R.drawable.avatar_placeholder).fit().centerCrop().into(imgOwner);
            } else {
                imgOwner.setImageResource(R.drawable.avatar_placeholder);
            }
            // mealType must be non-null here. For take-out meals, the end time is characters 11 to
            // 15 of dateTimeEnd (the HH:mm part of a string in that layout), and the button
            // wording switches to booking a meal.
            if (mealType.equals(TYPE_TAKE_OUT)) {
                takeOutEndsHolder.setVisibility(View.VISIBLE);
                tvTakeOutEnds.setText(getString(R.string.takeout_ends_at) + " " + dateTimeEnd.substring(11, 16));
                tvRequestToBookButton.setText(getString(R.string.book_a_meal));
            }

            // The Facebook block needs both a Facebook-linked user (pref "userFb" not "false") and
            // a cook with a Facebook uid (so a meal passed in "key_object").
            if (Prefs.readFromPreferences(getApplicationContext(), USER_FB, "false").equals("false") || singleMeal == null || singleMeal.getCook().getFbUid() == null) {
                facebookMutualHolder.setVisibility(View.GONE);
                findViewById(R.id.separator_facebook_holder).setVisibility(View.GONE);
            }
            // A count of zero disables its button. A count of -1 (not passed) is treated like a
            // positive count, so the friends button is enabled in that case.
            if (mutualInterestsCount == 0) {
                btnMutualInterests.setEnabled(false);
            }
            if (mutualFriendsCount == 0) {
                btnMutualFriends.setEnabled(false);
            } else {
                btnMutualFriends.setEnabled(true);
            }
            // With no friends and no interests in common, the whole Facebook block and its
            // separator are hidden.
            if (mutualInterestsCount == 0 && mutualFriendsCount == 0) {
                facebookMutualHolder.setVisibility(View.GONE);
                findViewById(R.id.separator_facebook_holder).setVisibility(View.GONE);
            }
            // Null, empty or whitespace-only diets hide the diets row.
            if (diets == null || diets.trim().equals("")) {
                tvDiets.setVisibility(View.GONE);
            } else {
                tvDiets.setText(diets);
            }
            tvDescription.setText(description);
            // Formats to one decimal in the default locale, for example 4.56 becomes 4.6. This
            // replaces the raw rating text set earlier.
            tvCookRating.setText(String.format("%1.1f", cookRating));
            if (cookDescription != null) {
                tvCookAbout.setText(cookDescription);
                // The line count is only known after layout, so it is checked in a one-shot
                // pre-draw listener that removes itself. Text under 3 lines, the collapsed height
                // used by showMoreAboutCook, needs no Read more button. Returning true lets that
                // frame draw.
                tvCookAbout.getViewTreeObserver().addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                tvCookAbout.getViewTreeObserver().removeOnPreDrawListener(this);
                                if (tvCookAbout.getLineCount() < 3) {
                                    btnCookReadMore.setVisibility(View.GONE);
                                }

                                return true;
                            }
                        });
            }

            // dateTimeStart is expected in DATE_FORMAT, which both this parser and the Joda
            // formatter below use.
            SimpleDateFormat inFormat = new SimpleDateFormat(DATE_FORMAT);
            Date date = null;
            try {
                date = inFormat.parse(dateTimeStart);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            SimpleDateFormat outFormat = new SimpleDateFormat("EEEE");
            outFormat.format(date);
            // Day and month are cut from fixed positions 8-9 and 5-6 of dateTimeStart, so a day of
            // "07" parses to 7 and the title shows no leading zero.
            int days = Integer.parseInt(dateTimeStart.substring(8, 10));
            int months = Integer.parseInt(dateTimeStart.substring(5, 7));
            String monthName = Helper.getMonthName(months);
            DateTimeFormatter formatter = DateTimeFormat.forPattern(DATE_FORMAT);
            DateTime dateStart = formatter.parseDateTime(dateTimeStart);
            // The Zagreb flavor delegates to DateTimeHelper. Other flavors compare day-of-year
            // numbers only: an equal number gives today plus HH:mm, and one more gives tomorrow
            // plus HH:mm. Anything else gives month name, day and short weekday; for example,
            // month 7 day 4 shows the month name, 4 and the weekday abbreviation in brackets.
            if (BuildConfig.FLAVOR.equals(FLAVOR_ZAGREB)) {
                tvTitle.setText(DateTimeHelper.getRelativeDateWithDaynameFormatted(activity, dateTimeStart));
            } else if (dateStart.getDayOfYear() == DateTime.now().getDayOfYear()) {
                tvTitle.setText(getString(R.string.today) + " " + dateTimeStart.substring(11, 16));
            } else if (dateStart.getDayOfYear() == DateTime.now().getDayOfYear() + 1) {
                tvTitle.setText(getString(R.string.tomorrow) + " " + dateTimeStart.substring(11, 16));
            } else {
                tvTitle.setText(monthName + " " + days + " (" + dateStart.toString("EEE") + ")");
            }

            tvName.setText(mealName);
            // Shows the extras price with two decimals, for example 12.5 gives 12.50.
            // fetchSingleMeal hides this view on resume until the server price replaces it.
            tvPrice.setText(String.format("%.2f", mealPrice));
            // Shows available over total servings; for example, 3 of 10 gives "3/10" followed by
            // the localized word for left.
            tvLeft.setText(numOfServingsAvailable + "/" + numOfServings + " " + getString(R.string.left));
            tvTime.setText(dateTimeStart.substring(11, 16) + "h");
            viewPager = (ViewPager) findViewById(R.id.vp_image_slider);

            // Slider URLs are the meal images passed as mealImgUrl0 up to mealImgUrl(n-1),
            // followed by the original-size images of the cook's profile gallery. For example, 2
            // meal images and 3 gallery entries give 5 pages. With mealImgNumber 0 the list is
            // left as it was, which on a fresh activity is null.
            if (bundle.getInt("mealImgNumber", 0) != 0) {
                if (imgMealUrls == null) {
                    imgMealUrls = new ArrayList<>();
                } else {
                    imgMealUrls.clear();
                }

                for (int i = 0; i < bundle.getInt("mealImgNumber"); i++) {
                    imgMealUrls.add(bundle.getString("mealImgUrl" + i));
                }
                if (singleMeal != null && singleMeal.getCook().getProfileGallery() != null) {
                    for (int i = 0; i < singleMeal.getCook().getProfileGallery().size(); i++) {
                        imgMealUrls.add(singleMeal.getCook().getProfileGallery().get(i).getOriginal());
                    }
                }
            }
            PagerAdapter imageSlider = new ImageSliderPagerAdapterFastLoad(this, imgMealUrls);

            viewPager.setAdapter(imageSlider);
            vpCircleIndicator.setViewPager(viewPager);
            // Holder and pager are sized to full width with a 16:9 height; the cook branch repeats
            // this.
            Helper.setRatio16By9FullWidth(this, imgHolder);
            Helper.setRatio16By9FullWidth(this, viewPager);

            // The root was made invisible in initializeViews and is revealed only once its content
            // is filled.
            rootHolder.setVisibility(View.VISIBLE);
            // With no servings left there is nothing to book, so the booking button is removed.
            if (numOfServingsAvailable == 0) {
                requestToBook.setVisibility(View.GONE);
            }

            // A cook viewing their own meal cannot book, follow or open the mutual lists. Those
            // controls are disabled and dimmed to 0.3 alpha, and the owner photo comes from the
            // logged-in user's stored image URL. Cancel is offered only for an active meal.
            if (isCook) {
                if (isMealActive) {
                    btnMealCancelHolder.setVisibility(View.VISIBLE);
                }
                requestToBook.setVisibility(View.GONE);
                facebookMutualHolder.setAlpha(0.3f);
                btnFollow.setEnabled(false);
                btnUnfollow.setEnabled(false);
                followHolder.setAlpha(0.3f);
                btnMutualFriends.setEnabled(false);
                btnMutualInterests.setEnabled(false);
                btnMutualInterests.setClickable(false);
                facebookMutualHolder.setClickable(false);
                facebookMutualHolder.setEnabled(false);

                Picasso.with(context).load(Prefs.read(activity, USER_IMG_URL)).error(R.drawable.avatar_placeholder).fit().centerCrop().into(imgOwner);
                Helper.setRatio16By9FullWidth(this, imgHolder);
                Helper.setRatio16By9FullWidth(this, viewPager);

                rootHolder.setVisibility(View.VISIBLE);

                // showMealDetails brings back the order id row and full-opacity follow and
                // Facebook areas. The mutual buttons stay disabled, and the Facebook block is
                // hidden for users without a Facebook link.
                if (showMealDetails) {
                    orderIdHolder.setVisibility(View.VISIBLE);
                    btnFollow.setEnabled(true);
                    btnUnfollow.setEnabled(true);
                    followHolder.setAlpha(1f);
                    facebookMutualHolder.setAlpha(1f);
                    if (Prefs.readFromPreferences(this, USER_FB, "false").equals("false")) {
                        facebookMutualHolder.setVisibility(View.GONE);

                    }
                }
            }

        } else {
            // Without extras there is nothing to show. The activity shows an error dialog,
            // finishes and throws IllegalArgumentException, so onCreate does not return normally
            // in this case.
            AppetitPopupDialog dialog = new AppetitPopupDialog(this);
            dialog.setDescription(getString(R.string.something_went_wrong));
            dialog.show();
            finish();
            throw new IllegalArgumentException("No extras");
        }
    }

    /**
     * Fetches the meal again every time the screen comes to the front. It also starts the distance
     * updates that onPause stops.
     */
    @Override
    protected void onResume() {
        super.onResume();

        fetchSingleMeal();

        if (Helper.isLocationPermissionEnabled(activity)) {
            LocationManager.with(this).addOnLocationChangeListener(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Uses the same permission check as onResume, so the removal mirrors the earlier add.
        if (Helper.isLocationPermissionEnabled(activity)) {
            LocationManager.with(this).removeOnLocationChangeListener(this);
        }
    }

    /**
     * Hides the price and shows the progress bar; callbackSingleMeal restores both on success or
     * failure. The booking button waits while the price is hidden. This call uses the V2 service,
     * which answers with a MealListItem.
     */
    private void fetchSingleMeal() {
        tvPrice.setVisibility(View.GONE);

        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);

        APIManagerV2.getAPIService(getApplicationContext()).
                singleMeal(Prefs.read(activity, USER_ACCESS_TOKEN),
                        Prefs.read(activity, USER_ID),
                        mealId, callbackSingleMeal);
    }

    /**
     * Looks up and wires every view before onCreate reads extras, and leaves the root invisible.
     * setupBookingEndsTextView runs here while singleMeal is still null and changes nothing;
     * onCreate calls it again later.
     */
    public void initializeViews() {
        rootHolder = (LinearLayout) findViewById(R.id.meal_details_root_holder);
        rootHolder.setVisibility(View.INVISIBLE);

        imgHolder = (RelativeLayout) findViewById(R.id.meal_img_holder);
        btnFollow = (TextView) findViewById(R.id.btn_meal_follow);
        btnFollow.setOnClickListener(this);

        btnUnfollow = (Button) findViewById(R.id.btn_meal_unfollow);
        btnUnfollow.setOnClickListener(this);

        tvOrderId = (TextView) findViewById(R.id.tv_meal_order_id);
        tvTitle = (TextView) findViewById(R.id.tv_meal_title);
        tvName = (TextView) findViewById(R.id.tv_meal_details_name);
        tvDiets = (TextView) findViewById(R.id.tv_meal_details_diets);
        tvTime = (TextView) findViewById(R.id.tv_meal_time);
        tvLeft = (TextView) findViewById(R.id.tv_meal_left);
        tvDistance = (TextView) findViewById(R.id.tv_meal_distance);
        tvDescription = (TextView) findViewById(R.id.tv_meal_description);
        tvPrice = (TextView) findViewById(R.id.tv_meal_price);
        btnReadReviews = (TextView) findViewById(R.id.btn_meal_read_all_reviews);
        btnReadReviews.setOnClickListener(this);

        takeOutEndsHolder = (LinearLayout) findViewById(R.id.meal_takeout_ends_holder);
        tvTakeOutEnds = (TextView) findViewById(R.id.tv_meal_takeout_ends);
        facebookMutualHolder = (LinearLayout) findViewById(R.id.meal_facebook_mutual_holder);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The drawer is attached through Helper using the toolbar just looked up, so this must
        // follow the toolbar lookup.
        Helper helper = new Helper();
        helper.setDrawer(this, getApplicationContext(), toolbar, false);
        requestToBook = (LinearLayout) findViewById(R.id.btn_meal_request_to_book);
        requestToBook.setOnClickListener(this);
        followHolder = (RelativeLayout) findViewById(R.id.follow_holder);
        imgOwner = (ImageView) findViewById(R.id.meal_owner_image);
        tvOwnerName = (TextView) findViewById(R.id.tv_meal_owner_name);
        btnMutualFriends = (LinearLayout) findViewById(R.id.btn_meal_mutual_friends);
        btnMutualFriends.setOnClickListener(this);
        btnMutualInterests = (LinearLayout) findViewById(R.id.btn_meal_mutual_interests);
        btnMutualInterests.setOnClickListener(this);
        btnCookReadMore = (TextView) findViewById(R.id.btn_meal_cook_about_read_more);
        btnCookReadMore.setOnClickListener(this);
        tvCookAbout = (TextView) findViewById(R.id.tv_meal_cook_about);
        orderIdHolder = (LinearLayout) findViewById(R.id.meal_order_id_holder);
        dropShadowHolder = (LinearLayout) findViewById(R.id.meal_drop_shadow_holder);
        btnMealCancel = (ImageButton) findViewById(R.id.btn_meal_cancel);
        btnMealCancel.setOnClickListener(this);
        btnMealCancelHolder = (LinearLayout) findViewById(R.id.btn_meal_cancel_holder);
        btnMealCancelHolder.setOnClickListener(this);
        tvCookRating = (TextView) findViewById(R.id.tv_cook_rating);
        tvReviewContent = (TextView) findViewById(R.id.tv_meal_review_content);
        tvReviewMealName = (TextView) findViewById(R.id.tv_meal_review_meal_name);
        tvReviewDate = (TextView) findViewById(R.id.tv_meal_review_date);
        tvReviewerName = (TextView) findViewById(R.id.tv_meal_reviewer_name);
        ivReviewerImage = (ImageView) findViewById(R.id.iv_meal_reviewer_image);
        reviewRatingHolder = (LinearLayout) findViewById(R.id.meal_review_rating_holder);
        vpCircleIndicator = (CircleIndicator) findViewById(R.id.vp_circle_indicator);
        tvRequestToBookButton = (TextView) findViewById(R.id.tv_meal_request_to_book_button);
        tvBookingEnds = (TextView) findViewById(R.id.tv_meal_booking_ends);
        setupBookingEndsTextView();
        setupToggleMapButton();
    }

    /**
     * Does nothing until singleMeal is known. It then shows the booking end time, formatted by
     * DateTimeHelper, when the meal has an available-until value, and hides the row otherwise.
     */
    private void setupBookingEndsTextView() {
        if (singleMeal != null) {
            if (singleMeal.getDateTimeAvailableUntil() != null) {
                tvBookingEnds.setVisibility(View.VISIBLE);
                tvBookingEnds.setText(getString(R.string.booking_ends_2) + " " + DateTimeHelper.getTimeFormatted(singleMeal.getDateTimeAvailableUntil()));
            } else {
                tvBookingEnds.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the map at most once, on the first switch to map view, because googleMapLayout is
     * null only until then. The ready callback hands MapManager the meal's latitude and longitude
     * and the isBooked-or-isCook flag.
     */
    private void setupGoogleMap() {
        if (googleMapLayout == null) {
            // Setup map
            googleMapLayout = (GoogleMapLayout) findViewById(R.id.google_map_layout);
            GoogleMapOptions googleMapOptions = new GoogleMapOptions();
            googleMapOptions.liteMode(false);

            GoogleMapManager.getDefault(this).init(getSupportFragmentManager(), googleMapLayout, googleMapOptions)
                    .setOnMapReadyCallback(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            MapManager mapManager = new MapManager(activity);
                            mapManager.setUserLocation(latitude, longitude);
                            mapManager.setupGoogleMap(googleMap, isBooked || isCook);
                        }
                    });
        }
    }

    /**
     * The toggle view may be absent from the layout, so it is wired only when found. Pager
     * visibility holds the state: a visible pager switches to the map (created lazily) and marks
     * the button selected; otherwise the pager and its indicator come back.
     */
    private void setupToggleMapButton() {
        final View mapButton = findViewById(R.id.toggle_map_button);
        if (mapButton != null) {
            mapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewPager.getVisibility() == View.VISIBLE) {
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

    @Override
    public void onClick(View v) {
        // Both cancel views start the same flow, which first reads the meal again so endMeal knows
        // whether the meal is ending or being cancelled.
        switch (v.getId()) {
            case R.id.btn_meal_cancel_holder:
            case R.id.btn_meal_cancel:
                fetchSingleMealForEnd();
                break;
            case R.id.btn_meal_follow:
                followCook();
                break;
            case R.id.btn_meal_unfollow:
                unfollowCook();
                break;
            case R.id.btn_meal_mutual_friends:
                fetchMutualFriends(true);
                break;
            case R.id.btn_meal_mutual_interests:
                fetchMutualInterests(true);
                break;
            case R.id.btn_meal_cook_about_read_more:
                showMoreAboutCook();
                break;
            case R.id.btn_meal_read_all_reviews:
                fetchCookReviews(true);
                break;
            case R.id.btn_meal_request_to_book:
                hideSoftKeyboard();
                // tvPrice becomes visible only after the server price request finishes, so a tap
                // before then shows a wait message. After that, the booking screen receives the
                // refreshed mealPrice.
                if (tvPrice.getVisibility() != View.VISIBLE) {
                    showSmallPopup(getString(R.string.please_wait_price));

                } else {

                    NavigationManager.startActivity(activity,
                            new Intent(this, BookingRequest.class).
                                    putExtra("mealName", mealName)
                                    .putExtra("mealStartDateTime", dateTimeStart)
                                    .putExtra("mealPrice", mealPrice)
                                    .putExtra("mealType", mealType)
                                    .putExtra("mealPortions", numOfServingsAvailable)
                                    .putExtra(MEAL_ID, mealId));
                }
                break;
        }
    }

    /**
     * openScreen controls both the progress spinner and the error dialog; each call in this file
     * passes true. On success the list is stored in cookReviews and, if non-null, passed
     * serialized to CookReviews with the cook id. The callbacks do nothing once the activity is no
     * longer in the foreground.
     */
    private void fetchCookReviews(final boolean openScreen) {
        if (openScreen) {
            ProgressManager.getDefault().show(activity);
        }
        APIManagerV2.getAPIService(activity).getCookReviews(
                Prefs.read(activity, USER_ACCESS_TOKEN),
                Prefs.read(activity, USER_ID), cookId,

                new retrofit.Callback<List<CookReviewsListItem>>() {
                    @Override
                    public void success(List<CookReviewsListItem> cookReviewsListItems, Response response) {
                        if (isInForeground()) {
                            ProgressManager.getDefault().close(activity);
                            cookReviews = cookReviewsListItems;
                            if (cookReviews != null && openScreen) {
                                NavigationManager.startActivity(activity,
                                        new Intent(activity, CookReviews.class)
                                                .putExtra("cookId", cookId)
                                                .putExtra(KEY_OBJECT,
                                                        Helper.serializeObject(cookReviews)));
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (isInForeground()) {
                            ProgressManager.getDefault().close(activity);
                            if (openScreen) {
                                APIManagerV2.handleFailure(activity, error);
                            }
                        }
                    }
                });

    }

    /**
     * Follows the same pattern as fetchCookReviews. The result is stored in mutualFriends and
     * opens FollowFriendsV2 with the mutualFriends flag set.
     */
    private void fetchMutualFriends(final boolean openScreen) {
        if (openScreen) {
            ProgressManager.getDefault().show(activity);
        }
        APIManagerV2.getAPIService(activity).getMutualFriends(
                Prefs.read(activity, USER_ACCESS_TOKEN),
                Prefs.read(activity, USER_ID), cookId,
                new retrofit.Callback<List<UserResponse>>() {

                    @Override
                    public void success(List<UserResponse> userResponses, Response response) {
                        if (isInForeground()) {
                            ProgressManager.getDefault().close(activity);
                            mutualFriends = userResponses;
                            if (mutualFriends != null && openScreen) {
                                NavigationManager.startActivity(activity,
                                        new Intent(activity, FollowFriendsV2.class)
                                                .putExtra("mutualFriends", true)
                                                .putExtra(KEY_OBJECT,
                                                        Helper.serializeObject(mutualFriends)));
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (isInForeground()) {
                            ProgressManager.getDefault().close(activity);
                            if (openScreen) {
                                APIManagerV2.handleFailure(activity, error);
                            }
                        }
                    }
                });
    }

    /**
     * Follows the same pattern, storing mutualInterests and opening FollowFriendsV2 with the
     * mutualInterests flag set.
     */
    private void fetchMutualInterests(final boolean openScreen) {
        if (openScreen) {
            ProgressManager.getDefault().show(activity);
        }
        APIManagerV2.getAPIService(activity).getMutualInterests(
                Prefs.read(activity, USER_ACCESS_TOKEN),
                Prefs.read(activity, USER_ID), cookId,
                new retrofit.Callback<List<MutualInterestsItemV2>>() {
                    @Override
                    public void success(List<MutualInterestsItemV2> mutualInterestsItemV2s, Response response) {
                        if (isInForeground()) {
                            ProgressManager.getDefault().close(activity);
                            mutualInterests = mutualInterestsItemV2s;
                            if (mutualInterests != null && openScreen) {
                                NavigationManager.startActivity(activity,
                                        new Intent(activity, FollowFriendsV2.class)
                                                .putExtra("mutualInterests", true)
                                                .putExtra(KEY_OBJECT,
                                                        Helper.serializeObject(mutualInterests)));
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (isInForeground()) {
                            ProgressManager.getDefault().close(activity);
                            if (openScreen) {
                                APIManagerV2.handleFailure(activity, error);
                            }
                        }
                    }
                });
    }

    /**
     * Reads the meal again through the APIManager service to learn secondsToEnd and the guest list
     * before endMeal builds its dialog; endMeal reads secondsToEnd, so this order matters. With a
     * null response or meal, no dialog appears and only the progress closes.
     */
    private void fetchSingleMealForEnd() {
        ProgressManager.getDefault().show(activity);

        APIManager.getAPIService(activity).
                singleMeal(Prefs.read(activity, USER_ACCESS_TOKEN),
                        Prefs.read(activity, USER_ID),
                        mealId, new retrofit.Callback<SingleMealResponse>() {
                            @Override
                            public void success(SingleMealResponse singleMealResponse, Response response) {
                                if (isInForeground()) {
                                    if (singleMealResponse != null && singleMealResponse.getSingleMeal() != null) {
                                        secondsToEnd = singleMealResponse.getSingleMeal().getMealStartInSeconds();
                                        // A null or empty guest list leaves any earlier guests
                                        // value in place.
                                        if (singleMealResponse.getSingleMeal().getGuests() != null && singleMealResponse.getSingleMeal().getGuests().size() > 0) {
                                            guests = singleMealResponse.getSingleMeal().getGuests();
                                        }
                                        endMeal();
                                    }

                                    ProgressManager.getDefault().close(activity);

                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                if (isInForeground()) {
                                    APIManager.handleFailure(activity, error);
                                    ProgressManager.getDefault().close(activity);
                                }
                            }
                        });
    }

    /**
     * A secondsToEnd of 0 uses the end wording; any other value, including -1, uses the cancel
     * wording. Yes dismisses the dialog, shows progress and sends mealEnd to callbackMealEnd.
     */
    private void endMeal() {
        final AppetitPopupDialog dialog = new AppetitPopupDialog(this);
        dialog.setPositiveButtonText(getString(R.string.yes));
        dialog.setNegativeButtonText(getString(R.string.no));
        dialog.setPositiveNegativeButtons(true);
        if (secondsToEnd == 0) {
            dialog.setDescription(getString(R.string.end_meal_description));
        } else {
            dialog.setDescription(getString(R.string.cancel_meal_description));
        }
        dialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                ProgressManager.getDefault().show(activity);

                APIManager.getAPIService(getApplicationContext()).
                        mealEnd(Prefs.read(activity, USER_ACCESS_TOKEN),
                                Prefs.read(activity, USER_ID),
                                mealId, callbackMealEnd);
            }
        });
        dialog.show();
    }

    /**
     * Server price replaces the one from extras. setupBookingEndsTextView is repeated here because
     * the view may have been reset since onCreate.
     */
    private retrofit.Callback<MealListItem> callbackSingleMeal = new retrofit.Callback<MealListItem>() {

        @Override
        public void success(MealListItem mealListItem, Response response) {
            if (isInForeground()) {

                findViewById(R.id.progress_bar).setVisibility(View.GONE);
                // Storing the server price in mealPrice means the booking intent carries it
                // instead of the extras value.
                mealPrice = mealListItem.getPrice();
                tvPrice.setText(String.format("%.2f", mealListItem.getPrice()));
                tvPrice.startAnimation(Animations.fadeInAnim);
                tvPrice.setVisibility(View.VISIBLE);
                setupBookingEndsTextView();
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                APIManager.handleFailure(activity, error);
                // On failure the extras price is shown anyway, which also unblocks the booking
                // button.
                tvPrice.setVisibility(View.VISIBLE);
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
            }
        }
    };

    /**
     * Closes the progress opened by the endMeal dialog. A key containing meal_canceled shows a
     * warning with the server message. Otherwise guests go to GuestRating, or, without guests, an
     * info dialog appears. Both dialogs are non-cancelable, so only OK continues to MainActivity.
     */
    private retrofit.Callback<KeyMessageResponse> callbackMealEnd = new retrofit.Callback<KeyMessageResponse>() {
        @Override
        public void success(final KeyMessageResponse keyMessageResponse, Response response) {
            if (isInForeground()) {

                ProgressManager.getDefault().close(activity);
                if (keyMessageResponse.getKey().contains("meal_canceled")) {
                    final AppetitPopupDialog dialog = new AppetitPopupDialog(Meal.this);
                    dialog.setTitle(getString(R.string.warning));
                    dialog.setDescription(keyMessageResponse.getMessage());
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            NavigationManager.startActivity(activity, MainActivity.newInstance(getApplicationContext()));

                        }
                    });
                    dialog.show();
                } else {

                    if (guests != null && guests.size() > 0) {
                        NavigationManager.startActivity(activity, new Intent(getApplicationContext(), GuestRating.class)
                                .putExtra(KEY_OBJECT, Helper.serializeObject(guests)));
                    } else {
                        final AppetitPopupDialog dialog = new AppetitPopupDialog(Meal.this);
                        dialog.setTitle(getString(R.string.info));
                        dialog.setDescription(keyMessageResponse.getMessage());
                        dialog.setCancelable(false);
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.getOkButton().setOnClickListener(new Button.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                NavigationManager.startActivity(activity, MainActivity.newInstance(Meal.this));

                            }
                        });
                        dialog.show();
                    }
                }
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {

                ProgressManager.getDefault().close(activity);
                APIManager.handleFailure(activity, error);
            }
        }
    };

    /**
     * Updates the screen before the server answers: the unfollow button is disabled against repeat
     * taps and the follow button shown at once. callbackUnfollow restores both on failure.
     */
    private void unfollowCook() {
        btnUnfollow.setEnabled(false);
        Helper.showFollowButton(btnFollow, btnUnfollow);
        APIManager.getAPIService(activity).
                unfollowCook(Prefs.read(activity, USER_ACCESS_TOKEN),
                        Prefs.read(activity, USER_ID),
                        cookId, callbackUnfollow);
    }


    /**
     * Updates the screen before the server answers: the follow button is disabled against repeat
     * taps and the unfollow button shown at once. callbackFollow restores both on failure.
     */
    private void followCook() {
        btnFollow.setEnabled(false);
        Helper.showUnfollowButton(btnFollow, btnUnfollow);
        APIManager.getAPIService(getApplicationContext()).
                followCook(Prefs.read(activity, USER_ACCESS_TOKEN),
                        Prefs.read(activity, USER_ID),
                        cookId, callbackFollow);
    }

    /**
     * Success changes no views, since they were switched already. For a preloaded meal, it sets
     * isFollowed to 1 on the first CACHE_MEALS entry whose id matches singleMeal and stores the
     * list back. That case needs singleMeal and the cached list to be non-null.
     */
    private retrofit.Callback<FollowedCookResponse> callbackFollow = new retrofit.Callback<FollowedCookResponse>() {

        @Override
        public void success(FollowedCookResponse followedCookResponse, Response response) {
            if (isInForeground()) {
                if (isPreloadedMeal) {
                    List<MealListItem> items = Prefs.readCache(activity, CACHE_MEALS, new TypeToken<List<MealListItem>>() {
                    });
                    for (int j = 0; j < items.size(); j++) {
                        if (items.get(j).getId().equals(singleMeal.getId())) {
                            items.get(j).getCook().setIsFollowed(1);
                            break;
                        }
                    }

                    Prefs.storeCache(activity, items, CACHE_MEALS);
                }
            }
        }

        // Reverts the early button switch and re-enables follow.
        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                APIManager.handleFailure(activity, error);
                btnFollow.setEnabled(true);
                Helper.showFollowButton(btnFollow, btnUnfollow);
            }
        }
    };

    /**
     * Mirror of callbackFollow: for a preloaded meal, the first matching cached entry gets
     * isFollowed 0 and the list is stored back.
     */
    private retrofit.Callback<KeyMessageResponse> callbackUnfollow = new retrofit.Callback<KeyMessageResponse>() {

        @Override
        public void success(KeyMessageResponse keyMessageResponse, Response response) {
            if (isInForeground()) {
                if (isPreloadedMeal) {
                    List<MealListItem> items = Prefs.readCache(activity, CACHE_MEALS, new TypeToken<List<MealListItem>>() {
                    });
                    for (int j = 0; j < items.size(); j++) {
                        if (items.get(j).getId().equals(singleMeal.getId())) {
                            items.get(j).getCook().setIsFollowed(0);
                            break;
                        }
                    }

                    Prefs.storeCache(activity, items, CACHE_MEALS);
                }
            }
        }

        // Reverts the early button switch and re-enables unfollow.
        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                APIManager.handleFailure(activity, error);
                btnUnfollow.setEnabled(true);
                Helper.showUnfollowButton(btnFollow, btnUnfollow);
            }
        }
    };


    /**
     * Toggles the cook text between 3 lines and up to 100 by animating maxLines, taking 1 s to
     * expand and 0.5 s to collapse. The drop shadow over the text shows only while collapsed, and
     * the button label flips between read more and read less. Both animators are created on every
     * call, but only one starts.
     */
    @TargetApi(16)
    public void showMoreAboutCook() {

        ObjectAnimator animationShowMore = ObjectAnimator.ofInt(tvCookAbout,
                "maxLines", 100);
        ObjectAnimator animationShowLess = ObjectAnimator.ofInt(tvCookAbout,
                "maxLines", 3);
        animationShowMore.setDuration(1000);
        animationShowLess.setDuration(500);

        if (isMoreInfoShown) {
            animationShowLess.start();
            isMoreInfoShown = false;
            dropShadowHolder.setBackgroundResource(R.drawable.drop_shadow_top);
            btnCookReadMore.setText(getString(R.string.read_more));

        } else {
            animationShowMore.start();
            isMoreInfoShown = true;
            dropShadowHolder
                    .setBackgroundColor(getResources().getColor(
                            android.R.color.transparent));
            btnCookReadMore.setText(getString(R.string.read_less));

        }

    }


    /**
     * Grows a view from 0 to its measured height. On the final frame, when interpolatedTime is 1,
     * the height becomes WRAP_CONTENT instead of the fixed pixel value, so later content changes
     * can still resize the view.
     */
    public static void expand(final View v) {
        v.measure(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The duration below is this height in pixels divided by screen density; for example, 300
        // px at density 2.0 gives 150 ms.
        final int targetHeight = v.getMeasuredHeight();

        // The height is set to 0 before the view becomes visible, so it starts collapsed when it
        // appears.
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                v.getLayoutParams().height = interpolatedTime == 1
                        ? RelativeLayout.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Expansion speed of 1dp/ms
        a.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    /**
     * The toolbar home button acts like Back; other items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Measures from the device location to the meal's coordinates with Location.distanceTo, in
     * metres. The Location built here only carries those coordinates.
     */
    @Override
    public void onLocationChange(Location location) {
        Location cookLocation = new Location("");
        cookLocation.setLatitude(latitude);
        cookLocation.setLongitude(longitude);

        float distance = location.distanceTo(cookLocation);
        setupDistance(distance);
    }

    /**
     * LocationManager.formatDistance turns the metre value into the display text.
     */
    private void setupDistance(float distance) {
        tvDistance.setText(LocationManager.formatDistance(distance));
    }
}
