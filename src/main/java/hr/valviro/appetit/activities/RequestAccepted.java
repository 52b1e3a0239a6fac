/*
 * Shows a popup that confirms an accepted booking. onCreate reads the booking, start time,
 * address, note, coordinates and meal id from the launching Intent's extras and fills the date,
 * address, note and title views. Taps go through onClick: directions hands the address text to
 * Google Maps navigation, chat opens the chat screen for the booking's meal and closes this popup,
 * and meal details fetches the meal from the API before opening the Meal screen with it. The
 * address note switches between three lines and an expanded view by animation, tracked by the
 * isMoreInfoShown flag.
 */
package hr.valviro.appetit.activities;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import hr.valviro.appetit.R;
import hr.valviro.appetit.api.APIManagerV2;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.helper.NavigationManager;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.helper.ProgressManager;
import hr.valviro.appetit.models.CookReviewsListItem;
import hr.valviro.appetit.models.DietListItem;
import hr.valviro.appetit.models.MealListItem;
import hr.valviro.appetit.models.MyBookingsListItem;
import hr.valviro.appetit.models.UserResponse;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * RequestAccepted activity displays Booking request confirmation popup for User.
 *
 * This View shows Date and Time when Cook and User are meeting up,
 * also address of meeting and notes about address.
 */

public class RequestAccepted extends BasePopupActivity implements View.OnClickListener {

    // Variables
    private MyBookingsListItem booking;
    /**
     * Taken from the deserialized booking in onCreate and passed to the chat screen; the details
     * screen uses the freshly fetched meal instead.
     */
    private MealListItem meal;

    // Other var
    private boolean isMoreInfoShown = false;
    /**
     * Raw start string from the extras, read by fixed positions: characters 0-9 are the date, 5-6
     * the month, 8-9 the day and 11-15 the HH:mm shown.
     */
    private String startDateTime;
    /**
     * When present it replaces the title, rendered as HTML, and relabels the bookings button.
     */
    private String message;
    /**
     * Filled from "userLongitude" in onCreate; Bundle.getDouble gives 0.0 when the key is absent.
     */
    private double longitude;
    /**
     * Filled from "userLatitude" in onCreate, 0.0 when the key is absent.
     */
    private double latitude;
    /**
     * Id sent to the single-meal request when the meal details button is tapped.
     */
    private String mealId;

    // Vars for diet
    private StringBuilder dietDescription;
    /**
     * Diet names joined with a bullet separator; stays null when the booking's meal has no diet
     * list.
     */
    private String dietTextDescription = null;
    /**
     * Description of the booking's meal, copied in onCreate.
     */
    private String description = null;

