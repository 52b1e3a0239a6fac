/*
 * Shows a requesting guest's profile, and for a cook it offers accept and reject actions with a
 * countdown of the time left to respond. onCreate binds the views, then setupExtras fills fields
 * and labels from the intent, deserializes the request and, for non-guests, fetches the request
 * from the server to learn the response window. The remaining setup steps read what setupExtras
 * stored: fbUid, extras and request. The countdown turns the server's seconds into a deadline, and
 * a background thread posts tick to the UI thread once a second until onDestroy interrupts it.
 * Accept and reject each go through a confirmation dialog and an API call, and both calls share
 * one callback that reports the result and leaves the screen.
 */
package hr.valviro.appetit.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import hr.valviro.appetit.R;
import hr.valviro.appetit.adapters.ImageSliderPagerAdapterGuest;
import hr.valviro.appetit.api.APIManager;
import hr.valviro.appetit.api.APIManagerV2;
import hr.valviro.appetit.helper.Animations;
import hr.valviro.appetit.helper.ContentManager;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.helper.NavigationManager;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.helper.ProgressManager;
import hr.valviro.appetit.models.KeyMessageResponse;
import hr.valviro.appetit.models.MutualInterestsItemV2;
import hr.valviro.appetit.models.RequestsItemV2;
import hr.valviro.appetit.models.UserResponseV2;
import hr.valviro.appetit.other.AppetitPopupDialog;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

