/*
 * Entry screen for signing in or signing up. On creation it calls Prefs.clearAllPreferences,
 * prepares Facebook login through the inherited setupFacebook, and wires every control to onClick.
 * onClick either starts the Facebook login flow or opens the email login, registration, terms or
 * privacy screen. The Facebook result comes back through onActivityResult and is passed to the
 * inherited callbackManager. App events are activated while the screen is resumed.
 */
package hr.valviro.appetit.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;

import hr.valviro.appetit.R;
import hr.valviro.appetit.helper.NavigationManager;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.helper.ProgressManager;

import java.util.Arrays;

public class SplashConnect extends BaseActivity implements View.OnClickListener {

    private LinearLayout btnLoginEmail;
    private LinearLayout btnLoginFacebook;
    private Button btnRegisterEmail;
    private ImageButton btnRegisterEmailArrow;
    private TextView tvTermsDescription;
    private TextView tvTermsOfService;
    private TextView tvPrivacyPolicy;

    /**
     * NEW_TASK together with CLEAR_TASK removes the activities already in the task, so this screen
     * becomes the task's only one and Back does not return to an earlier screen.
     */
    public static Intent newInstance(Context activity) {
        Intent callingIntent = new Intent(activity, SplashConnect.class);
        callingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return callingIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_connect_2);

        // The clearing runs on every creation of this screen, before Facebook setup and view
        // wiring.
        Prefs.clearAllPreferences(this);
        setupFacebook();
        initializeElements();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The login result is forwarded only when the inherited callbackManager has been set,
        // letting it deliver the outcome of the Facebook flow started in onClick.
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

        // Pairs with activateApp in onResume, so app events cover only the time this screen is
        // resumed.
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_splash_connect_login_with_facebook:
                //Facebook login
                ProgressManager.getDefault().show(activity);
                // An existing Facebook token is logged out first, so the request below starts a
                // new login with the listed read permissions instead of keeping the previous
                // session. The progress indicator shown above is not closed in this file.
                if (AccessToken.getCurrentAccessToken() != null) {
                    LoginManager.getInstance().logOut();
                }
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "user_likes", "user_friends", "user_photos", "email"));
                break;
            case R.id.btn_splash_connect_login_with_email:
                //Email login
                NavigationManager.startActivity(activity, new Intent(this, SplashConnectEmail.class));
                break;
            case R.id.btn_splash_connect_register_with_email:
                NavigationManager.startActivity(activity, new Intent(this, RegisterAccountDetails.class));
                break;
            // The arrow and the text button lead to the same registration screen.
            case R.id.btn_splash_connect_register_with_email_arrow:
                NavigationManager.startActivity(activity, new Intent(this, RegisterAccountDetails.class));
                break;
            case R.id.tv_register_account_terms_of_service:
                NavigationManager.startActivity(activity, new Intent(this, TermsOfService.class));
                break;
            case R.id.tv_register_account_privacy_policy:
                NavigationManager.startActivity(activity, new Intent(this, PrivacyPolicy.class));
                break;
        }
    }

    public void initializeElements() {

        btnLoginEmail = (LinearLayout) findViewById(R.id.btn_splash_connect_login_with_email);
        btnLoginFacebook = (LinearLayout) findViewById(R.id.btn_splash_connect_login_with_facebook);
        btnLoginFacebook.setOnClickListener(this);
        btnLoginEmail.setOnClickListener(this);
        btnRegisterEmail = (Button) findViewById(R.id.btn_splash_connect_register_with_email);
        btnRegisterEmail.setOnClickListener(this);
        btnRegisterEmailArrow = (ImageButton) findViewById(R.id.btn_splash_connect_register_with_email_arrow);
        btnRegisterEmailArrow.setOnClickListener(this);
        // The terms description view is looked up but gets no click listener; only the two links
        // inside the terms area react.
        tvTermsDescription = (TextView) findViewById(R.id.tv_register_account_terms);
        tvTermsOfService = (TextView) findViewById(R.id.tv_register_account_terms_of_service);
        tvTermsOfService.setOnClickListener(this);
        tvPrivacyPolicy = (TextView) findViewById(R.id.tv_register_account_privacy_policy);
        tvPrivacyPolicy.setOnClickListener(this);
    }
}
