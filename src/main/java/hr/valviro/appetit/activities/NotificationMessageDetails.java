/*
 * Popup that shows one notification message, laid out according to boolean extras in its starting
 * intent. checkOption reads the extras once and applies the first true flag in a fixed order:
 * general notification, not accepted, meal canceled, timeout, cook request declined, cook request
 * accepted, payment failed. Payment failure reuses the not-accepted layout. hideButton is applied
 * after the chosen layout, so it can hide the another-meal button on any screen. The another-meal
 * button opens MainActivity and the close button behaves like back.
 */
package hr.valviro.appetit.activities;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hr.valviro.appetit.R;
import hr.valviro.appetit.helper.NavigationManager;

public class NotificationMessageDetails extends BasePopupActivity implements View.OnClickListener {

    private TextView btnAnotherMeal;
    private TextView tvDescription;
    private TextView tvTitle;
    private ImageView imgLogo;
    private RelativeLayout expiredHolder;
    private Button btnClose;
    private View separator;
    private String message;
    private String title;
    boolean notAccepted = false;
    boolean mealCanceled = false;
    boolean timeOut = false;
    boolean cookRequestDeclined = false;
    boolean cookRequestAccepted = false;
    private boolean generalNotification = false;
    private boolean hideButton;
    private boolean paymentError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_message_details);
        initializeViews();
        checkOption();
    }

    private void initializeViews() {
        btnAnotherMeal = (TextView) findViewById(R.id.btn_notification_message_another_meal);
        tvDescription = (TextView) findViewById(R.id.tv_notification_message_description);
        tvTitle = (TextView) findViewById(R.id.tv_notification_message_title);
        btnAnotherMeal.setOnClickListener(this);
        imgLogo = (ImageView) findViewById(R.id.img_notification_message_logo);
        expiredHolder = (RelativeLayout) findViewById(R.id.img_notification_message_expired);
        btnClose = (Button) findViewById(R.id.btn_notification_message_close);
        btnClose.setOnClickListener(this);
        separator = findViewById(R.id.separator);
    }

    /**
     * With no extras every flag stays false, no layout method runs, and the layout's own defaults
     * stay on screen.
     */
    public void checkOption() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            title = extras.getString("title");
            message = extras.getString("message");
            this.generalNotification = extras.getBoolean("notification", false);
            this.notAccepted = extras.getBoolean("notAccepted", false);
            this.mealCanceled = extras.getBoolean("mealCanceled", false);
            this.timeOut = extras.getBoolean("timeOut", false);
            this.cookRequestAccepted = extras.getBoolean("cookRequestAccepted", false);
            this.cookRequestDeclined = extras.getBoolean("cookRequestDeclined", false);
            this.paymentError = extras.getBoolean("paymentFailed", false);
            this.hideButton = extras.getBoolean("hideButton", false);
        }
        // Only one branch runs, so when several flags are set the earliest wins; mealCanceled and
        // timeOut both true give the canceled layout.
        if (generalNotification) {
            setGeneralNotificationScreen();
        } else if (notAccepted) {
            setNotAcceptedScreen();
        } else if (mealCanceled) {
            setMealCanceledScreen();
        } else if (timeOut) {
            setTimeOutScreen();
        } else if (cookRequestDeclined) {
            setCookRequestDeclinedScreen();
        } else if (cookRequestAccepted) {
            setCookRequestAcceptedScreen();
        } else if (paymentError) {
            setNotAcceptedScreen();
        }
        if(hideButton){
            btnAnotherMeal.setVisibility(View.GONE);
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_notification_message_another_meal:
                NavigationManager.startActivity(activity, MainActivity.newInstance(this));
                break;
            // As the last case it needs no break.
            case R.id.btn_notification_message_close:
                onBackPressed();
        }
    }

    /**
     * The only layout that uses the title extra; both strings are rendered as HTML and left
     * unchanged when null.
     */
    private void setGeneralNotificationScreen() {
        if (title != null) {
            tvTitle.setText(Html.fromHtml(title));
        }
        if (message != null) {
            tvDescription.setText(Html.fromHtml(message));
        }
        tvDescription.setVisibility(View.VISIBLE);
        btnAnotherMeal.setVisibility(View.GONE);
        separator.setVisibility(View.GONE);
        expiredHolder.setVisibility(View.GONE);
    }

    /**
     * Only the title changes, taking the message text; the description keeps its layout state.
     */
    public void setNotAcceptedScreen() {

        if (message != null) {
            tvTitle.setText(Html.fromHtml(message), TextView.BufferType.SPANNABLE);
        }
    }

    /**
     * Shows a fixed apology string under the message.
     */
    public void setMealCanceledScreen() {

        if (message != null) {
            tvTitle.setText(Html.fromHtml(message), TextView.BufferType.SPANNABLE);
        }
        tvDescription.setVisibility(View.VISIBLE);
        tvDescription.setText(getString(R.string.we_are_sorry));
    }

    public void setTimeOutScreen() {

        if (message != null) {
            tvTitle.setText(Html.fromHtml(message), TextView.BufferType.SPANNABLE);
        }
    }

    /**
     * Hides the action button and expired holder and shows the logo with a fixed description.
     */
    public void setCookRequestAcceptedScreen() {

        if (message != null) {
            tvTitle.setText(Html.fromHtml(message), TextView.BufferType.SPANNABLE);
        }
        btnAnotherMeal.setVisibility(View.GONE);
        separator.setVisibility(View.GONE);
        expiredHolder.setVisibility(View.GONE);
        imgLogo.setVisibility(View.VISIBLE);
        tvDescription.setVisibility(View.VISIBLE);
        tvDescription.setText(getString(R.string.cook_request_accepted_description));
    }

    /**
     * Starts from the accepted layout, then puts the declined text in the description.
     */
    public void setCookRequestDeclinedScreen() {
        setCookRequestAcceptedScreen();
        if (message != null) {
            tvTitle.setText(Html.fromHtml(message), TextView.BufferType.SPANNABLE);
        }
        tvDescription.setText(getString(R.string.cook_request_declined_description));
    }
}
