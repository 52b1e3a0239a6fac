/*
 * Lets the user write a description for a meal, shows a stored photo and sends a share request
 * when the share button is pressed with a non-empty description. shareMeal shows the shared
 * progress indicator, sends the request and dismisses this dialog. callbackMealShared later closes
 * the progress. On success it shows an info popup that leads back to MainActivity, and on failure
 * it hands the error on. A text watcher fades the field's label in and out as the description
 * fills and empties.
 */
package hr.valviro.appetit.other;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hr.valviro.appetit.R;
import hr.valviro.appetit.activities.BaseActivity;
import hr.valviro.appetit.activities.MainActivity;
import hr.valviro.appetit.api.APIManager;
import hr.valviro.appetit.helper.Animations;
import hr.valviro.appetit.helper.Constants;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.helper.NavigationManager;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.helper.ProgressManager;
import hr.valviro.appetit.models.KeyMessageResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AppetitShareDialog extends Dialog implements View.OnClickListener, Constants {

    private BaseActivity activity;
    private LinearLayout btnShare = null;
    private EditText etDescription = null;
    private ImageView ivPhoto = null;

    /**
     * Id of the meal sent with the share request, kept exactly as passed to the constructor.
     */
    private String mealId;

    public AppetitShareDialog(BaseActivity context, String mealId) {
        super(context, R.style.MyDialog);
        this.mealId = mealId;
        this.activity = context;
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_share_meal);
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);
        // Views must be looked up first, because setPhoto and the text watcher use ivPhoto and
        // etDescription.
        initializeViews();
        setPhoto();
        titlesToggleOnTextChanged();
    }

    /**
     * The request is asynchronous and carries the stored access token, the user id, the meal id
     * and the typed description. The dialog is dismissed at once, while the progress indicator
     * stays up until the callback closes it.
     */
    private void shareMeal() {
        ProgressManager.getDefault().show(activity);
        APIManager.getAPIService(activity).shareMeal(Prefs.read(activity,
                USER_ACCESS_TOKEN), Prefs.read(activity, USER_ID), mealId,
                etDescription.getText().toString(), callbackMealShared);
        dismiss();
    }

    // /////////////////////////////////
    // Setting up widgets
    // /////////////////////////////////
    private void initializeViews() {
        etDescription = (EditText) findViewById(R.id.et_share_dialog_description);
        btnShare = (LinearLayout) findViewById(R.id.btn_share_dialog_share);

        btnShare.setOnClickListener(this);
        ivPhoto = (ImageView) findViewById(R.id.iv_share_dialog_photo);
    }

    public void setPhoto() {
        try {
            // Loads the image from the URI stored under this preference key. Any failure,
            // including a missing or unparsable value, is swallowed, and the view keeps whatever
            // image the layout gave it.
            ivPhoto.setImageURI(Uri.parse(Prefs.read(activity, "imgMealPath1")));
        } catch (Throwable er) {
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_share_dialog_share:
                // The request is sent only when the description is non-empty.
                if (checkInputFields())
                    shareMeal();
                break;
        }
    }

    // //////////////////////////////////////////////////////////
    // Input fields check
    // //////////////////////////////////////////////////////////
    private boolean checkInputFields() {
        boolean status = true;

        // An empty description swaps in the required background and colours the hint to flag the
        // field. A non-empty one restores the normal look, so a retry after typing text clears the
        // mark.
        if (etDescription.length() == 0) {
            etDescription.setBackgroundResource(R.drawable.button_bg_send_report_2_required);
            etDescription.setHintTextColor(activity.getResources().getColor(
                    R.color.appetit_logo));
            status = false;
        } else {
            etDescription.setBackgroundResource(R.drawable.button_bg_send_report_2);
            etDescription.setHintTextColor(activity.getResources().getColor(
                    R.color.input_text_color_hint));
        }

        return status;
    }

    // /////////////////////////////////////
    // Toggle titles on text change
    // /////////////////////////////////////
    private void titlesToggleOnTextChanged() {
        etDescription.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s,
                                          int start,
                                          int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s,
                                      int start,
                                      int before,
                                      int count) {
                // The label being toggled is taken to be the first child of the description
                // field's parent LinearLayout; any other layout makes these casts throw.
                LinearLayout parent = (LinearLayout) etDescription
                        .getParent();
                TextView title = (TextView) parent.getChildAt(0);
                if (title instanceof TextView) {
                    if (title != null) {
                        // The fade-in runs only while the label is INVISIBLE, so typing more
                        // characters does not restart it. An empty text fades the label out on
                        // every change that leaves it empty.
                        if (s.length() > 0) {
                            if (title.getVisibility() == View.INVISIBLE) {
                                Animations a = new Animations();
                                title.startAnimation(a.fadeInAnim);
                                title.setVisibility(View.VISIBLE);
                            }
                        } else {
                            Animations a = new Animations();
                            title.startAnimation(a.fadeOutAnim);
                            title.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Getting 'share' button
     */
    private LinearLayout getShareButton() {
        return btnShare;
    }

    /*
    =========================================
    =========================================
            Webservice Callbacks
    =========================================
    =========================================
     */

    private Callback<KeyMessageResponse> callbackMealShared = new Callback<KeyMessageResponse>() {
        @Override
        public void success(KeyMessageResponse keyMessageRespone, Response response) {
            // Responses that arrive while the activity is not in the foreground are ignored, so
            // neither the progress close nor the popup happens then.
            if (activity.isInForeground()) {
                dismiss();
                ProgressManager.getDefault().close(activity);
                // Back and outside touches are disabled, so the user must press OK. The OK
                // listener replaces the popup's own dismiss, which is why it calls popup.dismiss
                // before deleting previous pictures and opening MainActivity.
                final AppetitPopupDialog popup = new AppetitPopupDialog(activity);
                popup.setTitle(activity.getString(R.string.info));
                popup.setCanceledOnTouchOutside(false);
                popup.setCancelable(false);
                popup.setDescription(getContext().getString(R.string.meal_shared));
                popup.getOkButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popup.dismiss();
                        Helper.deletePreviousPictures(activity);
                        NavigationManager.startActivity(activity, new Intent(activity, MainActivity.class));
                    }
                });
                popup.show();
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (activity.isInForeground()) {
                ProgressManager.getDefault().close(activity);
                // Reporting the error to the user is left to APIManager.handleFailure.
                APIManager.handleFailure(activity, error);
                dismiss();
            }
        }
    };
}
