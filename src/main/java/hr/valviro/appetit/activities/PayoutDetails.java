/*
 * Shows a seven-field payout form (name, address, city, state, IBAN, SWIFT), fills it from the
 * server's stored payment data and sends the edited values back. onCreate binds the views,
 * collects the fields into editTexts, attaches the drawer and the title-toggling watchers, then
 * starts the fetch. The fetch sets isPaymentDataEmpty when no payout details come back, and that
 * flag later decides whether saving calls addPaymentData or updatePaymentData. Both save paths
 * share callbackPayment, which shows the server's message and closes the screen once the user
 * acknowledges it.
 */
package hr.valviro.appetit.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import hr.valviro.appetit.R;
import hr.valviro.appetit.api.APIManager;
import hr.valviro.appetit.helper.Animations;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.helper.ProgressManager;
import hr.valviro.appetit.models.KeyMessageResponse;
import hr.valviro.appetit.models.PaymentDataResponse;
import hr.valviro.appetit.other.AppetitPopupDialog;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class PayoutDetails extends BaseActivity implements View.OnClickListener {

    private Toolbar toolbar;

    private EditText etFirstName, etLastName, etAddress, etCity, etState, etIban, etSwift;

    private Button btnSave;

    private List<EditText> editTexts;

    /**
     * Becomes true only when the fetch succeeds without payout details; a failed fetch leaves it
     * false, so a later save takes the update path.
     */
    private boolean isPaymentDataEmpty = false;

    /**
     * Shared result handler for both the add and the update request in savePayoutDetails. Views
     * are touched only while the activity is in the foreground, so a response arriving after the
     * user has left changes nothing on screen.
     */
    private retrofit.Callback<KeyMessageResponse> callbackPayment = new retrofit.Callback<KeyMessageResponse>() {
        @Override
        public void success(final KeyMessageResponse keyMessageResponse, Response response) {
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);

                final AppetitPopupDialog dialog = new AppetitPopupDialog(PayoutDetails.this);
                dialog.setTitle(getString(R.string.info));
                dialog.setDescription(keyMessageResponse.getMessage());
                dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The screen finishes only from the OK button, so it stays open until the
                        // user has seen the server's message.
                        PayoutDetails.this.finish();
                    }
                });
                dialog.show();

            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);

                // On failure the form stays open with its entered values, so the user can press
                // save again.
                APIManager.handleFailure(activity, error);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payout_details);

        initializeViews();

        // Must run after initializeViews, because it stores the field references that
        // checkInputFields and titlesToggleOnTextChanged later walk; before binding they would all
        // be null.
        fillEditTextArray();

        new Helper().setDrawer(this, getApplicationContext(), toolbar, false);

        titlesToggleOnTextChanged();

        // Runs last so the fetched values land in already bound fields, and each setText there
        // fires the watchers attached just above.
        fetchPayoutDetails();

    }

    private void fetchPayoutDetails() {
        ProgressManager.getDefault().show(activity);
        // The access token and user id are read from Prefs for this request; the progress
        // indicator shown above is closed in either callback, but only while the activity is in
        // the foreground.
        APIManager.getAPIService(activity).getPaymentData(Prefs.read(activity, USER_ACCESS_TOKEN), Prefs.read(activity, USER_ID), new retrofit.Callback<PaymentDataResponse>() {
            @Override
            public void success(PaymentDataResponse paymentDataResponse, Response response) {
                if (isInForeground()) {
                    // A null response or one with null payout details counts as no stored data,
                    // which marks the next save as an add instead of an update.
                    if (paymentDataResponse != null && paymentDataResponse.getPayoutDetails() != null) {
                        PaymentDataResponse.PayoutDetailsItem payout = paymentDataResponse.getPayoutDetails();

                        etFirstName.setText(payout.getFirstName());
                        etLastName.setText(payout.getLastName());
                        etAddress.setText(payout.getAddress());
                        etCity.setText(payout.getCity());
                        etSwift.setText(payout.getSwift());
                        etIban.setText(payout.getIban());
                        // Each setText fires that field's watcher, so titles fade in for fields
                        // that receive non-empty values.
                        etState.setText(payout.getState());
                    } else {
                        isPaymentDataEmpty = true;
                    }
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
        });
    }

    private void setExampleData() {
        etFirstName.setText("NekoIme");
        etLastName.setText("NekoPrezime");
        etAddress.setText("NekaAdresa");
        etCity.setText("NekiGrad");
        etSwift.setText("NekiSwift");
        etIban.setText("NekiIban");
        etState.setText("NekiState");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_payout_details_save:
                hideSoftKeyboard();
                // Validation runs first and highlights every empty field; nothing is sent unless
                // all seven have text.
                if (checkInputFields()) {
                    savePayoutDetails();
                }
                break;
        }
    }

    /**
     * Gives each empty field the required background and highlighted hint and restores the normal
     * look on filled ones, so highlights from an earlier attempt clear. Returns true only when all
     * seven fields are non-empty. Length counts whitespace, so a field holding only spaces passes
     * here while the value sent is trimmed.
     */
    private boolean checkInputFields() {

        for (EditText et : editTexts) {
            if (et.length() == 0) {
                et.setBackgroundResource(R.drawable.button_bg_send_report_2_required);
                et.setHintTextColor(getResources().getColor(R.color.appetit_logo));
            } else {
                et.setBackgroundResource(R.drawable.button_bg_send_report_2);
                et.setHintTextColor(getResources().getColor(R.color.input_text_color_hint));
            }
        }

        return (etFirstName.length() > 0 &&
                etLastName.length() > 0 &&
                etAddress.length() > 0 &&
                etCity.length() > 0 &&
                etState.length() > 0 &&
                etIban.length() > 0 &&
                etSwift.length() > 0);

    }

    /**
     * Picks the request by isPaymentDataEmpty: add when the fetch found no payout details, update
     * otherwise. Both send the same trimmed values in the order first name, last name, address,
     * city, state, IBAN, SWIFT, and both report to callbackPayment, which closes the progress
     * shown here.
     */
    private void savePayoutDetails() {
        ProgressManager.getDefault().show(activity);

        if (isPaymentDataEmpty) {
            APIManager.getAPIService(getApplicationContext()).addPaymentData(
                    Prefs.read(activity, USER_ACCESS_TOKEN),
                    Prefs.read(activity, USER_ID),
                    etFirstName.getText().toString().trim(),
                    etLastName.getText().toString().trim(),
                    etAddress.getText().toString().trim(),
                    etCity.getText().toString().trim(),
                    etState.getText().toString().trim(),
                    etIban.getText().toString().trim(),
                    etSwift.getText().toString().trim(),
                    callbackPayment);
        } else {
            APIManager.getAPIService(activity).updatePaymentData(
                    Prefs.read(activity, USER_ACCESS_TOKEN),
                    Prefs.read(activity, USER_ID),
                    etFirstName.getText().toString().trim(),
                    etLastName.getText().toString().trim(),
                    etAddress.getText().toString().trim(),
                    etCity.getText().toString().trim(),
                    etState.getText().toString().trim(),
                    etIban.getText().toString().trim(),
                    etSwift.getText().toString().trim(),
                    callbackPayment
            );
        }
    }

    public void initializeViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        btnSave = (Button) findViewById(R.id.btn_payout_details_save);
        btnSave.setOnClickListener(this);

        etFirstName = (EditText) findViewById(R.id.et_payout_details_first_name);
        etLastName = (EditText) findViewById(R.id.et_payout_details_last_name);
        etAddress = (EditText) findViewById(R.id.et_payout_details_address);
        etCity = (EditText) findViewById(R.id.et_payout_details_city);
        etState = (EditText) findViewById(R.id.et_payout_details_state);
        etIban = (EditText) findViewById(R.id.et_payout_details_iban);
        etSwift = (EditText) findViewById(R.id.et_payout_details_swift);
    }

    /**
     * The list holds every form field, and both checkInputFields and titlesToggleOnTextChanged
     * iterate it, so a field must be added here to be highlighted and to get a title toggle.
     */
    private void fillEditTextArray() {
        editTexts = new ArrayList<>();
        editTexts.add(etFirstName);
        editTexts.add(etLastName);
        editTexts.add(etAddress);
        editTexts.add(etCity);
        editTexts.add(etState);
        editTexts.add(etIban);
        editTexts.add(etSwift);
    }

    /**
     * Expects each field to sit in a LinearLayout whose first child is its title TextView; the
     * casts throw a ClassCastException if the layout differs.
     */
    private void titlesToggleOnTextChanged() {

        for (final EditText editText : editTexts) {
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    LinearLayout parent = (LinearLayout) editText.getParent();
                    TextView title = (TextView) parent.getChildAt(0);

                    if (title instanceof TextView && title != null) {
                        // Typing "A" into an empty field gives length 1 with the title INVISIBLE,
                        // so it fades in; typing "B" gives length 2 with the title already
                        // VISIBLE, so nothing restarts. Any change that leaves the field empty
                        // fades the title out.
                        if (s.length() > 0) {
                            if (title.getVisibility() == View.INVISIBLE) {
                                title.startAnimation(Animations.fadeInAnim);
                                title.setVisibility(View.VISIBLE);
                            }
                        } else {
                            title.startAnimation(Animations.fadeOutAnim);
                            title.setVisibility(View.INVISIBLE);
                        }
                    }

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

    }
}
