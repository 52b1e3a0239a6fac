/*
 * Screen for viewing the user's active promotional code and applying a new one. On creation it
 * shows a progress indicator and asks the API for the active code, filling the description and the
 * input field with it. Save checks for non-empty input, asks for the active code again, and either
 * confirms replacement in a yes/no dialog or applies the code at once. A successful apply shows a
 * dialog and, when the activity was started with the "extra_result" flag, returns the code's name,
 * discount and description as the activity result. Callbacks touch the views only while the
 * activity is in the foreground.
 */
package hr.valviro.appetit.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import hr.valviro.appetit.R;
import hr.valviro.appetit.api.APIManager;
import hr.valviro.appetit.helper.Animations;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.helper.ProgressManager;
import hr.valviro.appetit.models.PromoCodeResponse;
import hr.valviro.appetit.other.AppetitPopupDialog;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PromotionalCode extends BaseActivity implements View.OnClickListener{
    private Toolbar toolbar;
    private EditText etPromoCode;
    private TextView tvPromoCodeTitle;
    private TextView tvPromoCodeDescription;
    private Button btnSave;
    private AppetitPopupDialog dialog;
    /**
     * Read from the "extra_result" boolean extra; stays false when the intent has no extras, so a
     * successful apply then only shows its dialog and sets no result.
     */
    private boolean isForResult = false;

    /**
     * Opens the screen with the navigation drawer position 3.
     */
    public static Intent newInstance(Context context) {
        return newInstance(context, 3);
    }

    /**
     * The intent carries only the drawer position, not "extra_result", so a caller wanting a
     * result must add that extra itself.
     */
    public static Intent newInstance(Context context, int navigationDrawerPosition) {
        Intent fragmentIntent = new Intent(context, PromotionalCode.class);
        fragmentIntent.putExtra(KEY_NAVIGATION_DRAWER_POSITION, navigationDrawerPosition);
        return fragmentIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotional_code);

        getAllExtras();
        // Views must be bound before the drawer setup uses the toolbar and before the text watcher
        // is attached to the input field.
        initializeViews();
        new Helper().setDrawer(this, getApplicationContext(), toolbar, true);
        dialog = new AppetitPopupDialog(this);
        titlesToggleOnTextChanged();

        // The indicator stays open until one of the callbacks of the initial request closes it.
        ProgressManager.getDefault().show(activity);
        fetchActivePromoCode();
    }

    private void getAllExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            isForResult = extras.getBoolean("extra_result", false);
        }
    }

    /**
     * Sends the stored access token and user id; the result arrives in callbackActivePromoCode.
     */
    private void fetchActivePromoCode() {
        APIManager.getAPIService(getApplicationContext()).activePromoCode(Prefs.read(activity, USER_ACCESS_TOKEN),
                Prefs.read(activity, USER_ID), callbackActivePromoCode);
    }

    /**
     * Same request as fetchActivePromoCode, but its result drives the apply flow in
     * callbackActivePromoCodeBeforePost.
     */
    private void fetchActivePromoCodeBeforePost() {
        APIManager.getAPIService(getApplicationContext()).activePromoCode(Prefs.read(activity, USER_ACCESS_TOKEN),
                Prefs.read(activity, USER_ID), callbackActivePromoCodeBeforePost);
    }

    /**
     * Handles the initial load: when a code is active, its description fades in and its name is
     * put in the input field.
     */
    private Callback<PromoCodeResponse> callbackActivePromoCode = new Callback<PromoCodeResponse>() {
        @Override
        public void success(PromoCodeResponse promoCodeResponse, Response response) {
                if (isInForeground()) {

                    // With no response or no code, the views are left as they are and only the
                    // indicator is closed.
                    if (promoCodeResponse != null && promoCodeResponse.getPromoCode() != null) {
                        tvPromoCodeDescription.setText(promoCodeResponse.getPromoCode().getDescription());
                        tvPromoCodeDescription.startAnimation(Animations.fadeInAnim);
                        tvPromoCodeDescription.setVisibility(View.VISIBLE);
                        // Setting the text fires the text watcher, which shows the small title
                        // above the field.
                        etPromoCode.setText(promoCodeResponse.getPromoCode().getName());
                    }
                    ProgressManager.getDefault().close(activity);
                }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);
                APIManager.handleFailure(activity, error);
                // Hiding the description keeps a failed load from leaving stale text on screen.
                tvPromoCodeDescription.setVisibility(View.INVISIBLE);

            }
        }
    };

    private Callback<PromoCodeResponse> callbackActivePromoCodeBeforePost = new Callback<PromoCodeResponse>() {
        @Override
        public void success(PromoCodeResponse promoCodeResponse, Response response) {
            if (isInForeground()) {
                // A response with a code means an active code already exists, so the user must
                // confirm before it is replaced. No response or no code goes straight to applying,
                // with the progress indicator still open from checkPromoCode.
                if (promoCodeResponse != null && promoCodeResponse.getPromoCode() != null) {
                    ProgressManager.getDefault().close(activity);
                    // onClick hid the description before checkPromoCode, so it normally fades in
                    // here; if it is already visible, only its text is updated, with no animation.
                    if(tvPromoCodeDescription.getVisibility() == View.INVISIBLE) {
                        tvPromoCodeDescription.setText(promoCodeResponse.getPromoCode().getDescription());
                        tvPromoCodeDescription.startAnimation(Animations.fadeInAnim);
                        tvPromoCodeDescription.setVisibility(View.VISIBLE);
                    } else {
                        tvPromoCodeDescription.setText(promoCodeResponse.getPromoCode().getDescription());
                    }
                    final AppetitPopupDialog dialog = new AppetitPopupDialog(PromotionalCode.this);
                    dialog.setDescription(getString(R.string.promo_code_active_exist));
                    dialog.setPositiveButtonText(getString(R.string.yes));
                    dialog.setNegativeButtonText(getString(R.string.no));
                    dialog.setPositiveNegativeButtons(true);
                    // Only the positive button gets a listener here; choosing it applies whatever
                    // text is in the field at that moment.
                    dialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reopened because the indicator was closed above when the dialog
                            // appeared; callbackPromoPosted closes it again.
                            ProgressManager.getDefault().show(activity);
                            APIManager.getAPIService(getApplicationContext()).applyPromoCode(Prefs.read(getApplicationContext(), USER_ACCESS_TOKEN),
                                    Prefs.read(getApplicationContext(), USER_ID), etPromoCode.getText().toString(), callbackPromoPosted);
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else {
                    APIManager.getAPIService(getApplicationContext()).applyPromoCode(Prefs.read(getApplicationContext(), USER_ACCESS_TOKEN),
                            Prefs.read(getApplicationContext(), USER_ID), etPromoCode.getText().toString(), callbackPromoPosted);
                }
            }
        }
        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);
                APIManager.handleFailure(activity, error);
                tvPromoCodeDescription.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Handles the result of applying a code, from either the confirmation dialog or the direct
     * path.
     */
    private Callback<PromoCodeResponse> callbackPromoPosted = new Callback<PromoCodeResponse>() {
        @Override
        public void success(final PromoCodeResponse promoCodeResponse, Response response) {
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);
                if (promoCodeResponse != null && promoCodeResponse.getPromoCode() != null) {
                    // The description is set before the dialog, so it already holds the applied
                    // code's text when it fades in below.
                    tvPromoCodeDescription.setText(promoCodeResponse.getPromoCode().getDescription());
                    final AppetitPopupDialog dialog = new AppetitPopupDialog(PromotionalCode.this);
                    dialog.setTitle(getString(R.string.success));
                    dialog.setDescription(promoCodeResponse.getPromoCode().getDescription());
                    dialog.show();
                    // Without the flag, the OK button keeps the dialog's own behaviour and the
                    // screen stays open.
                    if (isForResult) {
                        dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent returnIntent = new Intent();
                                // The caller receives the code's name, discount and description
                                // under these three keys.
                                returnIntent.putExtra("result_promo", promoCodeResponse.getPromoCode().getName());
                                returnIntent.putExtra("result_promo_discount", promoCodeResponse.getPromoCode().getDiscount());
                                returnIntent.putExtra("result_promo_description", promoCodeResponse.getPromoCode().getDescription());
                                setResult(Activity.RESULT_OK, returnIntent);
                                dialog.dismiss();
                                // Called after setResult so the result is in place when the
                                // activity closes.
                                onBackPressed();
                            }
                        });
                    }
                    // Fades the description in only if it is hidden, which avoids replaying the
                    // animation when it is already shown.
                    if(tvPromoCodeDescription.getVisibility() == View.INVISIBLE) {
                        tvPromoCodeDescription.startAnimation(Animations.fadeInAnim);
                        tvPromoCodeDescription.setVisibility(View.VISIBLE);
                    }
                } else {
                    // A null response (or one without a code) from applying is treated as a
                    // rejected code.
                    final AppetitPopupDialog dialog = new AppetitPopupDialog(PromotionalCode.this);
                    dialog.setDescription(getString(R.string.wrong_promo_description));
                    dialog.show();
                }
            }
        }
        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                // Unlike the other failure handlers, this one leaves the description's visibility
                // unchanged.
                ProgressManager.getDefault().close(activity);
                APIManager.handleFailure(activity, error);
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_promotional_code_save:
                hideSoftKeyboard();
                // Hidden first so that a later successful lookup or apply can fade the description
                // back in.
                tvPromoCodeDescription.setVisibility(View.INVISIBLE);
                checkPromoCode();
                break;
            default:
                break;
        }
    }

    private void checkPromoCode() {
        // Any character counts, whitespace included: a field holding two spaces has length 2 and
        // is sent to the server.
        if (etPromoCode.length() > 0) {
            // Restores the normal background and hint colour in case an earlier empty submit
            // marked the field as required.
            etPromoCode.setBackgroundResource(R.drawable.button_bg_send_report_2);
            etPromoCode.setHintTextColor(getResources().getColor(R.color.input_text_color_hint));
            ProgressManager.getDefault().show(activity);
            fetchActivePromoCodeBeforePost();
        } else {
            // Marks the field as required and reuses the dialog created in onCreate to ask for a
            // code.
            etPromoCode.setBackgroundResource(R.drawable.button_bg_send_report_2_required);
            etPromoCode.setHintTextColor(getResources().getColor(R.color.appetit_logo));
            dialog.setDescription(getString(R.string.please_enter_code));
            dialog.show();
        }
    }

    public void initializeViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        etPromoCode = (EditText) findViewById(R.id.et_promotional_code);
        tvPromoCodeTitle = (TextView) findViewById(R.id.tv_promotional_code_title_small);
        tvPromoCodeDescription = (TextView) findViewById(R.id.tv_promotional_code_description);
        btnSave = (Button) findViewById(R.id.btn_promotional_code_save);
        // The activity is the listener, so clicks arrive in onClick and are routed by view id.
        btnSave.setOnClickListener(this);
    }

    public void titlesToggleOnTextChanged() {
        etPromoCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing "A" fades the title in, typing "AB" changes nothing because it is already
                // visible, and deleting back to empty fades it out.
                if (s.length() > 0) {
                    if(tvPromoCodeTitle.getVisibility() == View.INVISIBLE) {
                        tvPromoCodeTitle.startAnimation(Animations.fadeInAnim);
                        tvPromoCodeTitle.setVisibility(View.VISIBLE);
                    }
                } else {
                    // The fade-out runs on every change to empty, even when the title is already
                    // hidden.
                    tvPromoCodeTitle.startAnimation(Animations.fadeOutAnim);
                    tvPromoCodeTitle.setVisibility(View.INVISIBLE);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }
}
