/*
 * Lets the user enter a payment card, or replace the saved one, and registers it with the server
 * through Braintree. The saved card is first read from the local cache in initializeViews and then
 * refreshed from the server; either one fills the masked number and the expiration spinners.
 * Pressing done checks that number, CVV, month and year are filled, requests a client token,
 * builds a Braintree instance once, tokenizes the card, and hands the resulting nonce to the
 * server through one of two listeners. Whether a card is already known picks the listener: update
 * when one exists, set otherwise. Results are cached under "cacheCreditCard", and the postal code
 * is kept in preferences across pauses.
 */
package hr.valviro.appetit.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.braintreepayments.api.Braintree;
import com.braintreepayments.api.models.CardBuilder;
import com.google.gson.reflect.TypeToken;

import hr.valviro.appetit.R;
import hr.valviro.appetit.api.APIManager;
import hr.valviro.appetit.helper.Animations;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.helper.ProgressManager;
import hr.valviro.appetit.models.CardMessageResponse;
import hr.valviro.appetit.models.ClientTokenResponse;
import hr.valviro.appetit.other.AppetitPopupDialog;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Serves as the click listener for the done button and the expiration fields, and onClick routes
 * each by view id.
 */
public class AddChangeCardActivity extends BaseActivity implements View.OnClickListener {

    private EditText etCreditCardNumber, etCvcCvv, etZip;
    private Spinner spinnerExpirationMonth, spinnerExpirationYear;

    private ArrayAdapter<String> expirationMonthAdapter, expirationYearAdapter;
    private TextView tvExpirationMonth, tvExpirationYear, tvExpirationTitle;
    /**
     * Card last known to this screen, from cache or server. Null means none is saved, which skips
     * filling the fields and makes a submission use setPaymentMethod instead of
     * updatePaymentMethod.
     */
    private CardMessageResponse card;

    private TextView tvCreditCardNumberTitle, tvCvcCvvTitle, tvZipTitle;
    private LinearLayout expirationMonthHolder;
    private LinearLayout expirationYearHolder;
    /**
     * Spinner position of the chosen month, 1 to 12, which equals the month number because
     * position 0 is blank; -1 while nothing is chosen.
     */
    private int selectedMonth = -1;
    /**
     * Created from the first client token received and reused for later submissions, so its
     * listeners persist between submissions unless removed.
     */
    private Braintree braintree;

