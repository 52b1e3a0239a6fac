/*
 * Shows the meal, cook and order id passed in the launching intent and sends the user's written
 * complaint about that order to the API. onCreate must find the views first and read the extras
 * next, because setupData writes the extras' fields into those views. Submitting requires a
 * non-empty description. A success shows a dialog whose OK button records REPORT_SENT as "1" and
 * goes back. Answers arriving while the screen is not in the foreground are ignored.
 */
package hr.valviro.appetit.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import hr.valviro.appetit.R;
import hr.valviro.appetit.api.APIManager;
import hr.valviro.appetit.helper.ContentManager;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.models.AddReportResponse;
import hr.valviro.appetit.other.AppetitPopupDialog;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Activity used to initiate a report ticket for the meal
 */
public class ReportAProblem extends BaseActivity implements View.OnClickListener {
    private Toolbar toolbar;
    private Button btnSendReport;
    private Button btnCancelReport;
    private TextView tvCookName, tvMealName, tvOrderId;
    private ImageView ivImage;
    private EditText etDescription;
    //data
    private String mealId, mealName, cookName, cookId, cookImgUrl, orderId;

    /**
     * Handles the logic for onCreate event
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_a_problem);
        // This order matters: setupData reads both the view fields set here and the data fields
        // set by getAllExtras.
        initializeViews();
        getAllExtras();
        setupData();
    }

    /**
     * Get all necessary extras from an intent
     */
    private void getAllExtras() {
        Bundle extras = getIntent().getExtras();
        // With no extras every data field stays null, and the report is later sent with null cook,
        // meal and order ids.
        if (extras != null) {
            cookId = extras.getString("cookId");
            mealId = extras.getString(MEAL_ID);
            mealName = extras.getString("mealName");
            cookName = extras.getString("cookName");
            cookImgUrl = extras.getString("cookImgUrl");
            orderId = extras.getString(ORDER_ID);
        }
    }

    //callback for a submit report
    private Callback<AddReportResponse> callback = new Callback<AddReportResponse>() {
        @Override
        public void success(AddReportResponse addReportResponse, Response response) {
            // If the screen is not in the foreground, nothing is shown and REPORT_SENT is not
            // written.
            if (isInForeground()) {
                final AppetitPopupDialog dialog = new AppetitPopupDialog(ReportAProblem.this);
                dialog.setTitle(getString(R.string.success));
                // The back key and taps outside cannot close this dialog, so the user must press
                // OK.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setDescription(getString(R.string.thank_you_feedback));
                dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // set true reportSent if new report successfully sent
                        Prefs.save(activity, REPORT_SENT, "1");
                        // Because the dialog is never dismissed directly, leaving the screen here
                        // takes the dialog with it.
                        onBackPressed();
                    }
                });
                dialog.show();

            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                APIManager.handleFailure(activity, error);
            }
        }
    };

    /**
     * Setup data on view, etc.
     */
    private void setupData() {
        tvMealName.setText(mealName);
        tvCookName.setText(cookName);
        // cookImgUrl may be null when the extra was absent; how that case is handled is left to
        // ContentManager.
        ContentManager.loadImage(this, cookImgUrl, ivImage);
        // For example, with order id "42" the line reads the order_id string, a space, then "42";
        // a missing id is concatenated as "null".
        tvOrderId.setText(getString(R.string.order_id) + " " + orderId);
    }

    /**
     * Handles the logic for click event
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_report_a_problem_submit:
                // The keyboard is hidden first so it does not cover the validation popup or the
                // success dialog.
                hideSoftKeyboard();
                reportAProblem();
                break;
        }
    }

    /**
     * Sends a report about a problem with an order
     */
    private void reportAProblem() {
        AppetitPopupDialog dialog = new AppetitPopupDialog(this);
        // A completely empty field shows the popup and the red required background, and no request
        // is made.
        if (etDescription.length() == 0) {
            dialog.setDescription(getString(R.string.explanation_required));
            etDescription.setBackgroundResource(R.drawable.button_bg_send_report_2_required);
            etDescription.setHintTextColor(getResources().getColor(R.color.appetit_logo));
            dialog.show();
        } else {
            // The normal background and hint colour are restored here, clearing the required
            // marking left by an earlier empty submit.
            etDescription.setBackgroundResource(R.drawable.button_bg_send_report_2);
            etDescription.setHintTextColor(getResources().getColor(R.color.input_text_color_hint));
            // The access token and user id come from preferences stored at login. Only the
            // description is trimmed before it is sent.
            APIManager.getAPIService(getApplicationContext())
                    .createReport(
                            Prefs.read(activity, USER_ACCESS_TOKEN),
                            Prefs.read(activity, USER_ID),
                            cookId,
                            etDescription.getText().toString().trim(),
                            mealId,
                            orderId,
                            callback
                    );
        }
    }

    /**
     * Initialize all view variables
     */
    public void initializeViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        new Helper().setDrawer(this, getApplicationContext(), toolbar, false);

        btnSendReport = (Button) findViewById(R.id.btn_report_a_problem_submit);
        // This button is the only view wired to onClick here, matching the single case handled
        // there.
        btnSendReport.setOnClickListener(this);
        tvCookName = (TextView) findViewById(R.id.tv_report_a_problem_name);
        tvMealName = (TextView) findViewById(R.id.tv_report_a_problem_meal_name);
        ivImage = (ImageView) findViewById(R.id.iv_report_a_problem_image);
        etDescription = (EditText) findViewById(R.id.et_report_a_problem_description);
        tvOrderId = (TextView) findViewById(R.id.tv_report_a_problem_order_id);
    }
}
