/*
 * Screen shown while the user's verification is pending, with the navigation drawer attached. The
 * cancel button opens a yes/no confirmation. Yes sends a cancel-verification request with the
 * stored access token and user id. On success an info dialog leads to MainActivity in a fresh
 * task, and failures go to APIManager.handleFailure.
 */
package hr.valviro.appetit.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import hr.valviro.appetit.R;
import hr.valviro.appetit.api.APIManager;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.helper.NavigationManager;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.models.KeyMessageResponse;
import hr.valviro.appetit.other.AppetitPopupDialog;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class InVerificationProcess extends BaseActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private TextView btnCancel;

    /**
     * Uses drawer position 1 when the caller gives none.
     */
    public static Intent newInstance(Context context) {
        return newInstance(context, 1);
    }

    public static Intent newInstance(Context context, int navigationDrawerPosition) {
        Intent intent = new Intent(context, InVerificationProcess.class);
        // The position travels as an intent extra under KEY_NAVIGATION_DRAWER_POSITION, for code
        // that reads it when the activity starts.
        intent.putExtra(KEY_NAVIGATION_DRAWER_POSITION, navigationDrawerPosition);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_verification_process);
        initializeViews();

        // Runs after initializeViews, because setDrawer needs the toolbar found there.
        new Helper().setDrawer(this, getApplicationContext(), toolbar, true);
    }

    public void initializeViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        btnCancel = (TextView) findViewById(R.id.btn_in_verification_process_cancel);
        btnCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_in_verification_process_cancel:
                final AppetitPopupDialog dialog = new AppetitPopupDialog(this);
                dialog.setDescription(getString(R.string.are_you_sure_cancel_verification));
                dialog.setPositiveButtonText(getString(R.string.yes));
                dialog.setNegativeButtonText(getString(R.string.no));
                // Two-button mode. Only the positive button gets a listener in this class.
                dialog.setPositiveNegativeButtons(true);

                dialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The request starts before the dialog closes. The call is asynchronous,
                        // so the result arrives later in callbackCancelVerification.
                        cancelVerification();
                        dialog.dismiss();
                    }
                });

                dialog.show();

                break;
        }
    }

    private void cancelVerification() {
        APIManager.getAPIService(getApplicationContext()).cancelVerification(
                Prefs.read(activity, USER_ACCESS_TOKEN),
                Prefs.read(activity, USER_ID),
                callbackCancelVerification
        );
    }

    private Callback<KeyMessageResponse> callbackCancelVerification = new Callback<KeyMessageResponse>() {
        @Override
        public void success(KeyMessageResponse keyMessageResponse, Response response) {
            // Results that arrive while the activity is not in the foreground are ignored.
            if (isInForeground()) {
                final AppetitPopupDialog dialog = new AppetitPopupDialog(InVerificationProcess.this);
                dialog.setTitle(getString(R.string.info));
                dialog.setCanceledOnTouchOutside(false);
                // This dialog can't be cancelled, so OK is the only way to leave it.
                dialog.setCancelable(false);
                dialog.setDescription(getString(R.string.verification_canceled));
                dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // NEW_TASK together with CLEAR_TASK replaces the whole back stack, so Back
                        // from MainActivity can't return to this pending screen.
                        NavigationManager.startActivity(activity, MainActivity.newInstance(getApplicationContext()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    }
                });
                dialog.show();

            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                // Failure handling is left entirely to APIManager.handleFailure, and nothing is
                // shown here.
                APIManager.handleFailure(activity, error);
            }
        }
    };
}
