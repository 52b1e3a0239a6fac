/*
 * Rating screen where a user gives a cook a star score and optional text, either as a review of an
 * order or, when the staffRate extra is set, as the approval step of a cook request. onCreate
 * binds the views, reads the extras and saved preferences, then fills in the cook's name and photo
 * from a booking that is passed in serialized, fetched by order id, or absent. Star taps set the
 * score, and Done sends it through one of two Retrofit callbacks. Each callback touches the UI
 * only while the screen is in the foreground; otherwise it parks its result in answerOnResume, and
 * onResume replays it.
 */
package hr.valviro.appetit.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import hr.valviro.appetit.R;
import hr.valviro.appetit.api.APIManager;
import hr.valviro.appetit.helper.ContentManager;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.helper.NavigationManager;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.helper.ProgressManager;
import hr.valviro.appetit.models.CookRequestTakeoverResponse;
import hr.valviro.appetit.models.KeyMessageResponse;
import hr.valviro.appetit.models.MyBookingsListItem;
import hr.valviro.appetit.models.SingleBookingResponse;
import hr.valviro.appetit.other.AppetitPopupDialog;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RateAndReview extends BasePopupActivity implements View.OnClickListener {

    private String cookId;
    private String mealName;
    private String mealId;
    private String orderId;
    private String cookName;
    private String cookImgUrl;
    private TextView tvRatingName;
    private EditText etDescription;
    private ImageView ivImage;
    private Button btnDone;
    private LinearLayout btnReport;
    private LinearLayout ratingStarsHolder;
    private List<ImageView> ratingStars;
    /**
     * Position of the last tapped star, counted from 1. It stays 0 until a star is tapped, and it
     * is sent as the rating.
     */
    int ratingScoreSelected = 0;
    /**
     * True when the caller passed staffRate. Done then completes a cook request instead of
     * creating a review, the report button is removed, and orderId is not taken from the extras.
     */
    private boolean staffRate = false;
    private MyBookingsListItem singleBooking;
    private boolean bookingFound = false;
    /**
     * Set only when a tap matches one of the stars. Done checks this flag, not the score, to
     * decide whether a rating was given.
     */
    private boolean ratingChanged;
    /**
     * Once true, it stays true for the life of the screen, so the report button stays hidden after
     * later resumes.
     */
    private boolean isReportSent = false;
    /**
     * The answer to Done when it came while the screen was away. onResume shows it, so Done and
     * the progress don't stay waiting.
     */
    private Runnable answerOnResume;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // **********************
        // View related code.
        // **********************
        setContentView(R.layout.activity_rating);

        // Cleared before the views exist, so Done refuses to submit until a star is tapped.
        ratingChanged = false;

        // Views must be bound first: getAllExtras hides btnReport, and setupData writes into
        // tvRatingName and ivImage.
        initializeViews();

        getAllExtras();

        // Runs even when getAllExtras already ran it or started a fetch. With no booking and no
        // staffRate it changes nothing, so the user's own name set in initializeViews stays shown.
        setupData();

    }

    // Override on resume.
    @Override
    protected void onResume() {

        // Run super's on resume.
        super.onResume();

        // A "1" under REPORT_SENT marks a report as already sent; the flag is removed right after
        // reading, so it is acted on only once.
        if (Prefs.read(activity, REPORT_SENT).equals("1")) {

            isReportSent = true;

        }

        Prefs.remove(activity, REPORT_SENT);

        if (isReportSent) {

            btnReport.setVisibility(View.INVISIBLE);

        }

        // Replays a Done answer that arrived while the screen was not in the foreground, then
        // clears it so it is shown only once.
        if (answerOnResume != null) {

            answerOnResume.run();

            answerOnResume = null;

        }

    }

    private void getAllExtras() {

        // Extras carry the cook and meal data, the staff flag and, optionally, a serialized
        // booking under KEY_OBJECT.
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {

            cookId = bundle.getString("cookId");
            mealId = bundle.getString(MEAL_ID);
            mealName= bundle.getString("mealName");
            cookName = bundle.getString("cookName");
            cookImgUrl = bundle.getString("cookImgUrl");
            staffRate = bundle.getBoolean("staffRate", false);

            if (staffRate) {

                btnReport.setVisibility(View.GONE);

            } else {

                orderId = bundle.getString(ORDER_ID);

            }

            String singleBookingSerialized = bundle.getString(KEY_OBJECT);
            singleBooking = Helper.deserializeObject(singleBookingSerialized, new TypeToken<MyBookingsListItem>() {});

        }

        // For a normal review, an order id saved in Prefs overrides the one from the extras,
        // unless Prefs holds FAILED. The saved id is removed once read, so a later launch won't
        // reuse it.
        if (!staffRate && !Prefs.read(getApplicationContext(), ORDER_ID).equals(FAILED)) {

            orderId = Prefs.read(activity, ORDER_ID);

            Prefs.remove(activity, ORDER_ID);

            // Without a serialized booking, the booking is loaded by orderId; otherwise its cook
            // and meal fill the screen right away.
            if (singleBooking == null) {

                fetchSingleBooking();

            } else {

                setupData();

            }

        }

    }

    private void fetchSingleBooking() {

        // The progress is closed in both callbacks, but only if the screen is still in the
        // foreground.
        ProgressManager.getDefault().show(activity);

        APIManager.getAPIService(activity).userSingleBooking(Prefs.read(activity, USER_ACCESS_TOKEN), Prefs.read(activity, USER_ID), orderId, new Callback<SingleBookingResponse>() {
            @Override
            public void success(SingleBookingResponse singleBookingResponse, Response response) {

                if (isInForeground()) {

                    // A reply without a booking leaves the screen as it is and just closes the
                    // progress.
                    if (singleBookingResponse != null && singleBookingResponse.getBooking() != null) {

                        singleBooking = singleBookingResponse.getBooking();

                        bookingFound = true;

                        setupData();

                    }

                    ProgressManager.getDefault().close(activity);

                }

            }

            @Override
            public void failure(RetrofitError error) {

                if (isInForeground()) {

                    ProgressManager.getDefault().close(activity);

                    // The dialog can't be dismissed by back or an outside tap; its OK button
                    // leaves for the main screen, since the review can't go on without the
                    // booking.
                    final AppetitPopupDialog dialog = new AppetitPopupDialog(activity);
                    dialog.setDescription(Helper.getErrorLocalizedMessage(error, activity));
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(false);
                    dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            dialog.dismiss();

                            NavigationManager.startActivity(activity, new Intent(activity, MainActivity.class));

                        }
                    });

                    dialog.show();

                }

            }
        });

    }

    private void setupData() {

        if (singleBooking != null) {

            // The first profile photo's original URL replaces any cookImgUrl from the extras; with
            // no photos, the extra URL is used.
            if (singleBooking.getMeal().getCook().getProfilePhotos() != null && !singleBooking.getMeal().getCook().getProfilePhotos().isEmpty()) {

                cookImgUrl = singleBooking.getMeal().getCook().getProfilePhotos().get(0).getOriginal();

            }

            ContentManager.loadImage(getApplicationContext(), cookImgUrl, ivImage);
            tvRatingName.setText(singleBooking.getMeal().getCook().getFirstName() + " " + singleBooking.getMeal().getCook().getLastName());
            // Booking ids overwrite the ones from the extras, so Done and a report use the
            // booking's cook and meal.
            cookId = singleBooking.getMeal().getCook().getId();
            mealId = singleBooking.getMeal().getId();

        } else if (staffRate) {

            if (cookName != null) {

                tvRatingName.setText(cookName);

            }

            ContentManager.loadImage(RateAndReview.this, cookImgUrl, ivImage);

        }

    }

    private void changeRating(View view) {

        // Finds the tapped star's position. Tapping the third star gives score 3; a view that is
        // not in ratingStars leaves both the score and ratingChanged unchanged.
        for (int i = 0; i < ratingStars.size(); i++) {

            if (ratingStars.get(i).equals(view)) {

                ratingScoreSelected =  i + 1;

                ratingChanged = true;

                break;

            }

        }

        // Fills every star up to the score and empties the rest. With score 3, stars one to three
        // are full and any later ones are empty.
        for (int i = 0; i < ratingStars.size(); i++) {

            if ((i + 1) <= ratingScoreSelected) {

                ratingStars.get(i).setImageResource(R.drawable.food_rating_bar_full);

            } else {

                ratingStars.get(i).setImageResource(R.drawable.food_rating_bar_empty);

            }

        }

    }

    //On click on views.
    @Override
    public void onClick(View view) {

        // Only star views get this listener as ImageViews, so any ImageView here is a star; star
        // ids match neither case below.
        if (view instanceof ImageView) {

            changeRating(view);

        }

        switch (view.getId()) {

            case R.id.btn_rating_report_a_problem:

                hideSoftKeyboard();

                // A report names the booking's meal and cook, so it needs the booking (none when
                // it was neither passed nor fetched).
                if (singleBooking != null) {

                    startReportAProblem();

                }

                break;

            case R.id.btn_rating_done:

                hideSoftKeyboard();

                if (checkIfRated()) {

                    rateCook();

                }

                break;

        }

    }

    private void startReportAProblem() {

        NavigationManager.startActivity(activity, new Intent(this, ReportAProblem.class)
                        .putExtra("cookId", singleBooking.getMeal().getCook().getId())
                        .putExtra(MEAL_ID, singleBooking.getMeal().getId())
                        .putExtra("mealName", singleBooking.getMeal().getTitle())
                        .putExtra("cookName", singleBooking.getMeal().getCook().getFirstName() + " " + singleBooking.getMeal().getCook().getLastName())
                        .putExtra("cookImgUrl", cookImgUrl)
                        .putExtra(ORDER_ID, orderId)
        );

    }

    private void rateCook() {

        // Done stays disabled and reads "please wait" until one of the callbacks turns it back on,
        // which stops repeated submits.
        ProgressManager.getDefault().show(activity);

        btnDone.setText(getString(R.string.please_wait));

        btnDone.setEnabled(false);

        // Staff ratings complete the cook request with the approved status; other ratings create a
        // review tied to orderId. Both send the trimmed description.
        if (staffRate) {

            APIManager
                    .getAPIService(getApplicationContext())
                    .completeCookRequest(
                            Prefs.read(activity, USER_ACCESS_TOKEN),
                            Prefs.read(activity, USER_ID),
                            cookId,
                            COOK_REQUEST_APPROVED,
                            mealId,
                            ratingScoreSelected,
                            etDescription.getText().toString().trim(),
                            callbackCompleteCook

                            );

        } else {

            APIManager
                    .getAPIService(getApplicationContext())
                    .createCookReview(
                            Prefs.read(activity, USER_ACCESS_TOKEN),
                            Prefs.read(activity, USER_ID),
                            cookId,
                            mealId,
                            orderId,
                            ratingScoreSelected,
                            etDescription.getText().toString().trim(),
                            callback
                    );

        }


    }

    // Checks whether the user selected a rating,
    // shows a dialog if not.
    public boolean checkIfRated() {

        hideSoftKeyboard();

        // On false, a non-blocking dialog says a rating is mandatory and nothing is sent.
        if (ratingChanged) {

            return true;

        } else {

            final AppetitPopupDialog dialog = new AppetitPopupDialog(this);

            dialog.setDescription(getString(R.string.rating_mandatory));

            dialog.show();

            return false;

        }

    }

    //Method find view elements.
    public void initializeViews() {

        ratingStars = new ArrayList<>();
        ratingStarsHolder = (LinearLayout) findViewById(R.id.rating_stars_holder);

        btnDone = (Button) findViewById(R.id.btn_rating_done);
        btnDone.setOnClickListener(this);

        btnReport = (LinearLayout) findViewById(R.id.btn_rating_report_a_problem);
        btnReport.setOnClickListener(this);
        tvRatingName = (TextView) findViewById(R.id.tv_rating_name);
        ivImage = (ImageView) findViewById(R.id.iv_rating_profile_image);

        String firstName = Prefs.read(activity, USER_FIRST_NAME);
        String lastName = Prefs.read(activity, USER_LAST_NAME);

        // Shows the user's own name until setupData replaces it with the cook's name.
        tvRatingName.setText(firstName + " " + lastName);

        etDescription = (EditText) findViewById(R.id.et_rating_description);

        // Only ImageView children become stars, in child order, so their layout order decides what
        // score each star gives.
        for (int i = 0; i < ratingStarsHolder.getChildCount(); i++) {

            View view = ratingStarsHolder.getChildAt(i);

            if (view instanceof ImageView) {

                view.setOnClickListener(this);

                ratingStars.add((ImageView) view);

            }

        }

    }

    // Back navigation is disabled on this screen.
    @Override
    public void onBackPressed() {
    }

    //Callback methods.
    private Callback<KeyMessageResponse> callback = new Callback<KeyMessageResponse>() {
        @Override
        public void success(final KeyMessageResponse rateResponse, final Response response) {

            // In the foreground, the server message is shown in a dialog that can only be closed
            // by OK, which opens the main screen.
            if (isInForeground()) {

                ProgressManager.getDefault().close(activity);

                final AppetitPopupDialog dialog = new AppetitPopupDialog(RateAndReview.this);

                dialog.setTitle(getString(R.string.info));
                dialog.setDescription(rateResponse.getMessage());
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        NavigationManager.startActivity(activity, MainActivity.newInstance(getApplicationContext()));

                        dialog.dismiss();

                    }
                });
                dialog.show();

                btnDone.setEnabled(true);
                btnDone.setText(getString(R.string.done));

            } else {

                // Off screen, the same success call is stored and repeated from onResume. A later
                // answer would replace an earlier unshown one.
                answerOnResume = new Runnable() {
                    @Override
                    public void run() {
                        callback.success(rateResponse, response);
                    }
                };

            }

        }

        @Override
        public void failure(final RetrofitError error) {

            if (isInForeground()) {

                // Done is turned back on before any dialog, so the user can try again even when
                // the message below is skipped.
                ProgressManager.getDefault().close(activity);

                btnDone.setEnabled(true);

                btnDone.setText(getString(R.string.done));

                final AppetitPopupDialog dialog = new AppetitPopupDialog(activity);

                // Error dialog on-click listener
                dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        dialog.dismiss();

                        NavigationManager.startActivity(activity, MainActivity.newInstance(getApplicationContext()));

                    }
                });

                // Check response for message with "access token" in it.
                String errorMessage = Helper.getErrorLocalizedMessage(error, activity).toLowerCase();
                // An access-token message skips logging and the throttle below. A network error
                // still gets the no-internet text; other errors get the dialog without a
                // description set.
                if (!errorMessage.contains("access token")) {

                    Log.e("API_RESPONSE", "Failure: " + context.toString() + error.toString());

                    // Check if the failure is a network error.
                    if (error.getKind() == RetrofitError.Kind.NETWORK) {

                        // The throttle compares seconds of the day. If the stored time is 100, a
                        // failure at 101 is skipped (102 > 101), while one at 102 shows the dialog
                        // (102 is not > 102).
                        int currentSecond = DateTime.now().getSecondOfDay();
                        int storedSecond = Integer.valueOf(Prefs.readFromPreferences(context, ERROR_SHOWN_TIME, "0"));


                        // Skip the message if one was shown within the last two seconds.
                        if ((storedSecond + 2) > currentSecond) {

                            // Return without message.
                            return;

                        }

                        // Show dialog with message.
                        dialog.setDescription(getString(R.string.internet_not_available));
                        // The time is stored only when the message is shown, so skipped failures
                        // don't push the window forward.
                        Prefs.save(context, ERROR_SHOWN_TIME, String.valueOf(DateTime.now().getSecondOfDay()));

                        // Show
                        dialog.show();

                    } else {

                        // Set dialog message and show it.
                        dialog.setDescription(Helper.getErrorLocalizedMessage(error, activity));

                        // Show
                        dialog.show();

                    }

                } else {

                    // Check if the failure is a network error.
                    if (error.getKind() == RetrofitError.Kind.NETWORK) {

                        // Show dialog with message.
                        dialog.setDescription(getString(R.string.internet_not_available));

                        dialog.show();

                    } else {

                        // Show
                        dialog.show();

                    }

                }

            } else {

                // The failure is kept and replayed through this same method on resume.
                answerOnResume = new Runnable() {
                    @Override
                    public void run() {
                        callback.failure(error);
                    }
                };

            }

        }
    };

    //Callback methods.
    private Callback<CookRequestTakeoverResponse> callbackCompleteCook = new Callback<CookRequestTakeoverResponse>() {
        @Override
        public void success(final CookRequestTakeoverResponse cookRequestTakeoverResponse, final Response response) {

            // Same foreground rule as the review callback, for the staff completion reply.
            if (isInForeground()) {

                ProgressManager.getDefault().close(activity);

                final AppetitPopupDialog dialog = new AppetitPopupDialog(RateAndReview.this);

                dialog.setTitle(getString(R.string.info));
                dialog.setDescription(cookRequestTakeoverResponse.getMessage());
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        NavigationManager.startActivity(activity, MainActivity.newInstance(getApplicationContext()));

                        dialog.dismiss();

                    }
                });
                dialog.show();

                btnDone.setEnabled(true);
                btnDone.setText(getString(R.string.done));

            } else {

                // Off screen, the completion reply is stored and replayed from onResume.
                answerOnResume = new Runnable() {
                    @Override
                    public void run() {
                        callbackCompleteCook.success(cookRequestTakeoverResponse, response);
                    }
                };

            }

        }

        @Override
        public void failure(final RetrofitError error) {

            if (isInForeground()) {

                ProgressManager.getDefault().close(activity);

                // Unlike the review callback, no dialog is built here; error display is left to
                // the shared failure handler, and Done is then restored.
                APIManager.handleFailure(activity, error);

                btnDone.setEnabled(true);

                btnDone.setText(getString(R.string.done));

            } else {

                answerOnResume = new Runnable() {
                    @Override
                    public void run() {
                        callbackCompleteCook.failure(error);
                    }
                };

            }

        }
    };

}
