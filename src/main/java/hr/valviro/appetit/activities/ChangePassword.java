/*
 * Lets the user change their password: three fields are checked in order for being empty, for a
 * new password equal to the current one, for a mismatch and for a minimum length, and each failed
 * check shows a dialog. Only when all checks pass is the request sent with the stored user token
 * and id. The reply's message is shown in a dialog whose OK button leaves the screen.
 */
package hr.valviro.appetit.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import hr.valviro.appetit.R;
import hr.valviro.appetit.api.APIManager;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.helper.ProgressManager;
import hr.valviro.appetit.models.KeyMessageResponse;
import hr.valviro.appetit.other.AppetitPopupDialog;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ChangePassword extends BaseActivity implements View.OnClickListener {

    /**
     * The three password fields, so that onClick can mark every empty one at once.
     */
    private List<EditText> editTexts;
    private EditText etCurrentPassword;
    private EditText etNewPassword;
    private EditText etNewPasswordAgain;
    private Button btnSave;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        // initializeViews must run first, since it creates the list and finds the fields that
        // fillEditTextArray adds, and it finds the toolbar that the drawer is set up on.
        initializeViews();
        fillEditTextArray();
        new Helper().setDrawer(this, getApplicationContext(), toolbar, false);
    }

    private void fillEditTextArray() {
        editTexts.add(etCurrentPassword);
        editTexts.add(etNewPassword);
        editTexts.add(etNewPasswordAgain);
    }

    private void initializeViews() {
        editTexts = new ArrayList<EditText>();
        etCurrentPassword = (EditText) findViewById(R.id.et_change_password_current_password);
        etNewPassword = (EditText) findViewById(R.id.et_change_password_new_password);
        etNewPasswordAgain = (EditText) findViewById(R.id.et_change_password_new_password_again);
        btnSave = (Button) findViewById(R.id.btn_change_password_save);
        btnSave.setOnClickListener(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
    }

    @Override
    public void onClick(View v) {

        // Every click first marks empty fields with the required background and hint colour and
        // resets filled ones, so the marks follow the last attempt.
        for(EditText et : editTexts) {
            if(et.length() == 0) {
                et.setBackgroundResource(R.drawable.button_bg_send_report_2_required);
                et.setHintTextColor(getResources().getColor(R.color.appetit_logo));
            } else {
                et.setBackgroundResource(R.drawable.button_bg_send_report_2);
                et.setHintTextColor(getResources().getColor(R.color.input_text_color_hint));
            }
        }

        switch(v.getId()) {
            case R.id.btn_change_password_save:
                hideSoftKeyboard();
                changePassword();
                break;
        }
    }

    private void changePassword() {

        final AppetitPopupDialog dialog = new AppetitPopupDialog(this);

        if(etCurrentPassword.length() == 0 || etNewPassword.length() == 0 || etNewPasswordAgain.length() == 0) {
            dialog.setDescription(getString(R.string.input_fields_required));
            dialog.show();
        }
        else {

            // Refused only when both new fields equal the current password. If just one equals it,
            // the check passes, and the mismatch check below catches it.
            if (etCurrentPassword.getText().toString().equals(etNewPassword.getText().toString()) && etCurrentPassword.getText().toString().equals(etNewPasswordAgain.getText().toString())) {
                dialog.setDescription(getString(R.string.create_different_password));
                dialog.show();
            }
            else
            {
                if (etNewPassword.getText().toString().equals(etNewPasswordAgain.getText().toString())) {
                    // Requires at least 6 characters; a 5-character password shows the too-short
                    // dialog.
                    if (etNewPassword.length() > 5) {

                        ProgressManager.getDefault().show(activity);
                        // Sends all three fields; the reply goes to callback, which closes the
                        // progress shown here.
                        APIManager.getAPIService(getApplicationContext())
                                .changePassword(
                                        Prefs.read(activity, USER_ACCESS_TOKEN),
                                        Prefs.read(activity, USER_ID),
                                        etCurrentPassword.getText().toString(),
                                        etNewPassword.getText().toString(),
                                        etNewPasswordAgain.getText().toString(),
                                        callback);
                    } else {
                        dialog.setDescription(getString(R.string.password_short));
                        dialog.show();
                    }
                } else {
                    dialog.setDescription(getString(R.string.password_mismatch));
                    dialog.show();
                }
            }
        }
    }

    /**
     * On success the server's own message is shown, and OK dismisses it and goes back. Failures
     * close the progress and use the shared failure handling; both are skipped when the activity
     * is not in the foreground.
     */
    private Callback<KeyMessageResponse> callback = new Callback<KeyMessageResponse>() {
        @Override
        public void success(KeyMessageResponse keyMessageResponse, Response response) {
            if(isInForeground()) {
                final AppetitPopupDialog dialog = new AppetitPopupDialog(activity);
                dialog.setTitle(getString(R.string.success));
                dialog.setDescription(keyMessageResponse.getMessage());
                dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        onBackPressed();
                    }
                });
                dialog.show();
                ProgressManager.getDefault().close(activity);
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
}
