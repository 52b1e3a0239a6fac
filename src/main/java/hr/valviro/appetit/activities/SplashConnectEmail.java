/*
 * Email-and-password login screen that also offers Facebook login and a forgot-password link. A
 * login click hides the keyboard, requires both fields to be non-empty and the email to pass
 * Helper.isEmailValid, then shows progress and sends the credentials through APIManager. The
 * callback closes the progress, stores id, access token, email and staff flag in preferences, and
 * opens MainActivity. Focus changes swap the two field icons so that only the focused field's icon
 * is highlighted.
 */
package hr.valviro.appetit.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.facebook.AccessToken;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;

import hr.valviro.appetit.R;
import hr.valviro.appetit.api.APIManager;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.helper.NavigationManager;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.helper.ProgressManager;
import hr.valviro.appetit.models.UserLoggedResponse;
import hr.valviro.appetit.other.AppetitPopupDialog;

import java.util.Arrays;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SplashConnectEmail extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {

    private EditText etEmail;
    private EditText etPassword;
    private ImageView imgIconEmail;
    private ImageView imgIconPassword;
    private Button btnConnectFacebook;
    private ImageButton btnConnectFacebookArrow;
    private Button btnForgotPassword;
    private Button btnLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_connect_email);

        setupFacebook();
        initializeElements();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards the Facebook login result to the inherited callbackManager when it has been
        // set.
        if ( callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        //Setup AppEventsLogger for Facebook analytics
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with activateApp in onResume.
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_splash_connect_email_forgot_password:
                NavigationManager.startActivity(activity, new Intent(this, ForgotPassword.class));
                break;
            case R.id.btn_connect_login:
                hideSoftKeyboard();
                // Emptiness is checked before format: an empty email with a filled password gets
                // input_fields_required, not the format warning. Each failure shows a warning
                // popup and sends no request.
                if(checkInputFields()) {

                    if(Helper.isEmailValid(etEmail.getText().toString())) {

                        // This progress is closed in both callback branches, but only if the
                        // screen is still in the foreground.
                        ProgressManager.getDefault().show(activity);
                        APIManager.getAPIService(getApplicationContext()).userLogin(etEmail.getText().toString(), etPassword.getText().toString(), callback);
                    } else {
                        final AppetitPopupDialog dialog = new AppetitPopupDialog(this);
                        dialog.setTitle(getString(R.string.warning));
                        dialog.setDescription(getString(R.string.email_format_invalid));
                        dialog.show();
                    }
                } else {
                    final AppetitPopupDialog dialog = new AppetitPopupDialog(this);
                    dialog.setTitle(getString(R.string.warning));
                    dialog.setDescription(getString(R.string.input_fields_required));
                    dialog.show();
                }

                break;
            case R.id.btn_connect_email_facebook:
            // Both the button and its arrow start Facebook login, logging out any current token
            // first so the flow does not reuse the old session.
            case R.id.btn_connect_email_facebook_arrow:
                ProgressManager.getDefault().show(activity);
                if (AccessToken.getCurrentAccessToken() != null) {
                    LoginManager.getInstance().logOut();
                }
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "user_likes", "user_friends", "user_photos", "email"));
                break;
        }
    }

    /**
     * True only when both fields hold at least one character; whitespace counts as content.
     */
    public boolean checkInputFields() {
        if (etEmail.getText().length() > 0 && etPassword.getText().length() > 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only gaining focus matters; losing focus is ignored because each case sets both icons.
        if (hasFocus) {
            switch (v.getId()) {
                case R.id.et_email_login:
                    imgIconEmail.setImageResource(R.drawable.email_active);
                    imgIconPassword.setImageResource(R.drawable.password);
                    break;
               case R.id.et_password_login:
                    imgIconEmail.setImageResource(R.drawable.email);
                   imgIconPassword.setImageResource(R.drawable.password_active);
                    break;
            }
        }
    }

    public void initializeElements() {
        etEmail = (EditText) findViewById(R.id.et_email_login);
        etPassword = (EditText) findViewById(R.id.et_password_login);
        imgIconEmail = (ImageView) findViewById(R.id.connect_email_image);
        imgIconPassword = (ImageView) findViewById(R.id.connect_password_image);
        etEmail.setOnFocusChangeListener(this);
        etPassword.setOnFocusChangeListener(this);
        btnLogin = (Button) findViewById(R.id.btn_connect_login);
        btnLogin.setOnClickListener(this);
        btnForgotPassword = (Button) findViewById(R.id.btn_splash_connect_email_forgot_password);
        btnForgotPassword.setOnClickListener(this);
        btnConnectFacebook = (Button) findViewById(R.id.btn_connect_email_facebook);
        btnConnectFacebook.setOnClickListener(this);
        btnConnectFacebookArrow = (ImageButton) findViewById(R.id.btn_connect_email_facebook_arrow);
        btnConnectFacebookArrow.setOnClickListener(this);

        // Shows the up arrow in the action bar without a title.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * USER_FB "false" marks an email login. The email is read from the field when the response
     * arrives, not from the server, and the numeric id is stored as a string.
     */
    public void saveUserCredentials(UserLoggedResponse userLoggedResponse) {
        Prefs.saveToPreferences(getApplicationContext(), USER_FB, "false");
        Prefs.save(activity,USER_EMAIL, etEmail.getText().toString());
        Prefs.save(activity,USER_ID, String.valueOf(userLoggedResponse.getId()));
        Prefs.save(activity,USER_ACCESS_TOKEN, userLoggedResponse.getAccessToken());
        Prefs.save(activity, IS_STAFF, userLoggedResponse.getIsStaff());
    }

    /**
     * A success that arrives while the screen isn't in the foreground leaves the progress open,
     * stores no credentials and does not navigate.
     */
    private Callback<UserLoggedResponse> callback = new Callback<UserLoggedResponse>() {
        @Override
        public void success(UserLoggedResponse userLoggedResponse, Response response) {
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);

                //Save user credentials for later use
                saveUserCredentials(userLoggedResponse);

                //Go to activity
                NavigationManager.startActivity(activity, MainActivity.newInstance(getApplicationContext()));
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);
                // Error handling is delegated to APIManager.handleFailure after the progress is
                // closed.
                APIManager.handleFailure(activity, error);
            }
        }
    };
}