    // Views
    private LinearLayout btnChat;
    private LinearLayout btnDirections;
    private LinearLayout btnMealDetails;
    private Button btnMyBookings;
    /**
     * Hidden by the first pre-draw check when the address note is shorter than three lines;
     * otherwise each tap toggles the note.
     */
    private TextView btnReadMore;
    private TextView tvAddressNote;
    private TextView tvAddress;
    private TextView tvDate;
    private TextView tvTitle;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_accepted);

        // Must run before the extras are read, because the code below writes into tvDate,
        // tvAddress and the other views that this call looks up.
        initializeViews();                                              // Initialize Views

        Bundle extras = getIntent().getExtras();                        // Get Bundle extras
        // Without extras nothing is filled and the views keep their layout defaults.
        if(extras != null){

            // The booking arrives as a serialized string under KEY_OBJECT; the TypeToken tells the
            // helper which type to rebuild.
            booking = Helper.deserializeObject(extras.getString(KEY_OBJECT), new TypeToken<MyBookingsListItem>() {});                       // Deserialize Booking Item
            startDateTime = extras.getString("dateTimeStart");

            // Set Date or Time
            int day = Integer.parseInt(startDateTime.substring(8, 10));
            // Month and day come from fixed positions: "2026-05-09 18:30:00" gives month 5 for
            // Helper.getMonthName and day 9, the leading zero dropped by parseInt.
            String month = Helper.getMonthName(Integer.parseInt(startDateTime.substring(5, 7)));
            // The whole string is parsed with DATE_FORMAT only to learn the weekday for the label
            // below.
            SimpleDateFormat simpleDate = new SimpleDateFormat(DATE_FORMAT);
            Date mealDate = null;
            try {
                mealDate = simpleDate.parse(startDateTime);
            } catch (Throwable e) {
                // A parse failure only prints the trace and mealDate stays null.
                e.printStackTrace();
            }

            // "EEE" gives the short weekday name in the default locale, e.g. "Sat" for 9 May 2026
            // in English.
            SimpleDateFormat sdf = new SimpleDateFormat("EEE");
            String dow = sdf.format(mealDate);

            // Today and tomorrow are decided by the whole date (characters 0-9). A start of
            // "2026-05-09 18:30:00" shows "Today, 18:30h" on 9 May 2026 and "Tomorrow, 18:30h" on
            // 8 May; any other day, 9 June included, gets month name, day and weekday.
            if (DateTime.now().toString("yyyy-MM-dd").equals(startDateTime.substring(0, 10))) {
                tvDate.setText(getString(R.string.today) + ", " + startDateTime.substring(11, 16) + "h");

            } else if (DateTime.now().plusDays(1).toString("yyyy-MM-dd").equals(startDateTime.substring(0, 10))) {
                tvDate.setText(getString(R.string.tomorrow) + ", " + startDateTime.substring(11, 16) + "h");

            } else {
                // For "2026-06-09 18:30:00" in an English locale this reads the month label for 6,
                // then " 9 (Tue), 18:30h".
                tvDate.setText(month + " " + day + " (" + dow + ")" + ", " + startDateTime.substring(11, 16) + "h");
            }


            tvAddress.setText(extras.getString("address"));                                             // Set Cook preferred address
            tvAddressNote.setText(extras.getString("addressNote"));                                     // Set Cook note about address
            latitude = extras.getDouble("userLatitude");                                                // Get latitude
            longitude = extras.getDouble("userLongitude");                                              // Get longitude
            mealId = extras.getString(MEAL_ID);                                                        // Get mealId

            // The meal inside the booking feeds the diet list, the description and the chat
            // screen.
            meal = booking.getMeal();                                                         // Get single meal from booking
            dietDescription = new StringBuilder();

            // Get message
            message = extras.getString("message");
            // Without a message the layout's title and button text stay as they are.
            if(message != null){
                tvTitle.setText(Html.fromHtml(message));                                                // Set message
                // Only the label changes; the button still calls onBackPressed.
                btnMyBookings.setText(getString(R.string.close));
            }

            // Get diets list
            if(meal.getDiets() != null) {
                // Names get " • " between them and none after the last, so [Vegan, Raw] becomes
                // "Vegan • Raw"; an empty list yields "".
                List<DietListItem> diets = meal.getDiets();
                for (int i = 0; i < diets.size(); i++) {
                    dietDescription.append(diets.get(i).getName());
                    if (i < diets.size() - 1) {
                        dietDescription.append(" \u2022 ");
                    }
                }
                dietTextDescription = dietDescription.toString();
            }

            // Get Meal description.
            description = meal.getDescription();


            /*
             * Show/Hide Address read more
             */

            tvAddressNote.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {

                        @Override
                        public boolean onPreDraw() {
                            // Removing the listener first makes the check run once, on the first
                            // draw, when line count is known; left in place it would run before
                            // every frame.
                            tvAddressNote.getViewTreeObserver().removeOnPreDrawListener(this);

                            // A note of one or two lines fits inside the collapsed three-line
                            // size, so the toggle has nothing to reveal; three or more lines keep
                            // it visible.
                            if(tvAddressNote.getLineCount() < 3){
                                btnReadMore.setVisibility(View.GONE);
                            }
                            // Returning true lets the pending draw go ahead.
                            return true;
                        }
                    });
        }
    }



    /**
     * Initialize Views
     * Initialize all views for this activity and set OnClickListener
     */

    private void initializeViews(){

        // Each clickable view gets this activity as its listener, and onClick tells them apart by
        // view id.
        btnMyBookings = (Button) findViewById(R.id.btn_request_accepted_my_bookings);
        btnMyBookings.setOnClickListener(this);

        btnDirections =(LinearLayout) findViewById(R.id.btn_request_accepted_directions);
        btnDirections.setOnClickListener(this);

        btnChat = (LinearLayout) findViewById(R.id.btn_request_accepted_chat);
        btnChat.setOnClickListener(this);

        btnMealDetails= (LinearLayout) findViewById(R.id.btn_request_accepted_see_meal_details);
        btnMealDetails.setOnClickListener(this);

        btnReadMore = (TextView) findViewById(R.id.btn_request_accepted_read_more);
        btnReadMore.setOnClickListener(this);

        tvAddressNote = (TextView) findViewById(R.id.tv_request_accepted_address_note);
        tvAddress = (TextView) findViewById(R.id.tv_request_accepted_address);
        tvDate = (TextView) findViewById(R.id.tv_request_accepted_date);
        tvTitle = (TextView) findViewById(R.id.tv_request_accepted_title);
    }


    /*
     * OnClick Listener
     */

    @Override
    public void onClick(View view) {
        // Ids that match no case are ignored.
        switch (view.getId()){

            case R.id.btn_request_accepted_read_more:
                showMoreAddressNote();
                break;

            case R.id.btn_request_accepted_directions:

                // Open Google Maps navigation to address
                Intent mapIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("google.navigation:q=" + tvAddress.getText().toString()));                    // Google navigation
                // The navigation query is the address text currently shown in tvAddress, not the
                // stored coordinates.
                NavigationManager.startActivity(activity, mapIntent);

                break;

            case R.id.btn_request_accepted_chat:
                NavigationManager.startActivity(activity, Chat.newInstance(this, meal));
                // Finishing after starting chat keeps the popup from reappearing when the user
                // backs out of chat.
                finish();
                break;

            case R.id.btn_request_accepted_see_meal_details:
                // true makes the request show progress and open the Meal screen with the result.
                fetchSingleMeal(mealId, true);
                break;

            case R.id.btn_request_accepted_my_bookings:
                // Closes the popup whether the button reads close or my bookings.
                onBackPressed();
                break;
        }
    }


    /**
     * Fetch single meal
     * Method used for fetching single meal for User
     */

    private void fetchSingleMeal(String mealId, final boolean showScreen){

        /*
         * Open progress manager
         */

        if(showScreen){
            // With showScreen false no progress is shown, the success branch opens nothing, and
            // failures are not reported.
            ProgressManager.getDefault().show(activity);
        }

        // The request is authorized with the access token and user id stored in Prefs.
        APIManagerV2.getAPIService(activity).singleMeal(
                Prefs.read(activity, USER_ACCESS_TOKEN),                                            // Read access token
                Prefs.read(activity, USER_ID),                                                     // Read user id
                mealId,                                                                                   // Meal id
                new Callback<MealListItem>() {

                    @Override
                    public void success(MealListItem meal, Response response) {
                        // A response that arrives after the activity left the foreground is
                        // dropped entirely, including closing the progress dialog.
                        if (isInForeground()) {
                            // Called even when showScreen is false.
                            ProgressManager.getDefault().close(activity);


                            if (showScreen) {

                                // Start Intent transition to Meal view class
                                Intent mealIntent = new Intent(activity, Meal.class);
                                // Same bullet join as in onCreate, but built from the fetched meal
                                // rather than the booking's copy.
                                StringBuilder dietDescription = new StringBuilder();

                                // Get diets from meal
                                String dietTextDescription = null;

                                if (meal.getDiets() != null) {
                                    List<DietListItem> diets = meal.getDiets();
                                    for (int i = 0; i < diets.size(); i++) {
                                        dietDescription.append(diets.get(i).getName());
                                        if (i < diets.size() - 1) {
                                            dietDescription.append(" \u2022 ");
                                        }
                                    }

                                    dietTextDescription = dietDescription.toString();
                                }

                                // Get meal description
                                String description = null;

                                // Sent as-is, so a meal without a description passes null under
                                // "description".
                                description = meal.getDescription();

                                // Send some important things about Meal
                                mealIntent.putExtra(MEAL_ID, meal.getId())
                                        .putExtra("mealName", meal.getTitle())
                                        .putExtra("dateTimeStart", meal.getDateTimeStart())
                                        .putExtra("dateTimeEnd", meal.getDateTimeEnd())
                                        .putExtra("mealPrice", meal.getPrice())
                                        .putExtra("numOfServings", meal.getNumOfServings())
                                        .putExtra("numOfServingsAvailable", meal.getNumOfServingsAvailable())
                                        .putExtra("cookFirstName", meal.getCook().getFirstName())
                                        .putExtra("cookLastName", meal.getCook().getLastName())
                                        .putExtra("diets", dietTextDescription)
                                        .putExtra("description", description)
                                        .putExtra("mealType", meal.getType())
                                        .putExtra("rating", meal.getAverageMealRate())
                                        .putExtra("cookId", meal.getCook().getId())
                                        .putExtra("cookRating", meal.getCook().getAverageCookRate())
                                        .putExtra("mealActive", true)
                                        .putExtra("isFollowed", meal.getCook().getIsFollowed())
                                        .putExtra("cookAbout", meal.getCook().getCookDescription())
                                        .putExtra("distance", meal.getCook().getDistanceFormatted())
                                        .putExtra("latitude", meal.getCook().getLatitude())
                                        .putExtra("longitude", meal.getCook().getLongitude());


                                // If has reviews - send only latest review
                                if (meal.getCookReviews() != null &&
                                        meal.getCookReviews().size() > 0) {

                                    // Only this one review's fields are sent; reviewsCount carries
                                    // the cook's total number of reviews.
                                    CookReviewsListItem review = meal.getCookReviews().get(0);

                                    // Only the first profile photo is used. A null or empty list sends ""
                                    // so the key is always present when a review exists.
                                    if (review.getReviewer().getProfilePhotos() != null && !review.getReviewer().getProfilePhotos().isEmpty()) {
                                        mealIntent.putExtra("reviewerImage", review.getReviewer().getProfilePhotos().get(0).getOriginal());
                                    } else {
                                        mealIntent.putExtra("reviewerImage", "");                                                   // Empty if nothing
                                    }
                                    // The reviewer name is first and last name with one space,
                                    // e.g. "Ana Horvat".
                                    mealIntent.putExtra("reviewerDate", review.getCreatedAt())
                                            .putExtra("reviewerRate", review.getRate())
                                            .putExtra("reviewerContent", review.getFeedbackMessage())
                                            .putExtra("reviewsCount", meal.getCook().getNumberOfReviews())
                                            .putExtra("reviewerName", review.getReviewer().getFirstName() + " " +
                                                    review.getReviewer().getLastName());

                                    // Send meal name or empty if nothing
                                    if (review.getMeal() != null) {
                                        mealIntent.putExtra("reviewerMeal", review.getMeal().getTitle());
                                    } else {
                                        // An empty string keeps "reviewerMeal" present for a
                                        // review not tied to a meal.
                                        mealIntent.putExtra("reviewerMeal", "");
                                    }
                                }

                                /** Get all Meal photos here */
                                if (meal.getPhotos() != null && meal.getPhotos().size() > 0) {
                                    // Photos go out as numbered keys: three photos give
                                    // mealImgUrl0 to mealImgUrl2 and mealImgNumber 3. With no
                                    // photos neither the urls nor mealImgNumber is set.
                                    for (int i = 0; i < meal.getPhotos().size(); i++) {
                                        mealIntent.putExtra("mealImgUrl" + i, meal.getPhotos().get(i).getOriginal());       // Send photos url
                                    }
                                    mealIntent.putExtra("mealImgNumber", meal.getPhotos().size());
                                }

                                /** Get profile image from Meal owner(Cook) */
                                if(meal.getCook().getProfilePhotos() != null && !meal.getCook().getProfilePhotos().isEmpty()) {
                                    // Only the cook's first profile photo is sent; without one the
                                    // key is left out.
                                    mealIntent.putExtra("mealOwnerImg", meal.getCook().getProfilePhotos().get(0).getOriginal());
                                }


                                // Send mutual friends, if have
                                if (meal.getCook().getNumberOfMutualFriends() != -1) {
                                    // -1 is mapped to 0, so the Meal screen never receives -1 as a
                                    // mutual friends count.
                                    mealIntent.putExtra("mutualFriendsCount", meal.getCook().getNumberOfMutualFriends());
                                } else {
                                    mealIntent.putExtra("mutualFriendsCount", 0);
                                }


                                // Send mutual interests, if have
                                if (meal.getCook().getNumberOfMutualInterests() != -1) {
                                    // Same mapping as for friends: -1 becomes 0.
                                    mealIntent.putExtra("mutualInterestsCount", meal.getCook().getNumberOfMutualInterests());
                                } else {
                                    mealIntent.putExtra("mutualInterestsCount", 0);
                                }

                                // Mark if the logged-in User is the Meal owner
                                if (meal.getCook().getId().equals(Prefs.read(activity, USER_ID))) {
                                    // The cook id is compared with the stored user id; for other
                                    // users the key is simply not set.
                                    mealIntent.putExtra("isCook", true);
                                }

                                // Besides the individual extras, the whole meal is sent serialized
                                // under KEY_OBJECT.
                                mealIntent.putExtra(KEY_OBJECT, Helper.serializeObject(meal));                                       // Send serialized meal

                                // Start this Intent
                                NavigationManager.startActivity(activity, mealIntent);
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if(isInForeground()) {
                            // Progress is closed on failure too, so the spinner does not stay up
                            // after an error.
                            ProgressManager.getDefault().close(activity);
                            if(showScreen) {
                                // Errors are only reported for requests that were meant to open
                                // the Meal screen.
                                APIManagerV2.handleFailure(activity, error);
                            }
                        }
                    }
                }
        );
    }


    /**
     * Show more Address note
     * Set animations for increasing MaxLines on Show more
     * and decreasing MaxLines on Show less
     */

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void showMoreAddressNote(){

        // With one target value the animator reads the start value through getMaxLines, a Jelly
        // Bean API, and sets it through setMaxLines. A note longer than 100 lines stays clipped
        // even when expanded.
        ObjectAnimator animationShowMore = ObjectAnimator.ofInt(tvAddressNote, "maxLines", 100);
        // 3 matches the line threshold used in onPreDraw to hide the toggle.
        ObjectAnimator animationShowLess = ObjectAnimator.ofInt(tvAddressNote, "maxLines", 3);

        animationShowMore.setDuration(1000);
        animationShowLess.setDuration(500);

        // The flag flips on every tap, so taps alternate between expanding over one second and
        // collapsing over half a second.
        if (isMoreInfoShown) {
            animationShowLess.start();
            isMoreInfoShown = false;
            btnReadMore.setText(getString(R.string.read_more));
        } else {
            animationShowMore.start();
            isMoreInfoShown = true;
            btnReadMore.setText(getString(R.string.read_less));
        }
    }
}
