/*
 * Lets the user request a password reset by entering an email address. Pressing the reset button
 * checks the address locally, then sends it with the stored access token and user id to
 * userForgotPassword while a progress indicator shows. The server's message appears in a popup,
 * and its OK button closes the screen. A focus listener switches the email icon between its active
 * and normal images.
 */
package hr.valviro.appetit.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import hr.valviro.appetit.R;
import hr.valviro.appetit.api.APIManager;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.helper.ProgressManager;
import hr.valviro.appetit.models.KeyMessageResponse;
import hr.valviro.appetit.other.AppetitPopupDialog;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * In this activity user is able to recover its password. It is
 * simple activity with only one field, user email.
 */

public class ForgotPassword extends BaseActivity implements View.OnClickListener,
        View.OnFocusChangeListener {

    /**
     * Activity's views
     */
    private Toolbar toolbar;
    private EditText etEmail;
    private ImageView imgIconEmail;
    private Button btnResetPassword;

    /**
     * Initialises activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgot_password);
        // Wires the click and focus listeners that drive the rest of the activity.
        initializeElements();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btn_forgot_password_reset_password:
                // Hides the keyboard first so it does not cover the progress indicator or the
                // popup.
                hideSoftKeyboard();
                // Created on every click but only shown when the email is rejected.
                final AppetitPopupDialog dialog = new AppetitPopupDialog(this);
                // An empty field fails the length check without reaching the email format check.
                if ((etEmail.length() > 0) && Helper.isEmailValid(etEmail.getText().toString())) {
                    ProgressManager.getDefault().show(activity);
                    APIManager.getAPIService(getApplicationContext()).userForgotPassword(
                            Prefs.readFromPreferences(this, USER_ACCESS_TOKEN, "false"),
                            Prefs.readFromPreferences(this, USER_ID, "false"),
                            etEmail.getText().toString(),
                            callback);
                } else {
                    // The same warning is shown for an empty field and for a badly formatted
                    // address.
                    dialog.setTitle(getString(R.string.warning));
                    dialog.setDescription(getString(R.string.email_format_invalid));
                    dialog.show();
                }
                break;
        }
    }

    /**
     * Implementation of basic method of OnFocusChangeListener class
     *
     * This method shows the email input field's icon as active while
     * the field has focus
     *
     * @param v is EditText view.
     * @param hasFocus is true if user is currently focusing on this view
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Any loss of focus resets the icon to the normal image; only etEmail registers this
        // listener.
        if ((v.getId() == R.id.et_forgot_password_email) && hasFocus)
                imgIconEmail.setImageResource(R.drawable.email_active);
        else
            imgIconEmail.setImageResource(R.drawable.email);
    }

    /**
     * Init user interface elements
     */
    public void initializeElements() {
        btnResetPassword = (Button) findViewById(R.id.btn_forgot_password_reset_password);
        btnResetPassword.setOnClickListener(this);
        etEmail = (EditText) findViewById(R.id.et_forgot_password_email);
        etEmail.setOnFocusChangeListener(this);
        imgIconEmail = (ImageView) findViewById(R.id.img_forgot_password_email);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * Retrofit callback object that handles response from the server for this activity
     */
    private Callback<KeyMessageResponse> callback = new Callback<KeyMessageResponse>() {
        @Override
        public void success(KeyMessageResponse apiResponse, Response response) {
            // Ignores the response if the activity is no longer in the foreground.
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);
                final AppetitPopupDialog dialog = new AppetitPopupDialog(ForgotPassword.this);
                dialog.setTitle(getString(R.string.info));
                // The text shown comes from the server response itself.
                dialog.setDescription(apiResponse.getMessage());
                // Replaces the OK action so that confirming the message both dismisses the popup
                // and leaves the screen.
                dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        onBackPressed();
                    }
                });
                dialog.show();
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                // Reports the error, then closes the progress indicator; the user stays on the
                // screen and can try again.
                APIManager.handleFailure(activity, error);
                ProgressManager.getDefault().close(activity);
            }
        }
    };
}
