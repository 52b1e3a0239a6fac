/*
 * Shows one meal for booking, lets the guest choose a guest count, shows the total, the payment
 * card and any active promo code, and sends the order request. Meal id, name, type, start time,
 * portions and price arrive as intent extras, read once in onCreate. The card is loaded from a
 * local cache, then refreshed from the server on each resume and written back under the same cache
 * key. The guest buttons and a returned promo code both recompute the total from price and the
 * count in the text view. Sending needs a non-null card, and Retrofit callbacks touch views only
 * while the activity is in the foreground.
 */
package hr.valviro.appetit.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import hr.valviro.appetit.R;
import hr.valviro.appetit.api.APIManager;
import hr.valviro.appetit.api.APIManagerV2;
import hr.valviro.appetit.helper.Constants;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.helper.NavigationManager;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.helper.ProgressManager;
import hr.valviro.appetit.models.CardMessageResponse;
import hr.valviro.appetit.models.MealListItem;
import hr.valviro.appetit.models.PromoCodeResponse;
import hr.valviro.appetit.models.RequestSentResponse;
import hr.valviro.appetit.other.AppetitPopupDialog;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BookingRequest extends BaseActivity implements View.OnClickListener{

    // --= [START] declare views and variables =--
    private String mealType;
    private String mealId;
    private LinearLayout btnSendRequest;
    private LinearLayout btnSubGuests;
    private LinearLayout btnAddGuests;
    private TextView tvNumOfGuests;
    private TextView tvName;
    private TextView tvDateTime;
    private TextView tvTotalResult;
    private TextView tvAddCard;
    private TextView tvBookingRequestButton;
    private TextView tvPromoCode;
    private TextView tvPromoCodeDescription;
    private LinearLayout cardHolder;
    private LinearLayout btnAddCard;
    private LinearLayout llPromoCodeHolder;
    private ProgressBar pbPromo;
    private ProgressBar pbPrice;
    private LinearLayout llCardLoaderHolder;
    /**
     * Upper bound for the guest count, from the "mealPortions" extra; it stays 0 when the extras
     * are missing, so "+" then never raises the count.
     */
    private int servingsAvailable;
    /**
     * Set only when the request is sent, from the text view, which stays the live source of the
     * guest count.
     */
    private int numOfGuests;
    /**
     * Unit price: the default from initializeViews, then the "mealPrice" extra, then the server's
     * value after a promo code is chosen. Only calculateTotal rounds it.
     */
    private BigDecimal price;
    private BigDecimal total;
    /**
     * Formats a fraction as a percentage with up to two decimals and no trailing zeros (set in
     * onCreate), e.g. 0.15 gives "15%" and 0.125 gives "12.5%".
     */
    private NumberFormat percentFormat = NumberFormat.getPercentInstance();
    /**
     * Null means no card is known yet. The send button is refused while it is null, and
     * fetchMyCardData shows a loader instead of the card row.
     */
    private CardMessageResponse card;
    // --= [END] declare views and variables =--

    // --= [START] onCreate, onResume, getAllExtras, onClick =--
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_request);

        percentFormat.setMaximumFractionDigits(2);
        percentFormat.setMinimumFractionDigits(0);

        // The views must be bound first, because getAllExtras writes into tvName and the button
        // label and calculateTotal reads the guest count and price.
        initializeViews();
        getAllExtras();
        calculateTotal();
    }

    @Override
    protected void onResume() {
        // Runs on every resume, so coming back from the add-card screen shows the cached card at
        // once and then replaces it with the server's answer. Each resume also refetches the
        // active promo code.
        super.onResume();
        fetchCardFromCache();
        setupCard();
        fetchMyCardData();
        fetchPromoCode();
    }

    /**
     * Hides the promo text behind its spinner and shows the global progress;
     * callbackActivePromoCode closes both on success and failure.
     */
    private void fetchPromoCode() {
        pbPromo.setVisibility(View.VISIBLE);
        tvPromoCode.setVisibility(View.INVISIBLE);
        tvPromoCodeDescription.setVisibility(View.GONE);
        ProgressManager.getDefault().show(activity);
        APIManager.getAPIService(getApplicationContext())
                .activePromoCode(
                        Prefs.read(activity, USER_ACCESS_TOKEN),
                        Prefs.read(activity, USER_ID),
                        callbackActivePromoCode
                );
    }

    private void fetchCardFromCache() {
        // Reads the same "cacheCreditCard" entry that callbackCardData stores, so a card fetched
        // on an earlier visit is shown before the server replies.
        card = Prefs.readCache(this, "cacheCreditCard", new TypeToken<CardMessageResponse>(){});
    }

    private void getAllExtras() {
        Bundle extras = getIntent().getExtras();

        if(null != extras){

            mealId = extras.getString(MEAL_ID);
            tvName.setText(extras.getString("mealName"));

            mealType = extras.getString("mealType");
            // The "mealType" extra must be present, since equals is called on it directly;
            // take-out meals get the book-and-pay button label.
            if(mealType.equals(TYPE_TAKE_OUT)) {
                tvBookingRequestButton.setText(getString(R.string.book_and_pay));
            }

            String startDateTime = extras.getString("mealStartDateTime");
            // startDateTime is read by fixed positions: 0–10 is the yyyy-MM-dd date, 5–7 the month
            // number, 8–10 the day and 11–16 the HH:mm time shown with an "h" suffix.
            int day = Integer.parseInt(startDateTime.substring(8, 10));
            String month = Helper.getMonthName(Integer.parseInt(startDateTime.substring(5, 7)));

            SimpleDateFormat simpleFormat = new SimpleDateFormat(DATE_FORMAT);
            Date date = null;
            try {
                date = simpleFormat.parse(startDateTime);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // The weekday is the short name from the default locale, taken from the date parsed
            // above.
            simpleFormat = new SimpleDateFormat("EEE");
            String simpleDate = simpleFormat.format(date);

            // Today and tomorrow are told by the whole date, so the same day of another month
            // shows its month and day.
            if(DateTime.now().toString("yyyy-MM-dd").equals(startDateTime.substring(0, 10)))
                tvDateTime.setText(getString(R.string.today) + ", " + startDateTime.substring(11, 16) + "h");
            else if(DateTime.now().plusDays(1).toString("yyyy-MM-dd").equals(startDateTime.substring(0, 10)))
                tvDateTime.setText(getString(R.string.tomorrow) + ", " + startDateTime.substring(11, 16) + "h");
            else
                tvDateTime.setText(month + " " + day + " (" + simpleDate + "), " + startDateTime.substring(11, 16) + "h");

            servingsAvailable = extras.getInt("mealPortions");
            // Built from the double, so price holds that double's exact binary value until
            // calculateTotal rounds the product.
            price = new BigDecimal(extras.getDouble("mealPrice"));
        }
        else {
            // Without extras there is no meal to book: the screen closes, and calculateTotal
            // shows the default price meanwhile.
            AppetitPopupDialog dialog = new AppetitPopupDialog(this);
            dialog.setDescription(getString(R.string.something_went_wrong));
            dialog.show();
            finish();
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()){

            case R.id.btn_booking_request_subtract_guests:
                addOrSubGuests("-");
                break;

            case R.id.btn_booking_request_add_guests:
                addOrSubGuests("+");
                break;

            case R.id.btn_booking_request_add_card:
                NavigationManager.startActivity(activity, new Intent(this, AddChangeCardActivity.class));
                break;

            case R.id.ll_booking_request_promo_code_holder:
                // The promo screen is opened for a result; onActivityResult reads the chosen code
                // when it returns RESULT_OK.
                startActivityForResult(new Intent(activity, PromotionalCode.class).putExtra("extra_result", true), REQUEST_CODE_PROMO_CODE);
                break;

            case R.id.btn_booking_request_send:

                // user has no card saved
                if(card == null) {
                    AppetitPopupDialog dialog = new AppetitPopupDialog(this);
                    dialog.setDescription(getString(R.string.enter_your_credit_card));
                    dialog.show();
                    break;
                }

                // The count is read back from the text view, which addOrSubGuests keeps between 1
                // and servingsAvailable.
                numOfGuests = Integer.parseInt(tvNumOfGuests.getText().toString());

                Bundle extras = getIntent().getExtras();
                if(extras != null){
                    ProgressManager.getDefault().show(activity);
                    // Sends the meal id and guest count with the stored user token and id; the
                    // reply goes to callback, which closes the progress shown above.
                    APIManager.getAPIService(getApplicationContext())
                        .orderRequest(
                            Prefs.read(activity, USER_ACCESS_TOKEN),
                             Prefs.read(activity, USER_ID),
                            mealId,
                            numOfGuests,
                            callback);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a confirmed promo result is handled; a cancelled screen leaves the promo line and
        // the price as they were.
        if(resultCode == RESULT_OK && requestCode == REQUEST_CODE_PROMO_CODE) {
            pbPromo.setVisibility(View.GONE);
            tvPromoCode.setVisibility(View.VISIBLE);
            String code = data.getStringExtra("result_promo");
            double discount = data.getDoubleExtra("result_promo_discount", 0.0);
            String description = data.getStringExtra("result_promo_description");
            // E.g. code "X" with discount 0.2 shows "X - 20% OFF".
            tvPromoCode.setText(code + " - " + percentFormat.format(discount) + " OFF");
            tvPromoCodeDescription.setVisibility(View.VISIBLE);
            tvPromoCodeDescription.setText(description);
            // After a code is chosen the meal is reloaded, so the total is recomputed from the
            // server's current price for it.
            fetchSingleMeal(mealId);
        }
    }

    /**
     * Hides the total behind a spinner while the meal is fetched. Success replaces price and
     * recomputes the total; failure shows the old total again.
     */
    private void fetchSingleMeal(final String id) {
        tvTotalResult.setVisibility(View.GONE);
        pbPrice.setVisibility(View.VISIBLE);
        ProgressManager.getDefault().show(activity);
        APIManagerV2.getAPIService(activity).singleMeal(
                Prefs.read(activity, USER_ACCESS_TOKEN),
                Prefs.read(activity, USER_ID),
                id,
                new Callback<MealListItem>() {
                    @Override
                    public void success(MealListItem mealListItem, Response response) {
                        if(isInForeground()) {
                            ProgressManager.getDefault().close(activity);
                            // The server price replaces whatever price held, and calculateTotal
                            // rounds it together with the guest count.
                            price = new BigDecimal(mealListItem.getPrice());
                            calculateTotal();
                            tvTotalResult.setVisibility(View.VISIBLE);
                            pbPrice.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if(isInForeground()) {
                            tvTotalResult.setVisibility(View.VISIBLE);
                            pbPrice.setVisibility(View.GONE);
                            ProgressManager.getDefault().close(activity);
                            APIManagerV2.handleFailure(activity, error);
                        }
                    }
                }
        );
    }

    // --= [END] onCreate, onResume, getAllExtras, onClick =--

    // --= [START] add/subtract guests =--
    public void addOrSubGuests(String subOrAdd) {

        // Reads the count from the text view, steps it within 1 and servingsAvailable, writes it
        // back and recomputes the total. E.g. with 3 portions and 3 guests, "+" keeps 3. Any
        // argument other than "+" or "-" leaves the count as it is but still recomputes.
        int guests = Integer.parseInt(tvNumOfGuests.getText().toString());

        // Add guests
        if(subOrAdd.equals("+")) {
            if(guests < servingsAvailable)
                guests++;
        }

        // Subtract guests
        if(subOrAdd.equals("-")) {
            if(guests > 1)
                guests--;
        }
        tvNumOfGuests.setText("" + guests);
        calculateTotal();
    }
    // --= [END] add/subtract guests =--

    // --= [START] on total price calculation =--
    public void calculateTotal() {
        // The guest text must hold a plain integer for the BigDecimal parse; String.format uses
        // the default locale.
        BigDecimal numOfGuests = new BigDecimal(tvNumOfGuests.getText().toString());
        // For example, 9.20 × 3 = 27.60 after rounding HALF_UP to scale 2. It is displayed as
        // "27.60" with the locale's decimal separator, the cents the guest is charged.
        total = price.multiply(numOfGuests);
        total = total.setScale(2, BigDecimal.ROUND_HALF_UP);
        tvTotalResult.setText(String.format("%.2f", total));
    }
    // --= [END] on total price calculation =--

    // --= [START] initialize views =--
    public void initializeViews() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The drawer is set up on the toolbar without the menu toggle, as the false flag is passed
        // through.
        new Helper().setDrawer(this, getApplicationContext(), toolbar, false);

        btnSendRequest = (LinearLayout) findViewById(R.id.btn_booking_request_send);
        btnSendRequest.setOnClickListener(this);

        btnSubGuests = (LinearLayout) findViewById(R.id.btn_booking_request_subtract_guests);
        btnSubGuests.setOnClickListener(this);

        btnAddGuests = (LinearLayout) findViewById(R.id.btn_booking_request_add_guests);
        btnAddGuests.setOnClickListener(this);

        tvNumOfGuests = (TextView) findViewById(R.id.tv_num_of_guests);
        tvName = (TextView) findViewById(R.id.tv_booking_request_meal_name);
        tvDateTime = (TextView) findViewById(R.id.tv_booking_request_date_time);
        tvTotalResult = (TextView) findViewById(R.id.tv_booking_request_final_price);

        price = new BigDecimal(9.20); // default price until the extras are read

        cardHolder = (LinearLayout) findViewById(R.id.profile_card_holder);
        tvAddCard = (TextView) findViewById(R.id.tv_profile_add_card);

        tvAddCard.setVisibility(View.VISIBLE);
        cardHolder.setVisibility(View.GONE);

        // new BigDecimal(9.20) holds the binary expansion of 9.20; rounding to two places here
        // makes it exactly 9.20.
        price = price.setScale(2, BigDecimal.ROUND_HALF_UP);

        btnAddCard = (LinearLayout) findViewById(R.id.btn_booking_request_add_card);
        btnAddCard.setOnClickListener(this);

        llCardLoaderHolder = (LinearLayout) findViewById(R.id.ll_card_loader_holder);

        tvBookingRequestButton = (TextView) findViewById(R.id.tv_booking_request_button);

        tvPromoCode = (TextView) findViewById(R.id.tv_booking_request_promo_code);

        llPromoCodeHolder = (LinearLayout) findViewById(R.id.ll_booking_request_promo_code_holder);
        llPromoCodeHolder.setOnClickListener(this);

        pbPromo = (ProgressBar) findViewById(R.id.progress_bar_promo);
        pbPrice = (ProgressBar) findViewById(R.id.progress_bar_price);

        tvPromoCodeDescription = (TextView) findViewById(R.id.tv_booking_request_promo_code_description);

    }
    // --= [END] initialize views =--

    // --= [START] setup card info =--
    private void setupCard() {
        // The masked number is shown from index 9 to its end, so it must be at least 9 characters
        // long; a null card shows the add-card prompt instead.
        if(card != null) {
            ((TextView) findViewById(R.id.tv_profile_card_name)).setText(card.getCardData().getCardType());
            ((TextView) findViewById(R.id.tv_profile_card_mask)).setText(card.getCardData().getMaskedNumber().substring
                    (9, card.getCardData().getMaskedNumber().length()));
            tvAddCard.setVisibility(View.GONE);
            cardHolder.setVisibility(View.VISIBLE);
        } else {

            tvAddCard.setVisibility(View.VISIBLE);
            cardHolder.setVisibility(View.GONE);

        }
    }
    // --= [END] setup card info =--

    // --= [START] fetch card from server =--
    private void fetchMyCardData() {

        // With no cached card only the loader shows until the reply; with one, the cached card
        // stays visible while it is refreshed.
        if(card == null) {
            tvAddCard.setVisibility(View.GONE);
            cardHolder.setVisibility(View.GONE);
            llCardLoaderHolder.setVisibility(View.VISIBLE);
        } else {
            tvAddCard.setVisibility(View.GONE);
            cardHolder.setVisibility(View.VISIBLE);
            llCardLoaderHolder.setVisibility(View.GONE);
        }

        // The reply goes to callbackCardData, which hides the loader and decides between the card
        // row and the add-card prompt.
        APIManager.getAPIService(this).getPaymentMethod(
                Prefs.read(activity, "userAccessToken"),
                Prefs.read(activity, "userId"),
                callbackCardData);
    }
    // --= [END] fetch card from server =--

    // --= [START] retrofit callbacks =--
    private Callback<PromoCodeResponse> callbackActivePromoCode = new Callback<PromoCodeResponse>() {
        @Override
        public void success(PromoCodeResponse promoCodeResponse, Response response) {
            if(isInForeground()) {
                // A null response or a null promo code both mean no active code, and the screen
                // invites the user to enter one.
                if(promoCodeResponse != null && promoCodeResponse.getPromoCode() != null) {
                    tvPromoCode.setText(promoCodeResponse.getPromoCode().getName() + " - " +
                            percentFormat.format(promoCodeResponse.getPromoCode().getDiscount()) + " OFF");
                    tvPromoCodeDescription.setVisibility(View.VISIBLE);
                    tvPromoCodeDescription.setText(promoCodeResponse.getPromoCode().getDescription());
                }
                else {
                    tvPromoCode.setText(getString(R.string.have_a_promo_code));
                    tvPromoCodeDescription.setVisibility(View.GONE);
                }
                ProgressManager.getDefault().close(activity);
                pbPromo.setVisibility(View.GONE);
                tvPromoCode.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            // On failure the spinner is replaced by the same enter-a-code prompt, after the shared
            // failure handling.
            if(isInForeground()) {
                pbPromo.setVisibility(View.GONE);
                tvPromoCode.setVisibility(View.VISIBLE);
                tvPromoCodeDescription.setVisibility(View.GONE);
                ProgressManager.getDefault().close(activity);
                APIManager.handleFailure(activity, error);
                tvPromoCode.setText(getString(R.string.have_a_promo_code));
            }
        }
    };

    /**
     * Handles the order reply by its key string. Each branch closes the progress shown when the
     * request was sent, and nothing is done when the activity is no longer in the foreground.
     */
    private Callback<RequestSentResponse> callback = new Callback<RequestSentResponse>() {
        @Override
        public void success(final RequestSentResponse apiResponse, Response response) {
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);
                // A request awaiting the cook opens the waiting screen with the response deadline,
                // minute counter and order id, then finishes this screen so back does not return
                // to it.
                if (apiResponse.getKey().equals("please_wait_for_cook_approval")) {
                    NavigationManager.startActivity(activity, new Intent(getApplicationContext(), RequestSent.class)
                            .putExtra("cookWillRespondUntil", apiResponse.getCookWillRespondUntil())
                            .putExtra("counterMinutes", apiResponse.getCounterMinutes())
                            .putExtra(ORDER_ID, apiResponse.getOrderId()));
                    finish();
                } else if (apiResponse.getKey().equals("cook_accepted_payment_successful")) {
                    final AppetitPopupDialog dialog = new AppetitPopupDialog(BookingRequest.this);
                    dialog.setTitle(getString(R.string.info));
                    dialog.setDescription(getString(R.string.order_payment_accepted));
                    dialog.setOkButtonText(getString(R.string.my_bookings));
                    // On an accepted and paid order, the OK button leads to the bookings list;
                    // this screen stays open underneath.
                    dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            NavigationManager.startActivity(activity, new Intent(getApplicationContext(), MyBookingsV2.class));
                        }
                    });
                    dialog.show();
                } else {
                    final AppetitPopupDialog dialog = new AppetitPopupDialog(BookingRequest.this);
                    dialog.setTitle(getString(R.string.warning));
                    dialog.setDescription(getString(R.string.unknown_error));
                    dialog.show();
                    // Any other key shows a generic warning. Any error while building the log line
                    // is swallowed so the dialog is still shown.
                    try {
                        Log.e(Constants.TAG, apiResponse.getKey() + " - " + apiResponse.getMessage());
                    } catch (Throwable e) {
                    }
                }
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if(isInForeground()) {
                ProgressManager.getDefault().close(activity);
                APIManager.handleFailure(activity, error);
            }
        }
    };

    /**
     * A non-null reply becomes the current card and is cached under "cacheCreditCard" for the next
     * fetchCardFromCache. A null reply shows the add-card prompt. The loader is hidden in every
     * foreground case.
     */
    private Callback<CardMessageResponse> callbackCardData = new Callback<CardMessageResponse>() {
        @Override
        public void success(CardMessageResponse cardMessageResponse, Response response) {
            if(isInForeground()) {
                if(cardMessageResponse != null) {
                    card = cardMessageResponse;
                    Prefs.storeCache(getApplicationContext(), card, "cacheCreditCard");
                    ((TextView) findViewById(R.id.tv_profile_card_name)).setText(cardMessageResponse.getCardData().getCardType());
                    ((TextView) findViewById(R.id.tv_profile_card_mask)).setText(cardMessageResponse.getCardData().getMaskedNumber().substring
                            (9, cardMessageResponse.getCardData().getMaskedNumber().length()));
                    cardHolder.setVisibility(View.VISIBLE);
                    tvAddCard.setVisibility(View.GONE);

                } else {
                        tvAddCard.setVisibility(View.VISIBLE);
                        cardHolder.setVisibility(View.GONE);
                }
                llCardLoaderHolder.setVisibility(View.GONE);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if(isInForeground()) {
                APIManager.handleFailure(activity, error);
                // On failure the cached card, if any, stays on screen; without one the add-card
                // prompt is shown.
                if(card != null) {
                    cardHolder.setVisibility(View.VISIBLE);
                    llCardLoaderHolder.setVisibility(View.GONE);
                    tvAddCard.setVisibility(View.GONE);
                } else {
                    cardHolder.setVisibility(View.GONE);
                    llCardLoaderHolder.setVisibility(View.GONE);
                    tvAddCard.setVisibility(View.VISIBLE);
                }
            }
        }
    };
    // --= [END] retrofit callbacks =--

}
