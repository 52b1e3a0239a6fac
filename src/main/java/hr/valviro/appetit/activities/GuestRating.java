/*
 * Screen where a host rates each guest of a meal and submits all ratings in one request. The guest
 * list comes from one of two places. If a meal id is stored in Prefs, it is consumed and the meal
 * is fetched from the API. Otherwise the list is deserialized from the intent extra. Either way
 * setupGuests binds the list to the RecyclerView. On submit, checkRatings validates every row, the
 * rows are flattened into indexed maps, and callbackReviews handles the reply.
 */
package hr.valviro.appetit.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.reflect.TypeToken;

import hr.valviro.appetit.R;
import hr.valviro.appetit.adapters.RecyclerViewGuestRatingAdapter;
import hr.valviro.appetit.api.APIManager;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.helper.NavigationManager;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.helper.ProgressManager;
import hr.valviro.appetit.models.KeyMessageResponse;
import hr.valviro.appetit.models.RequestsItem;
import hr.valviro.appetit.models.SingleMealResponse;
import hr.valviro.appetit.other.AppetitPopupDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GuestRating extends BasePopupActivity implements View.OnClickListener {


    private RecyclerView rvGuestRating;
    private Button btnSubmit;
    private RecyclerViewGuestRatingAdapter rvGuestRatingAdapter;
    /**
     * Shared by the fetch callback, setupGuests, checkRatings and onClick. The adapter is built on
     * this same list, and onClick reads the rate and feedback values from it.
     */
    private List<RequestsItem> guests;

    /**
     * Set only on the Prefs path, and used only by fetchSingleMeal.
     */
    private String mealId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guest_rating);
        // Views must exist before checkIfOpenedFromPush runs, because either branch can reach
        // setupGuests, which sets the adapter on rvGuestRating.
        initializeViews();
        checkIfOpenedFromPush();
    }

    private void checkIfOpenedFromPush(){
        // A stored value other than the FAILED marker means a meal id is waiting. Otherwise the
        // guests must come from the KEY_OBJECT extra as JSON.
        if (!Prefs.read(getApplicationContext(), MEAL_ID).equals(FAILED)) {
            mealId = Prefs.read(activity, MEAL_ID);
            // The id is removed once read, so it is used for one opening only. The next launch
            // without a stored id takes the intent path.
            Prefs.remove(activity, MEAL_ID);

            fetchSingleMeal();
        } else {
            // The Gson TypeToken keeps the generic element type, so the JSON becomes a List of
            // RequestsItem rather than raw maps.
            guests = Helper.deserializeObject(getIntent().getExtras().getString(KEY_OBJECT), new TypeToken<List<RequestsItem>>() {
            });
            setupGuests();
        }
    }


    private void setupGuests() {
        // An empty list leaves rvGuestRatingAdapter unset. checkRatings then loops zero times and
        // never touches the adapter.
        if (guests.size() > 0) {
            rvGuestRatingAdapter = new RecyclerViewGuestRatingAdapter(getApplicationContext(), guests);
            rvGuestRating.setAdapter(rvGuestRatingAdapter);
        }
    }

    private void fetchSingleMeal(){
        ProgressManager.getDefault().show(activity);

        APIManager.getAPIService(getApplicationContext()).singleMeal(
                Prefs.read(activity, USER_ACCESS_TOKEN),
                Prefs.read(activity, USER_ID),
                mealId,
                new Callback<SingleMealResponse>() {
                    @Override
                    public void success(SingleMealResponse singleMealResponse, Response response) {

                        // Responses that arrive while the activity is not in the foreground are
                        // dropped entirely.
                        if(isInForeground()) {

                            // The null chain is checked from the outside in, so getGuests is
                            // reached only when the response and its meal both exist.
                            if(singleMealResponse == null || singleMealResponse.getSingleMeal() == null || singleMealResponse.getSingleMeal().getGuests() == null){
                                final AppetitPopupDialog popupDialog = new AppetitPopupDialog(activity);
                                popupDialog.setDescription(getString(R.string.something_went_wrong));
                                // This dialog can't be cancelled, so OK is the only way out, and
                                // it closes this screen.
                                popupDialog.setCancelable(false);
                                popupDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        popupDialog.dismiss();
                                        finish();
                                    }
                                });
                                popupDialog.show();
                            }else {
                                guests = singleMealResponse.getSingleMeal().getGuests();

                                setupGuests();
                            }

                            // The progress indicator closes after either branch, so it also closes
                            // when the error dialog is shown.
                            ProgressManager.getDefault().close(activity);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if(isInForeground()) {
                            ProgressManager.getDefault().close(activity);
                            final AppetitPopupDialog dialog = new AppetitPopupDialog(activity);
                            dialog.setDescription(Helper.getErrorLocalizedMessage(error, activity));
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.setCancelable(false);
                            dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    // On a network or API error the user is sent to MainActivity
                                    // instead of just finishing.
                                    NavigationManager.startActivity(activity, MainActivity.newInstance(getApplicationContext()));
                                }
                            });

                            dialog.show();
                        }
                    }
                });
    }

    private void initializeViews() {
        btnSubmit = (Button) findViewById(R.id.btn_guest_rating_submit);
        btnSubmit.setOnClickListener(this);

        rvGuestRating = (RecyclerView) findViewById(R.id.rv_guest_rating);
        rvGuestRating.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_guest_rating_submit:
                if (checkRatings()) {

                    // Each map uses indexed keys such as user_id[0] and rate[0]. For two guests
                    // this gives user_id[0], user_id[1], rate[0], rate[1], feedback_message[0] and
                    // feedback_message[1]. Entries with the same index describe the same guest.
                    Map<String, String> userIds = new HashMap<>();
                    Map<String, Integer> rateIds = new HashMap<>();
                    Map<String, String> feedbackMessages = new HashMap<>();

                    // The meal id sent with the review is taken from the first guest, so all
                    // guests are expected to share one meal. This local also hides the mealId
                    // field. Without a first guest nothing is sent.
                    if (guests == null || guests.isEmpty() || guests.get(0) == null) {
                        AppetitPopupDialog dialog = new AppetitPopupDialog(activity);
                        dialog.setDescription(getString(R.string.something_went_wrong));
                        dialog.show();
                        // This break leaves the switch, so no request is made and the button stays
                        // enabled.
                        break;
                    }
                    String mealId = guests.get(0).getMealId();

                    for (int i = 0; i < guests.size(); i++) {
                        userIds.put("user_id[" + i + "]", guests.get(i).getUser().getId());
                        rateIds.put("rate[" + i + "]", guests.get(i).getRate());
                        feedbackMessages.put("feedback_message[" + i + "]", guests.get(i).getFeedbackMessage());
                    }

                    // Disabling the button stops a second submit while the request runs. Only the
                    // failure callback enables it again.
                    btnSubmit.setEnabled(false);
                    btnSubmit.setTextColor(Color.WHITE);
                    ProgressManager.getDefault().show(activity);

                    // The request is asynchronous, and callbackReviews receives the result.
                    APIManager.getAPIService(getApplicationContext()).createGuestReview(
                            Prefs.read(activity, USER_ACCESS_TOKEN),
                            Prefs.read(activity, USER_ID),
                            userIds,
                            mealId,
                            rateIds,
                            feedbackMessages,
                            callbackReviews
                    );

                }
                break;
        }
    }

    /**
     * A guest counts as rated when the rate is non-zero or the feedback is non-empty. Rate 0 with
     * "" fails; rate 0 with "ok" passes. Every row is restyled, so all missing entries are
     * highlighted at once and fixed ones are reset. getEtDescriptions() holds one entry per guest,
     * in guest order; a guest that no row shows has no field to restyle.
     */
    private boolean checkRatings() {
        boolean isRated = true;

        if (guests != null) {
            for (int i = 0; i < guests.size(); i++) {
                // The adapter is indexed by guest position, so it must have been built on this
                // same list. With a non-empty list, setupGuests has set it.
                EditText etDescription = rvGuestRatingAdapter.getEtDescriptions().get(i);

                // Short-circuit order keeps this free of null errors. A null message with rate 0
                // matches the first clause, so length() is reached only when the message is
                // non-null, and a non-zero rate skips both clauses.
                if ((guests.get(i).getRate() == 0 && guests.get(i).getFeedbackMessage() == null)
                        ||
                        (guests.get(i).getRate() == 0 && guests.get(i).getFeedbackMessage().length() == 0)) {
                    isRated = false;
                    if (etDescription != null) {
                        etDescription.setHintTextColor(getResources().getColor(R.color.appetit_logo));
                        etDescription.setBackgroundResource(R.drawable.button_bg_send_report_2_required);
                    }
                } else if (etDescription != null) {
                    etDescription.setHintTextColor(getResources().getColor(R.color.hint_text));
                    etDescription.setBackgroundResource(R.drawable.button_bg_send_report_2);
                }
            }

            // One dialog is shown for all invalid rows, not one per guest.
            if (!isRated) {
                AppetitPopupDialog dialog = new AppetitPopupDialog(activity);
                dialog.setDescription(getString(R.string.input_fields_required));
                dialog.show();
            }

        } else {
            AppetitPopupDialog dialog = new AppetitPopupDialog(activity);
            dialog.setDescription(getString(R.string.something_went_wrong));
            dialog.setCancelable(false);
            dialog.show();

            // The exception is thrown after the dialog is shown, so it leaves onClick and no
            // request is sent.
            throw new IllegalArgumentException("No guests");
        }
        return isRated;
    }

    /**
     * The empty body turns off the back button. The screen is left only through its dialogs or the
     * submit flow.
     */
    @Override
    public void onBackPressed() {
    }


    /**
     * Shared by every submit. Success and failure both lead to MainActivity once the dialog's OK
     * is pressed.
     */
    private Callback<KeyMessageResponse> callbackReviews = new Callback<KeyMessageResponse>() {
        @Override
        public void success(KeyMessageResponse keyMessageResponse, Response response) {
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);

                final AppetitPopupDialog dialog = new AppetitPopupDialog(GuestRating.this);
                dialog.setTitle(getString(R.string.info));
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setDescription(getString(R.string.reviews_created));
                dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        NavigationManager.startActivity(activity, MainActivity.newInstance(getApplicationContext()));
                    }
                });
                dialog.show();
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);
                // The button is enabled again so the state matches a retry, though OK navigates
                // away.
                btnSubmit.setEnabled(true);

                final AppetitPopupDialog dialog = new AppetitPopupDialog(activity);
                dialog.setDescription(Helper.getErrorLocalizedMessage(error, activity));
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        NavigationManager.startActivity(activity, MainActivity.newInstance(getApplicationContext()));

                    }
                });
                dialog.show();

            }
        }
    };
}