    private Button btnDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_change_card);
        // Must run first: it binds the views and loads the cached card that the setup calls below
        // read.
        initializeViews();

        // Asynchronous; the cached card is shown now and replaced when callbackCardMessage
        // delivers the server copy.
        fetchCreditCard();
        if (card != null) {
            setupCardNumber();
            setupZipCode();
        }
        // Both spinners are built even without a card, leaving the blank first entry selected.
        setupMonthSpinner();
        setupYearSpinner();
        // Watchers are attached only after the fields are filled, so the initial fill runs none of
        // their fade animations or title visibility changes.
        titlesToggleOnTextChanged();

        new Helper().setDrawer(this, getApplicationContext(), toolbar, false);
    }

    private void setupZipCode() {
        // A stored value of "failed" is skipped; otherwise the postal code saved in onPause is
        // restored, and its title is shown only when non-empty, set here by hand because the zip
        // watcher is not attached yet.
        if (!Prefs.read(activity,"cardPostalCode").equals("failed")) {
            etZip.setText(Prefs.read(activity,"cardPostalCode"));
            if(etZip.getText().length()>0)
                tvZipTitle.setVisibility(View.VISIBLE);
            else
                tvZipTitle.setVisibility(View.INVISIBLE);

        }
    }

    /**
     * Receives the token requested in fetchClientToken; the progress shown there stays open until
     * this callback or callbackPaymentToken closes it.
     */
    private Callback<ClientTokenResponse> callbackClientToken = new Callback<ClientTokenResponse>() {
        @Override
        public void success(ClientTokenResponse clientTokenResponse, Response response) {
            // Each callback does nothing when isInForeground() is false, so a reply arriving after
            // the screen has gone touches no views.
            if (isInForeground()) {
                // A missing token closes the progress without any message and ends the submission.
                if (clientTokenResponse == null || clientTokenResponse.getClientToken() == null) {
                    ProgressManager.getDefault().close(activity);
                } else {
                    // Only the first token builds the instance; later submissions reuse it and
                    // ignore the new token.
                    if (braintree == null) {
                        braintree = Braintree.getInstance(getApplicationContext(), clientTokenResponse.getClientToken());
                    }
                    // The form is read again at this point, so edits made while the token was
                    // loading are what gets sent.
                    setupPaymentMethodNonce();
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
     * Result of fetchCreditCard at startup; it refreshes the fields and the cache but never
     * touches the progress indicator, which fetchCreditCard does not open.
     */
    private Callback<CardMessageResponse> callbackCardMessage = new Callback<CardMessageResponse>() {
        @Override
        public void success(CardMessageResponse cardMessageResponse, Response response) {
            if (isInForeground()) {
                // As for a saved card below, only a response with card data is a card.
                if (cardMessageResponse != null && cardMessageResponse.getCardData() != null) {
                    card = cardMessageResponse;
                    // Cache credit card
                    Prefs.storeCache(getApplicationContext(), card, "cacheCreditCard");

                    // Rebuilding both spinners reselects the expiration month and year from the
                    // fresh card data.
                    setupCardNumber();
                    setupMonthSpinner();
                    setupYearSpinner();
                }
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground())
                APIManager.handleFailure(activity, error);
        }
    };

    /**
     * Registered when a card already exists; passes the nonce to updatePaymentMethod.
     */
    private Braintree.PaymentMethodNonceListener updateListener = new Braintree.PaymentMethodNonceListener() {
        @Override
        public void onPaymentMethodNonce(String nonce) {
            APIManager.getAPIService(getApplicationContext()).updatePaymentMethod(Prefs.read(getApplicationContext(), "userAccessToken"), Prefs.read(getApplicationContext(), "userId"), nonce, callbackPaymentToken);
        }
    };

    /**
     * Registered when no card exists; passes the nonce to setPaymentMethod. Both listeners report
     * to callbackPaymentToken.
     */
    private Braintree.PaymentMethodNonceListener postListener = new Braintree.PaymentMethodNonceListener() {
        @Override
        public void onPaymentMethodNonce(String nonce) {
            APIManager.getAPIService(getApplicationContext()).setPaymentMethod(Prefs.read(getApplicationContext(), "userAccessToken"), Prefs.read(getApplicationContext(), "userId"), nonce, callbackPaymentToken);
        }
    };

    /**
     * Last step of a submission: on card data it refreshes the fields and cache and shows a
     * confirmation whose button dismisses it and leaves the screen.
     */
    private Callback<CardMessageResponse> callbackPaymentToken = new Callback<CardMessageResponse>() {
        @Override
        public void success(CardMessageResponse cardMessageResponse, Response response) {
            if (isInForeground()) {
                if (cardMessageResponse != null && cardMessageResponse.getCardData() != null) {
                    card = cardMessageResponse;

                    setupCardNumber();
                    setupMonthSpinner();
                    setupYearSpinner();

                    // Cache credit card
                    Prefs.storeCache(getApplicationContext(), card, "cacheCreditCard");

                    final AppetitPopupDialog dialog = new AppetitPopupDialog(AddChangeCardActivity.this);
                    dialog.setTitle(getString(R.string.info));
                    dialog.setDescription(getString(R.string.card_added));

                    dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            onBackPressed();
                        }
                    });
                    dialog.show();
                }
                // Closed whether or not card data came back, so a response without it ends the
                // submission silently.
                ProgressManager.getDefault().close(activity);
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
     * Starts the submission chain; the progress opened here is closed by callbackClientToken on a
     * missing token or failure, or later by callbackPaymentToken.
     */
    private void fetchClientToken() {
        ProgressManager.getDefault().show(activity);
        APIManager.getAPIService(getApplicationContext()).getClientToken(Prefs.read(activity, "userAccessToken"), Prefs.read(activity, "userId"), callbackClientToken);
    }

    private void fetchCreditCard() {
        APIManager.getAPIService(getApplicationContext()).getPaymentMethod(Prefs.read(getApplicationContext(), "userAccessToken"), Prefs.read(getApplicationContext(), "userId"), callbackCardMessage);
    }

    /**
     * Removes both listeners before adding one, so repeated submissions on the reused Braintree
     * instance leave a single listener and each nonce is sent once; errors from removal are
     * ignored. Needs braintree to be set, which callbackClientToken ensures before reaching here.
     */
    private void setupBraintreeListener() {
        if (card != null) {
            try {
                braintree.removeListener(postListener);
            } catch (Throwable e) {
            }
            try {
                braintree.removeListener(updateListener);
            } catch (Throwable e) {
            }
            braintree.addListener(updateListener);
        } else {
            try {
                braintree.removeListener(postListener);
            } catch (Throwable e) {
            }
            try {
                braintree.removeListener(updateListener);
            } catch (Throwable e) {
            }
            braintree.addListener(postListener);
        }
    }

    private void setupCardNumber() {
        // Requires card and its card data to be non-null. The masked number goes into the editable
        // field, and the click handler in initializeViews clears it.
        etCreditCardNumber.setText(card.getCardData().getMaskedNumber());
    }

    private void setupPaymentMethodNonce() {
        String cardNumber = etCreditCardNumber.getText().toString();
        // The month is zero-padded from the spinner position: position 3 gives "03", followed by a
        // slash and the year text as shown.
        String expirationDate = String.format("%02d", selectedMonth) + "/" + tvExpirationYear.getText().toString();
        String cvv = etCvcCvv.getText().toString();
        String postalCode = etZip.getText().toString();

        CardBuilder cardBuilder = new CardBuilder();
        cardBuilder.cardNumber(cardNumber).cvv(cvv).postalCode(postalCode).expirationDate(expirationDate);

        // Must come before tokenize so the nonce it produces reaches the right listener.
        setupBraintreeListener();

        braintree.startThreeDSecureVerification(activity, 100, cardBuilder, "100");
        // Both calls use the same builder; the nonce is delivered through the listener set above,
        // not returned here.
        braintree.tokenize(cardBuilder);
    }

    public void initializeViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        btnDone = (Button) findViewById(R.id.btn_add_card_done);
        btnDone.setOnClickListener(this);

        tvExpirationMonth = (TextView) findViewById(R.id.tv_add_card_expiration_month);
        tvExpirationMonth.setOnClickListener(this);

        tvExpirationYear = (TextView) findViewById(R.id.tv_add_card_expiration_year);
        tvExpirationYear.setOnClickListener(this);

        tvExpirationTitle = (TextView) findViewById(R.id.tv_add_card_expiration_title);

        etCreditCardNumber = (EditText) findViewById(R.id.et_add_card_credit_card);
        etCreditCardNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An asterisk marks the masked number from the server. Tapping it clears the
                // number, both expiration fields and the CVV so a whole new card is entered, while
                // the postal code is kept.
                if (etCreditCardNumber.getText().toString().contains("*")) {
                    etCreditCardNumber.setText(null);
                    spinnerExpirationMonth.setSelection(0);
                    spinnerExpirationYear.setSelection(0);
                    tvExpirationYear.setText("");
                    tvExpirationMonth.setText("");
                    etCvcCvv.setText("");
                }
            }
        });
        etZip = (EditText) findViewById(R.id.et_add_card_zip);
        etCvcCvv = (EditText) findViewById(R.id.et_add_card_cvv);

        spinnerExpirationMonth = (Spinner) findViewById(R.id.spinner_expiration_month);
        spinnerExpirationYear = (Spinner) findViewById(R.id.spinner_expiration_year);

        expirationMonthHolder = (LinearLayout) findViewById(R.id.add_card_expiration_month_holder);
        expirationMonthHolder.setOnClickListener(this);
        expirationYearHolder = (LinearLayout) findViewById(R.id.add_card_expiration_year_holder);
        expirationYearHolder.setOnClickListener(this);

        tvCreditCardNumberTitle = (TextView) findViewById(R.id.tv_credit_card_number_title);
        tvCvcCvvTitle = (TextView) findViewById(R.id.tv_add_card_cvv_title);
        tvZipTitle = (TextView) findViewById(R.id.tv_zip_title);

        // Loads the card cached on an earlier visit, so onCreate can fill the fields before the
        // server answers; onCreate treats null as no card.
        card = (CardMessageResponse) Prefs.readCache(getApplicationContext(), "cacheCreditCard", new TypeToken<CardMessageResponse>() {
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keep the entered postal code locally
        Prefs.save(activity, "cardPostalCode", etZip.getText().toString().trim());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_card_expiration_month_holder:
            case R.id.tv_add_card_expiration_month:
                spinnerExpirationMonth.performClick();
                break;
            case R.id.add_card_expiration_year_holder:
            case R.id.tv_add_card_expiration_year:
                spinnerExpirationYear.performClick();
                break;
            case R.id.btn_add_card_done:
                hideSoftKeyboard();
                // All four must be non-empty, while the postal code is optional. The expiration
                // check reads the text views that the spinner listeners and card setup fill.
                if (etCreditCardNumber.length() > 0 && etCvcCvv.length() > 0 && tvExpirationMonth.length() > 0 && tvExpirationYear.length() > 0) {
                    fetchClientToken();
                } else {
                    AppetitPopupDialog dialog = new AppetitPopupDialog(AddChangeCardActivity.this);
                    dialog.setDescription(getString(R.string.input_fields_required));
                    dialog.show();
                }
                break;
        }
    }

    /**
     * Entries are a blank at position 0, then this year and the next fifteen, 17 in all; choosing
     * the blank clears the year text.
     */
    private void setupYearSpinner() {
        final List<String> years = new ArrayList<>();
        years.clear();
        int thisYear = DateTime.now().getYear();
        years.add("");
        for (int i = thisYear; i <= thisYear + 15; i++) {
            years.add("" + i);
        }
        expirationYearAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, years);
        expirationYearAdapter.setDropDownViewResource(R.layout.dropdown_item);
        spinnerExpirationYear.setAdapter(expirationYearAdapter);
        spinnerExpirationYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                if (position != 0)
                    tvExpirationYear.setText(years.get(position));
                else
                    tvExpirationYear.setText(null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                tvExpirationYear.setText(null);
            }
        });
        // The year text is set from the card even when the card's year is not in the list, in
        // which case the loop selects no entry.
        if (card != null) {
            tvExpirationYear.setText(card.getCardData().getExpirationYear());

            for (int i = 0; i < years.size(); i++) {
                // The blank entry is skipped because parsing an empty string throws
                // NumberFormatException; the card's year must itself be numeric.
                if (!years.get(i).equals("")) {
                    if (Integer.parseInt(card.getCardData().getExpirationYear()) == Integer.parseInt(years.get(i))) {
                        spinnerExpirationYear.setSelection(i);
                        break;
                    }
                }
            }
        }
    }

    private void setupMonthSpinner() {
        final List<String> months = new ArrayList<>();
        months.add("");
        for (int i = 1; i <= 12; i++) {
            // Each label is the first three characters of Helper.getMonthName, so each name must
            // have at least three characters or substring throws.
            months.add(Helper.getMonthName(i).substring(0, 3));
        }
        expirationMonthAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, months);
        expirationMonthAdapter.setDropDownViewResource(R.layout.dropdown_item);
        spinnerExpirationMonth.setAdapter(expirationMonthAdapter);
        spinnerExpirationMonth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                if (position != 0) {
                    tvExpirationMonth.setText(months.get(position));
                    // Position doubles as the month number because entry 0 is blank.
                    selectedMonth = position;
                } else {
                    tvExpirationMonth.setText(null);
                    selectedMonth = -1;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                tvExpirationMonth.setText(null);
                selectedMonth = -1;
            }
        });
        if (card != null) {
            // The card's numeric month is used directly as the position: month 7 selects entry 7,
            // the label of the seventh month.
            spinnerExpirationMonth.setSelection(Integer.parseInt(card.getCardData().getExpirationMonth()));
            // The text field gets the card's month number rather than the three-letter label.
            tvExpirationMonth.setText(""+card.getCardData().getExpirationMonth());
        }
    }

    /**
     * Each watcher fades a field's title in only while it is hidden, so typing more characters
     * does not replay the animation; emptying the field fades it out every time.
     */
    public void titlesToggleOnTextChanged() {
        etCreditCardNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    if (tvCreditCardNumberTitle.getVisibility() == View.INVISIBLE) {
                        tvCreditCardNumberTitle.startAnimation(Animations.fadeInAnim);
                        tvCreditCardNumberTitle.setVisibility(View.VISIBLE);
                    }
                } else {
                    tvCreditCardNumberTitle.startAnimation(Animations.fadeOutAnim);
                    tvCreditCardNumberTitle.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Same rule for the CVV title.
        etCvcCvv.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    if (tvCvcCvvTitle.getVisibility() == View.INVISIBLE) {
                        tvCvcCvvTitle.startAnimation(Animations.fadeInAnim);
                        tvCvcCvvTitle.setVisibility(View.VISIBLE);
                    }
                } else {
                    tvCvcCvvTitle.startAnimation(Animations.fadeOutAnim);
                    tvCvcCvvTitle.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Same rule for the zip title, which setupZipCode also sets without animation.
        etZip.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    if (tvZipTitle.getVisibility() == View.INVISIBLE) {
                        tvZipTitle.startAnimation(Animations.fadeInAnim);
                        tvZipTitle.setVisibility(View.VISIBLE);
                    }
                } else {
                    tvZipTitle.startAnimation(Animations.fadeOutAnim);
                    tvZipTitle.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }
}
