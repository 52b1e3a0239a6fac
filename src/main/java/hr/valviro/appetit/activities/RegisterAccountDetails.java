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
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.helper.NavigationManager;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.helper.ProgressManager;
import hr.valviro.appetit.other.AppetitPopupDialog;

import java.util.Arrays;

// Class of Register account details activity.
// This class register email, password, first name and last name.
public class RegisterAccountDetails extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {

    //Butons.
    private Button btnNext;
    private Button btnConnectFacebook;
    private ImageButton btnConnectFacebookArrow;

    //EditTexts.
    private EditText etFirstName;
    private EditText etLastName;
    private EditText etEmail;
    private EditText etPassword;

    //ImageViews.
    private ImageView imgFirstName;
    private ImageView imgLastName;
    private ImageView imgEmail;
    private ImageView imgPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // **********************
        // View related code.
        // **********************
        setContentView(R.layout.activity_register_account_details);

        // Facebook is set up before the views are wired to the login buttons.
        setupFacebook();

        // Set initial view
        initializeElements();

    }

    // Forwards activity results to the Facebook callback manager.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are forwarded only once a callback manager exists.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    // Override on resume.
    @Override
    protected void onResume() {
        // Run super's on resume.
        super.onResume();

        // Facebook analytics
        AppEventsLogger.activateApp(this);

        // Preselect email if same is already in use.
        if (Prefs
                .readFromPreferences(getApplicationContext(), "emailTaken", "false")
                .equals("true")) {

            // Preselect email address text.
            etEmail.setSelected(true);
            // Focus moves to the email field and the cursor goes to the end of the text, so the
            // taken address can be edited.
            etEmail.requestFocus();
            etEmail.setFocusable(true);
            etEmail.setSelection(etEmail.length());

            // Delete the flag from preferences after handling it.
            Prefs.deleteFromPreferences(getApplicationContext(), "emailTaken");

        }

    }

    // Override on pause.
    @Override
    protected void onPause() {
        // Run super's on pause.
        super.onPause();

        // Facebook analytics
        AppEventsLogger.deactivateApp(this);

    }

    //On click on views.
    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.btn_details_next:
                hideSoftKeyboard();
                checkInputFields();
                break;
            case R.id.btn_register_account_connect_with_facebook_arrow:
            case R.id.btn_register_account_connect_with_facebook:
                hideSoftKeyboard();

                //Show progress. User waiting for facebook login.
                ProgressManager.getDefault().show(activity);
                // Any existing session is ended first, so each tap starts a new login with the
                // listed permissions.
                if (AccessToken.getCurrentAccessToken() != null) LoginManager.getInstance().logOut();
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "user_likes", "user_friends", "user_photos", "email"));

                break;
        }

    }

    // Returns true only if none of the fields is empty.
    public boolean areFieldsFilled() {

        // Only length is checked, so a field holding just spaces counts as filled.
        if (etFirstName.getText().length() > 0
                && etLastName.getText().length() > 0
                && etEmail.getText().length() > 0
                && etPassword.getText().length() > 0) {
            return true;
        }

        return false;
    }

    // Method checks all inserted inputs.
    public void checkInputFields() {

        StringBuilder errors = new StringBuilder();

        final AppetitPopupDialog dialog = new AppetitPopupDialog(this);

        if (!areFieldsFilled()) {

            dialog.setDescription(getString(R.string.input_fields_required));
            dialog.show();

        } else {

            if (etFirstName.length() < 3) {

            }
            if (etLastName.length() < 3) {

            }
            // Checks run in order: email format, then a minimum of 6 password characters. Only the
            // first failure is shown.
            if (!Helper.isEmailValid(etEmail.getText().toString())) {

                dialog.setDescription(getString(R.string.email_format_invalid));

                dialog.show();

            } else if (etPassword.length() < 6) {

                dialog.setDescription(getString(R.string.password_short));

                dialog.show();

            } else if (errors.length() > 0) {

                boolean visible = false;

                //If the email is taken display dialog and show message.
                if (visible) {
                    dialog.setDescription(getString(R.string.email_taken));
                    dialog.show();
                }

            } else {

                // If the error message is empty it means it's ok, then continue
                // to next activity and set all parameters.
                Intent intent = new Intent(this, RegisterAccountPicture.class);
                // Values are passed untrimmed to the picture step.
                intent.putExtra("firstName", etFirstName.getText().toString());
                intent.putExtra("lastName", etLastName.getText().toString());
                intent.putExtra("email", etEmail.getText().toString());
                intent.putExtra("password", etPassword.getText().toString());
                NavigationManager.startActivity(activity, intent);

            }
        }

    }

    // Method changes the input field icons on focus.
    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        // On gaining focus, every icon is reset and then only the focused field's icon is
        // highlighted. Losing focus needs no handling because the next gain resets all icons.
        if (hasFocus) {

            // Default icons.
            imgFirstName.setImageResource(R.drawable.first_name);
            imgLastName.setImageResource(R.drawable.first_name);
            imgEmail.setImageResource(R.drawable.email);
            imgPassword.setImageResource(R.drawable.password);

            switch (v.getId()) {

                case R.id.et_first_name:
                    //Change icon of first name.
                    imgFirstName.setImageResource(R.drawable.first_name_active);
                    break;
                case R.id.et_last_name:
                    //Change icon of last name.
                    imgLastName.setImageResource(R.drawable.first_name_active);
                    break;
                case R.id.et_email_register:
                    //Change icon of email.
                    imgEmail.setImageResource(R.drawable.email_active);
                    break;
                case R.id.et_password_register:
                    //Change icon of password.
                    imgPassword.setImageResource(R.drawable.password_active);
                    break;
            }

        }

    }

    // Method find view elements.
    public void initializeElements() {

        btnNext = (Button) findViewById(R.id.btn_details_next);
        btnNext.setOnClickListener(this);
        btnConnectFacebook = (Button) findViewById(R.id.btn_register_account_connect_with_facebook);
        btnConnectFacebook.setOnClickListener(this);
        btnConnectFacebookArrow = (ImageButton) findViewById(R.id.btn_register_account_connect_with_facebook_arrow);
        btnConnectFacebookArrow.setOnClickListener(this);

        etFirstName = (EditText) findViewById(R.id.et_first_name);
        etLastName = (EditText) findViewById(R.id.et_last_name);
        etEmail = (EditText) findViewById(R.id.et_email_register);
        etPassword = (EditText) findViewById(R.id.et_password_register);

        imgFirstName = (ImageView) findViewById(R.id.register_first_name_image);
        imgLastName = (ImageView) findViewById(R.id.register_last_name_image);
        imgEmail = (ImageView) findViewById(R.id.register_email_image);
        imgPassword = (ImageView) findViewById(R.id.register_password_image);

        // Focus listeners for editText input.
        etFirstName.setOnFocusChangeListener(this);
        etLastName.setOnFocusChangeListener(this);
        etEmail.setOnFocusChangeListener(this);
        etPassword.setOnFocusChangeListener(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

    }

}
