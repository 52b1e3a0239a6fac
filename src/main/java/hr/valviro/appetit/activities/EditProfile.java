/*
 * Loads the stored first name, last name and email into three fields, checks them on save, and
 * sends them with the stored access token and user id. save copies the trimmed values into the
 * three String fields. The success callback then writes those copies to Prefs, so what is stored
 * is what was sent, even if the fields are edited while the request runs. Both callback branches
 * act only while the screen is in the foreground.
 */
package hr.valviro.appetit.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.reflect.TypeToken;

import hr.valviro.appetit.R;
import hr.valviro.appetit.api.APIManager;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.helper.NavigationManager;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.helper.ProgressManager;
import hr.valviro.appetit.models.KeyMessageResponse;
import hr.valviro.appetit.models.UserResponse;
import hr.valviro.appetit.other.AppetitPopupDialog;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Screen for editing the user's first name, last name and email. It starts from the stored user,
 * sends the three values with PUT /me and stores them once the server accepts them. The photo
 * button opens ProfileEditPhotos for the profile photos.
 */
public class EditProfile extends BaseActivity implements View.OnClickListener {

    /**
     * Input fields, looked up once in initializeViews before showStoredUser fills them.
     */
    private EditText etFirstName;
    private EditText etLastName;
    private EditText etEmail;

    // The values last sent, stored once the server accepts them.
    private String firstName;
    private String lastName;
    private String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        // initializeViews must run first, because showStoredUser writes into the fields it looks
        // up.
        initializeViews();
        showStoredUser();
        // setContentView has already looked up the toolbar.
        new Helper().setDrawer(this, getApplicationContext(), toolbar, false);
    }

    private void initializeViews() {
        etFirstName = (EditText) findViewById(R.id.et_edit_profile_first_name);
        etLastName = (EditText) findViewById(R.id.et_edit_profile_last_name);
        etEmail = (EditText) findViewById(R.id.et_edit_profile_email);
        Button btnSave = (Button) findViewById(R.id.btn_edit_profile_save);
        btnSave.setOnClickListener(this);
        Button btnPhotos = (Button) findViewById(R.id.btn_edit_profile_photos);
        btnPhotos.setOnClickListener(this);
    }

    private void showStoredUser() {
        etFirstName.setText(readStored(USER_FIRST_NAME));
        etLastName.setText(readStored(USER_LAST_NAME));
        String storedEmail = readStored(USER_EMAIL);
        // The email is stored only by the email login and registration; otherwise the cached
        // user from GET /me has it.
        if (storedEmail.length() == 0) {
            UserResponse user = Prefs.readCache(getApplicationContext(), CACHE_USER, new TypeToken<UserResponse>() {
            });
            // A missing cache, or a cached user without an email, leaves the email field empty.
            if (user != null && user.getEmail() != null) {
                storedEmail = user.getEmail();
            }
        }
        etEmail.setText(storedEmail);
    }

    /**
     * Returns the stored value, or an empty string where Prefs gives the FAILED marker, so a
     * missing value never shows that marker in a field.
     */
    private String readStored(String key) {
        String value = Prefs.read(activity, key);
        return value.equals(FAILED) ? "" : value;
    }

    @Override
    public void onClick(View v) {
        // These two ids are the only buttons given this listener in initializeViews; any other id
        // does nothing.
        switch (v.getId()) {
            case R.id.btn_edit_profile_save:
                hideSoftKeyboard();
                save();
                break;
            case R.id.btn_edit_profile_photos:
                NavigationManager.startActivity(activity, new Intent(this, ProfileEditPhotos.class).putExtra("cookPhotos", false));
                break;
        }
    }

    private void save() {
        // The values are trimmed, so a field holding only spaces counts as empty in the check
        // below.
        firstName = etFirstName.getText().toString().trim();
        lastName = etLastName.getText().toString().trim();
        email = etEmail.getText().toString().trim();

        AppetitPopupDialog dialog = new AppetitPopupDialog(this);
        // The required check comes first, so empty fields get that message without a title even
        // when the email is also malformed. For example, "ana@example" with both names filled
        // passes this check, reaches the format check and gets the warning title.
        if (firstName.length() == 0 || lastName.length() == 0 || email.length() == 0) {
            dialog.setDescription(getString(R.string.input_fields_required));
            dialog.show();
        } else if (!Helper.isEmailValid(email)) {
            dialog.setTitle(getString(R.string.warning));
            dialog.setDescription(getString(R.string.email_format_invalid));
            dialog.show();
        } else {
            // Either callback branch closes this progress while the screen is in the foreground.
            ProgressManager.getDefault().show(activity);
            // The server's answer arrives in callback; nothing is stored before then.
            APIManager.getAPIService(getApplicationContext()).userEditData(
                    Prefs.read(activity, USER_ACCESS_TOKEN),
                    Prefs.read(activity, USER_ID),
                    firstName, lastName, email, callback);
        }
    }

    /**
     * Shared by every save; it reads the values of the latest save call from the fields.
     */
    private Callback<KeyMessageResponse> callback = new Callback<KeyMessageResponse>() {
        @Override
        public void success(KeyMessageResponse keyMessageResponse, Response response) {
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);
                // The drawer and the profile show the stored names.
                Prefs.save(activity, USER_FIRST_NAME, firstName);
                Prefs.save(activity, USER_LAST_NAME, lastName);
                Prefs.save(activity, USER_EMAIL, email);

                final AppetitPopupDialog dialog = new AppetitPopupDialog(activity);
                dialog.setTitle(getString(R.string.success));
                // The success text is the server's message, not a string resource.
                dialog.setDescription(keyMessageResponse.getMessage());
                // OK closes the dialog and leaves the screen.
                dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The screen is left only after OK, so the message stays up until it is
                        // read.
                        onBackPressed();
                    }
                });
                dialog.show();
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);
                // Prefs keep the old values, so a rejected edit changes nothing locally and the
                // user can correct the fields and save again.
                APIManager.handleFailure(activity, error);
            }
        }
    };
}