import org.joda.time.DateTime;
import org.joda.time.Period;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GuestInfoV2 extends BaseActivity implements View.OnClickListener {

    /**
     * Slots per grid row for both mutual friends and mutual interests; the setup methods also fix
     * each grid at 5 columns, which matches this value.
     */
    private final int FRIENDS_COUNT = 5;
    /**
     * Read from the intent. When true, the time label and the bottom buttons are hidden and no
     * server fetch is made, so no countdown starts.
     */
    private boolean isGuest = false;
    private ViewPager viewPager;
    private CircleIndicator vpCircleIndicator;
    private TextView tvName, tvPortions, tvThumbsUp, tvThumbsDown, tvTime, tvMutualFriendsCount, tvMutualInterestsCount;
    private GridLayout glMutualFriends, glMutualInterests;
    /**
     * Size of the mutual friends list, or 0 when the list is null; it decides how many cells are
     * built and whether a "see more" cell appears.
     */
    int numOfFriends;
    int numOfInterests;
    private Button btnAccept, btnReject;
    /**
     * Portion count from the extras (0 when absent); it is shown in the label and sent along with
     * an accept.
     */
    private int portions;
    /**
     * Order identifier sent with both the accept call and the decline call.
     */
    private String orderId;
    private List<String> profileImages;
    private Bundle extras;
    private String fbUid;
    private RequestsItemV2 request;
    private LinearLayout mutualHolder;
    /**
     * Taken from the USER_ID extra and passed as the third argument of getSingleRequest, after the
     * signed-in user's own id from Prefs.
     */
    private String userId;
    private int cookCanRespondInSeconds;
    /**
     * Absolute deadline for the cook's response, which tick measures against; it is set only in
     * the success callback of the fetch.
     */
    private DateTime secondDate;
    /** The countdown's thread; it holds this screen, so it ends when the screen is destroyed. */
    private Thread ticker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_guest_info);

        // The views must be bound first, because every setup call after this writes into them.
        initializeViews();

        // setupExtras must come first: setupMutualHolder reads fbUid, setupProfileImage reads
        // extras and both grid methods read request, all set there.
        setupExtras();
        setupMutualHolder();
        setupProfileImage();

        if (isGuest) {
            tvTime.setVisibility(View.INVISIBLE);
            findViewById(R.id.guest_info_bottom_buttons_holder).setVisibility(View.GONE);
        }

        setupMutualFriendsList();
        setupMutualInterestsList();

    }

    /**
     * Builds up to FRIENDS_COUNT cells in row 0, one per friend and in list order. Each cell is a
     * vertical LinearLayout holding a RelativeLayout, with a round photo under a mask image, and a
     * name line below it.
     */
    private void setupMutualFriendsList() {

        glMutualFriends.setRowCount(1);
        glMutualFriends.setColumnCount(5);
        List<UserResponseV2> friends = request.getUser().getMutualFacebookFriends();

        if (friends != null) {
            numOfFriends = friends.size();
        } else {
            numOfFriends = 0;
        }

        // The count label is filled first and then cleared when there are no friends, so the label
        // is left empty instead of reading "0 ...".
        tvMutualFriendsCount.setText(numOfFriends + " " + getString(R.string.mutual_friends));
        if (numOfFriends == 0) {
            tvMutualFriendsCount.setText(null);
        }

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;

        // Cell size comes from the screen width minus 100 dp, split five ways. For example, with a
        // 1080 px screen and dpToPx(this, 100) returning 300, 780 / 5.0 gives 156 px cells, and
        // the photo is 156 minus dpToPx(this, 2) on each side.
        width -= Helper.dpToPx(this, 100);
        for (int i = 0; i < FRIENDS_COUNT; i++) {
            // With fewer friends than slots, the remaining columns stay empty. A null list gives a
            // count of 0, so the list is never read.
            if (i < numOfFriends) {
                ImageView imageMask = new ImageView(this);
                GridLayout.LayoutParams paramsMask = new GridLayout.LayoutParams();
                paramsMask.width = (int) (width / 5.0);
                paramsMask.height = (int) (width / 5.0);
                paramsMask.rightMargin = Helper.dpToPx(this, 5);
                paramsMask.leftMargin = Helper.dpToPx(this, 4);
                imageMask.setBackgroundResource(R.drawable.image_mask_friends);
                imageMask.setLayoutParams(paramsMask);

                RoundedImageView image = new RoundedImageView(this);

                // A missing friend entry or a missing photo gets the avatar placeholder.
                if (friends.get(i) != null && friends.get(i).getPhoto() != null) {
                    ContentManager.loadImage(this, friends.get(i).getPhoto(), image);
                } else {
                    Picasso.with(activity).load(R.drawable.avatar_placeholder).into(image);
                }

                GridLayout.LayoutParams params = new GridLayout.LayoutParams();

                params.width = (int) (width / 5.0) - Helper.dpToPx(this, 2);
                params.height = (int) (width / 5.0) - Helper.dpToPx(this, 2);
                image.setOval(true);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                params.rightMargin = Helper.dpToPx(this, 5);
                params.leftMargin = Helper.dpToPx(this, 5);

                TextView text = new TextView(this);
                text.setGravity(Gravity.CENTER);
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                text.setLayoutParams(new LinearLayout.LayoutParams(GridLayout.LayoutParams.MATCH_PARENT, GridLayout.LayoutParams.WRAP_CONTENT));

                // A full name is preferred. First plus last name is used only when both are
                // present; otherwise the text stays empty.
                if(friends.get(i).getName() != null){
                    text.setText(friends.get(i).getName());
                } else if(friends.get(i).getFirstName()!= null && friends.get(i).getLastName() != null){
                    text.setText(friends.get(i).getFirstName() + " " + friends.get(i).getLastName());
                }

                image.setLayoutParams(params);



                // A RelativeLayout draws later children on top, so the mask is layered over the
                // photo.
                final RelativeLayout rel = new RelativeLayout(this);
                rel.setLayoutParams(new LinearLayout.LayoutParams(GridLayout.LayoutParams.WRAP_CONTENT, GridLayout.LayoutParams.WRAP_CONTENT));
                rel.addView(image);
                rel.addView(imageMask);

                GridLayout.LayoutParams paramsLin = new GridLayout.LayoutParams();
                paramsLin.width = (int) (width / 5.0);
                paramsLin.rightMargin = Helper.dpToPx(this, 5);
                paramsLin.leftMargin = Helper.dpToPx(this, 5);
                // Each cell is placed explicitly at column i of the single row.
                paramsLin.columnSpec = GridLayout.spec(i);
                paramsLin.rowSpec = GridLayout.spec(0);

                final LinearLayout lin = new LinearLayout(this);
                // The photo sits above the name.
                lin.setOrientation(LinearLayout.VERTICAL);
                lin.setLayoutParams(paramsLin);
                lin.addView(rel);
                lin.addView(text);

                // The last slot becomes "see more" only when there are more friends than slots.
                // With 7 friends, slots 0 to 3 show friends and slot 4 opens the full list. With
                // exactly 5 friends, all five are shown.
                if (i == FRIENDS_COUNT - 1 && numOfFriends > FRIENDS_COUNT) {
                    imageMask.setVisibility(View.GONE);
                    image.setImageResource(R.drawable.facebook_see_more);
                    ContentManager.loadImage(this, R.drawable.facebook_see_more, image);
                    text.setText(getString(R.string.see_more_2));
                    lin.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The whole friends list, not just the shown part, is serialized into
                            // the intent. The mutualFriendsRequests flag tells FollowFriendsV2
                            // which kind of list it gets.
                            NavigationManager.startActivity(activity, new Intent(getApplicationContext(), FollowFriendsV2.class)
                                    .putExtra(KEY_OBJECT, Helper.serializeObject(friends))
                                    .putExtra("mutualFriendsRequests", true));

                        }
                    });

                    // last slot with more friends than slots: show a "see more" item instead of the friend


                    glMutualFriends.addView(lin);
                } else {
                    // The mask is hidden in this branch as in the one above, so every cell shows
                    // only the round photo.
                    imageMask.setVisibility(View.GONE);
                    glMutualFriends.addView(lin);
                }

            }
        }

    }


    /**
     * Same cell layout and five-slot rule as the friends grid. Interests differ in the placeholder
     * drawable, in taking the label only from getName, and in passing the interests list with the
     * mutualInterestsRequests flag to the "see more" screen.
     */
    private void setupMutualInterestsList() {

        glMutualInterests.setRowCount(1);
        glMutualInterests.setColumnCount(5);

        List<MutualInterestsItemV2> mutualInterests = request.getUser().getMutualInterests();

        if (mutualInterests != null) {
            // A null list counts as 0, so the loop below builds no cells and the list is never
            // read.
            numOfInterests = mutualInterests.size();
        } else {
            numOfInterests = 0;
        }

        tvMutualInterestsCount.setText(numOfInterests + " " + getString(R.string.mutual_interests));
        if (numOfInterests == 0) {
            tvMutualInterestsCount.setText(null);
        }

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;

        width -= Helper.dpToPx(this, 100);
        for (int i = 0; i < FRIENDS_COUNT; i++) {
            if (i < numOfInterests) {
                ImageView imageMask = new ImageView(this);
                GridLayout.LayoutParams paramsMask = new GridLayout.LayoutParams();
                paramsMask.width = (int) (width / 5.0);
                paramsMask.height = (int) (width / 5.0);
                paramsMask.rightMargin = Helper.dpToPx(this, 5);
                paramsMask.leftMargin = Helper.dpToPx(this, 4);
                imageMask.setBackgroundResource(R.drawable.image_mask_friends);
                imageMask.setLayoutParams(paramsMask);

                RoundedImageView image = new RoundedImageView(this);

                if (mutualInterests != null && mutualInterests.get(i) != null && mutualInterests.get(i).getPhoto() != null) {
                    ContentManager.loadImage(this, mutualInterests.get(i).getPhoto(), image);
                } else {
                    Picasso.with(activity).load(R.drawable.placeholder).into(image);
                }

                GridLayout.LayoutParams params = new GridLayout.LayoutParams();

                params.width = (int) (width / 5.0) - Helper.dpToPx(this, 2);
                params.height = (int) (width / 5.0) - Helper.dpToPx(this, 2);
                image.setOval(true);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                params.rightMargin = Helper.dpToPx(this, 5);
                params.leftMargin = Helper.dpToPx(this, 5);

                TextView text = new TextView(this);
                text.setGravity(Gravity.CENTER);
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                text.setLayoutParams(new LinearLayout.LayoutParams(GridLayout.LayoutParams.MATCH_PARENT, GridLayout.LayoutParams.WRAP_CONTENT));
                text.setText(mutualInterests.get(i).getName());

                image.setLayoutParams(params);

                RelativeLayout rel = new RelativeLayout(this);
                rel.setLayoutParams(new LinearLayout.LayoutParams(GridLayout.LayoutParams.WRAP_CONTENT, GridLayout.LayoutParams.WRAP_CONTENT));
                rel.addView(image);
                rel.addView(imageMask);

                GridLayout.LayoutParams paramsLin = new GridLayout.LayoutParams();
                paramsLin.width = (int) (width / 5.0);
                paramsLin.rightMargin = Helper.dpToPx(this, 5);
                paramsLin.leftMargin = Helper.dpToPx(this, 5);
                paramsLin.columnSpec = GridLayout.spec(i);
                paramsLin.rowSpec = GridLayout.spec(0);

                final LinearLayout lin = new LinearLayout(this);
                lin.setOrientation(LinearLayout.VERTICAL);
                lin.setLayoutParams(paramsLin);
                lin.addView(rel);
                lin.addView(text);

                // For example, 6 interests give 4 interest cells plus a "see more" cell in column
                // 4.
                if (i == FRIENDS_COUNT - 1 && numOfInterests > FRIENDS_COUNT) {
                    imageMask.setVisibility(View.GONE);
                    image.setImageResource(R.drawable.facebook_see_more);
                    ContentManager.loadImage(this, R.drawable.facebook_see_more, image);
                    text.setText(getString(R.string.see_more_2));
                    lin.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            NavigationManager.startActivity(activity, new Intent(getApplicationContext(), FollowFriendsV2.class)
                                    .putExtra(KEY_OBJECT, Helper.serializeObject(mutualInterests))
                                    .putExtra("mutualInterestsRequests", true));

                        }
                    });
                    glMutualInterests.addView(lin);
                } else {
                    imageMask.setVisibility(View.GONE);
                    glMutualInterests.addView(lin);
                }

            }
        }


    }


    /**
     * Copies intent extras into fields and labels. When there are no extras, every field keeps its
     * default and request stays null.
     */
    private void setupExtras() {


        extras = getIntent().getExtras();

        if (extras != null) {
            isGuest = extras.getBoolean("isGuest", false);
            portions = extras.getInt("portions");
            tvName.setText(extras.getString("name"));
            tvPortions.setText(portions + " " + getString(R.string.portions));
            tvThumbsUp.setText(extras.getString("thumbsUp"));
            tvThumbsDown.setText(extras.getString("thumbsDown"));
            // fbUid defaults to null, which setupMutualHolder treats as having no Facebook link.
            fbUid = extras.getString("fbUid", null);
            orderId = extras.getString(ORDER_ID);
            userId = extras.getString(USER_ID);
            // The anonymous TypeToken subclass keeps the generic type so Gson can rebuild a
            // RequestsItemV2 from the JSON string.
            request = Helper.deserializeObject(extras.getString(KEY_OBJECT), new TypeToken<RequestsItemV2>() {
            });

            // Only the cook's view fetches the request. The response is used just for its response
            // window, and the grids keep using the request deserialized from the extras.
            if (!isGuest) {
                APIManagerV2.getAPIService(activity).getSingleRequest(
                        Prefs.read(activity, USER_ACCESS_TOKEN),
                        Prefs.read(activity, USER_ID),
                        userId,
                        new Callback<RequestsItemV2>() {
                            @Override
                            public void success(RequestsItemV2 requestsResponse, Response response) {

                                // Skips UI work if the activity is no longer in the foreground
                                // when the response arrives, or if the request is gone (null).
                                if (isInForeground() && requestsResponse != null) {

                                    // The deadline counts from when the response arrives. For
                                    // example, 300 seconds gives a deadline five minutes after
                                    // arrival, and the label counts down from 05:00.
                                    cookCanRespondInSeconds = requestsResponse.getCookCanRespondInSeconds();
                                    secondDate = DateTime.now().plusSeconds(cookCanRespondInSeconds);
                                    startTicking();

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
        }
    }

    /**
     * Without a Facebook uid, the whole mutual friends and interests section is hidden. The grids
     * are still filled, but they are not shown.
     */
    private void setupMutualHolder() {
        if (fbUid == null) {
            mutualHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Posts tick() to the UI thread every 1000 ms, because views can't be touched from this
     * thread. The loop ends when the thread is interrupted, which onDestroy does.
     */
    private void startTicking() {
        // An interrupt during sleep throws InterruptedException and exits the loop. An interrupt
        // between sleeps is caught by the isInterrupted check, so either way the loop stops.
        ticker = new Thread() {

            @Override
            public void run() {
                try {
                    while (!isInterrupted()) {
                        Thread.sleep(1000);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tick();
                            }
                        });
                    }
                } catch (InterruptedException e) {
                }
            }
        };

        ticker.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // ticker is null for guests and whenever the fetch failed or came back null, because it is
        // only created after a successful fetch.
        if (ticker != null) {
            ticker.interrupt();
        }
    }

    /**
     * Builds the slider's URL list from the guestImgNumber extra and the keys guestImgUrl0 up to
     * guestImgUrl(n-1). For example, 3 reads guestImgUrl0, guestImgUrl1 and guestImgUrl2. When the
     * count is 0, profileImages stays null and the adapter is given null.
     */
    private void setupProfileImage() {

        if (extras.getInt("guestImgNumber", 0) != 0) {
            profileImages = new ArrayList<>();
            for (int i = 0; i < extras.getInt("guestImgNumber"); i++) {
                profileImages.add(extras.getString("guestImgUrl" + i));
            }
        }

        PagerAdapter adapter = new ImageSliderPagerAdapterGuest(this, profileImages);
        viewPager.setAdapter(adapter);
        // The indicator is attached after the adapter is set, so it can take its page count from
        // the pager.
        vpCircleIndicator.setViewPager(viewPager);
    }

    /**
     * Runs on the UI thread once per second. It formats the time left until secondDate as mm:ss,
     * using only the period's minutes and seconds fields. For example, a deadline 90 s away gives
     * 1 minute and 30 seconds, shown as "01:30".
     */
    public void tick() {
        Period difference = new Period(DateTime.now(), secondDate);

        int minutes = difference.getMinutes();
        int seconds = difference.getSeconds();
        // After the deadline the period turns negative. For example, 5 s late gives seconds of -5,
        // which is clamped to 0, so the label stops at 00:00.
        if (minutes < 0) {
            minutes = 0;
        }
        if (seconds < 0) {
            seconds = 0;
        }
        if (minutes <= 0 && seconds <= 0) {
            tvTime.setText("00:00");
        } else {
            tvTime.setText(String.format("%02d:%02d", minutes, seconds));
        }

        // Only the first tick after the label is invisible fades it in; later ticks just replace
        // the text.
        if (tvTime.getVisibility() == View.INVISIBLE) {
            tvTime.startAnimation(Animations.fadeInAnim);
            tvTime.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds the layout views and registers this activity as the click handler for both buttons, so
     * onClick tells them apart by view id. It also sets up the navigation drawer on the toolbar.
     */
    public void initializeViews() {

        tvMutualFriendsCount = (TextView) findViewById(R.id.tv_guest_info_number_mutual_friends);
        tvMutualInterestsCount = (TextView) findViewById(R.id.tv_guest_info_number_mutual_interests);
        glMutualFriends = (GridLayout) findViewById(R.id.gl_mutual_friends);
        glMutualInterests = (GridLayout) findViewById(R.id.gl_mutual_interests);
        mutualHolder = (LinearLayout) findViewById(R.id.mutual_holder);

        tvName = (TextView) findViewById(R.id.tv_guest_info_name);
        tvPortions = (TextView) findViewById(R.id.tv_guest_info_portions);
        tvThumbsUp = (TextView) findViewById(R.id.tv_guest_info_thumbs_up);
        tvThumbsDown = (TextView) findViewById(R.id.tv_guest_info_thumbs_down);
        tvTime = (TextView) findViewById(R.id.tv_guest_info_time);

        btnAccept = (Button) findViewById(R.id.btn_guest_info_accept);
        btnAccept.setOnClickListener(this);

        btnReject = (Button) findViewById(R.id.btn_guest_info_reject);
        btnReject.setOnClickListener(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        viewPager = (ViewPager) findViewById(R.id.vp_image_slider);

        vpCircleIndicator = (CircleIndicator) findViewById(R.id.vp_circle_indicator);

        Helper helper = new Helper();
        helper.setDrawer(this, getApplicationContext(), toolbar, false);



    }

    @Override
    public void onClick(View v) {
        // The title and the yes/no buttons are shared by both actions. Only the description and
        // the positive action depend on which button was pressed.
        final AppetitPopupDialog dialog = new AppetitPopupDialog(this);
        dialog.setTitle(getString(R.string.request));
        dialog.setPositiveNegativeButtons(true);
        dialog.setPositiveButtonText(getString(R.string.yes));
        dialog.setNegativeButtonText(getString(R.string.no));

        switch (v.getId()) {
            case R.id.btn_guest_info_reject:

                dialog.setDescription(getString(R.string.are_you_sure_decline_request));

                dialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The request is sent before the dialog closes. Its result arrives later
                        // through the shared callback.
                        rejectOrder();
                        dialog.dismiss();
                    }
                });
                dialog.show();

                break;
            case R.id.btn_guest_info_accept:
                dialog.setDescription(getString(R.string.are_you_sure_accept_request));

                dialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        acceptOrder();
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
            // Any other id shows no dialog; the one built above is simply dropped.
            default:
                break;
        }
    }

    /**
     * Shows the progress indicator and sends a decline with status COOK_DECLINED. The shared
     * callback closes the progress indicator when the screen is in the foreground.
     */
    private void rejectOrder() {
        ProgressManager.getDefault().show(activity);
        APIManager.getAPIService(getApplicationContext()).orderDecline(
                Prefs.read(activity, USER_ACCESS_TOKEN),
                Prefs.read(activity, USER_ID),
                orderId,
                COOK_DECLINED,
                callback);
    }

    /**
     * Like rejectOrder, but it sends COOK_APPROVED together with the portions read from the
     * extras.
     */
    private void acceptOrder() {
        ProgressManager.getDefault().show(activity);
        APIManager.getAPIService(getApplicationContext()).orderAccept(
                Prefs.read(activity, USER_ACCESS_TOKEN),
                Prefs.read(activity, USER_ID),
                orderId,
                COOK_APPROVED, portions,
                callback);
    }

    /**
     * Shared by accept and decline. On success it shows the server's message, and its OK button
     * closes the dialog and leaves the screen. On failure it hands the error to APIManager. Both
     * paths act only while the activity is in the foreground.
     */
    private Callback<KeyMessageResponse> callback = new Callback<KeyMessageResponse>() {
        @Override
        public void success(final KeyMessageResponse keyMessageResponse, Response response) {
            if(isInForeground()) {
                ProgressManager.getDefault().close(activity);
                final AppetitPopupDialog dialog = new AppetitPopupDialog(GuestInfoV2.this);
                dialog.setTitle(getString(R.string.info));
                dialog.setDescription(keyMessageResponse.getMessage());
                dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Going back after the user acknowledges the message returns them to the
                        // previous screen.
                        onBackPressed();
                    }
                });
                dialog.show();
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
}
