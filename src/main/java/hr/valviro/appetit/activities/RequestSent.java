/*
 * Shows a waiting screen after a booking request, counting down to the moment the cook must
 * answer, and turns whichever outcome comes first into one blocking popup. onCreate reads the
 * deadline from the intent extras and starts an asynchronous fetch of the booking, which may reset
 * that deadline. It also starts a background thread that posts tick to the UI thread once a
 * second. Push outcomes arrive as sticky EventBus events while the screen is resumed; the handlers
 * only record them, and tick decides whether to show the timeout popup, the push popup or the
 * remaining time. The shared popupShown flag keeps both popups from appearing.
 */
package hr.valviro.appetit.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import hr.valviro.appetit.R;
import hr.valviro.appetit.api.APIManager;
import hr.valviro.appetit.api.APIManagerV2;
import hr.valviro.appetit.helper.Animations;
import hr.valviro.appetit.helper.Constants;
import hr.valviro.appetit.helper.NavigationManager;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.models.CookAcceptedEvent;
import hr.valviro.appetit.models.CookRejectedEvent;
import hr.valviro.appetit.models.KeyMessageResponse;
import hr.valviro.appetit.models.MyBookingsListItem;
import hr.valviro.appetit.models.PaymentFailedEvent;
import hr.valviro.appetit.models.TimeOutEvent;
import hr.valviro.appetit.other.AppetitPopupDialog;

import org.joda.time.DateTime;
import org.joda.time.Period;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RequestSent extends BasePopupActivity implements View.OnClickListener {
    private Button btnClose;
    private TextView btnCancelBooking;
    private TextView tvTimer;
    /**
     * Deadline instant; tick measures the remaining time from now to this value.
     */
    private DateTime secondDate;
    private int minutes;
    private int seconds;
    /**
     * -1 means the extra was absent; together with counterMinutes it decides whether the ticker
     * thread is started.
     */
    private int cookCanRespondInSeconds = -1;
    private boolean isTimerVisible = false;
    private String cookWillRespondUntil;
    /**
     * Set by the event handlers; tick shows the push popup once this is true and eventOrderId
     * matches orderId.
     */
    private boolean isCookResponseReceived = false;
    private String message;
    /**
     * Outcome code written by the handlers: 0 for payment failure or rejection, 1 for acceptance,
     * 2 for timeout; tick picks title, button text and destination from it.
     */
    private int type;
    private ProgressBar progressBar;
    private int counterMinutes;
    private String orderId;
    private String eventOrderId;
    private boolean popupShown = false;
    /**
     * Becomes true only when fetchBooking returns a positive response window; until then tick
     * neither hides the progress bar nor writes the remaining time.
     */
    private boolean dateFetched = false;
    private Thread t;

    @Override
    protected void onResume() {
        super.onResume();
        // Sticky registration also delivers outcomes posted while this screen was paused or not
        // yet created, so an answer that arrived earlier still reaches the handlers on resume.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While unregistered, events stay sticky and are delivered on the next resume.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Each handler removes its sticky event so the same outcome is not delivered again on the next
     * resume, and only records it; the popup appears on the next tick.
     */
    public void onEvent(final TimeOutEvent timeOutEvent) {
        EventBus.getDefault().removeStickyEvent(timeOutEvent);
        type = 2;
        message = timeOutEvent.getMessage();
        isCookResponseReceived = true;
        eventOrderId = timeOutEvent.getOrderId();
    }
    /**
     * Payment failure uses type 0, the same warning treatment as a rejection.
     */
    public void onEvent(final PaymentFailedEvent paymentFailedEvent) {
        EventBus.getDefault().removeStickyEvent(paymentFailedEvent);
        type = 0;
        message = paymentFailedEvent.getMessage();
        isCookResponseReceived = true;
        eventOrderId = paymentFailedEvent.getOrderId();
    }

    /**
     * Acceptance is type 1, giving an info title and a my-bookings button.
     */
    public void onEvent(CookAcceptedEvent cookAcceptedEvent) {
        EventBus.getDefault().removeStickyEvent(cookAcceptedEvent);
        type = 1;
        message = cookAcceptedEvent.getMessage();
        isCookResponseReceived = true;
        eventOrderId = cookAcceptedEvent.getOrderId();
    }

    /**
     * Rejection is type 0, a warning that leads to the bookings screen.
     */
    public void onEvent(CookRejectedEvent cookRejectedEvent) {
        EventBus.getDefault().removeStickyEvent(cookRejectedEvent);
        type = 0;
        message = cookRejectedEvent.getMessage();
        isCookResponseReceived = true;
        eventOrderId = cookRejectedEvent.getOrderId();
    }

    /**
     * Both branches show a warning or info popup whose OK opens MyBookingsV2 and finishes this
     * screen; they differ only in the button label, which becomes the wrong_order_id text when the
     * given order id differs from the one this screen waits for.
     */
    private void showCookResponsePopup(final String message, final String orderId, final int type) {

        isCookResponseReceived = true;
        if(this.orderId.equals(orderId)) {
            final AppetitPopupDialog dialog = new AppetitPopupDialog(activity);
            //if type = 0 warning ; type = 1 info
            if(type == 0) {
                dialog.setTitle(getString(R.string.warning));
            } else {
                dialog.setTitle(getString(R.string.info));
            }
            dialog.setDescription(message);
            dialog.setOkButtonText(getString(R.string.my_bookings));
            dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    NavigationManager.startActivity(activity, new Intent(getApplicationContext(), MyBookingsV2.class));
                    RequestSent.this.finish();
                }
            });
            dialog.show();
        } else {
            final AppetitPopupDialog dialog = new AppetitPopupDialog(activity);
            //if type = 0 warning ; type = 1 info
            if(type == 0) {
                dialog.setTitle(getString(R.string.warning));
            } else {
                dialog.setTitle(getString(R.string.info));
            }
            dialog.setDescription(message);
            dialog.setOkButtonText(getString(R.string.wrong_order_id));
            dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    NavigationManager.startActivity(activity, new Intent(getApplicationContext(), MyBookingsV2.class));
                    RequestSent.this.finish();
                }
            });
            dialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_sent);
        initializeViews();
        // The progress bar stays until a fetched deadline lets tick swap it for the timer.
        progressBar.setVisibility(View.VISIBLE);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            cookWillRespondUntil = extras.getString("cookWillRespondUntil");
            // The -1 defaults mark missing extras and are tested below and before starting the
            // thread.
            cookCanRespondInSeconds = extras.getInt("cookCanRespondInSeconds", -1);
            counterMinutes = extras.getInt("counterMinutes", -1);
            orderId = extras.getString(ORDER_ID);
            // The fetch is asynchronous, so the deadline computed next is used until its response
            // replaces it.
            fetchBooking();
            // counterMinutes wins over the seconds value: with counterMinutes 5, the deadline is
            // five minutes from now. If both extras are missing, plusSeconds(-1) puts the deadline
            // one second in the past, so tick reads 0:00 at once.
            if (counterMinutes != -1) {
                secondDate = DateTime.now().plusMinutes(counterMinutes);
            } else {
                secondDate = DateTime.now().plusSeconds(cookCanRespondInSeconds);
            }

            // The first tick runs immediately so the screen doesn't wait a second for its first
            // state.
            tick();
        }
        // Views may only be touched on the UI thread, so each one-second tick is posted there. The
        // loop ends only when the thread is interrupted, which onDestroy does.
        t = new Thread() {
            @Override
            public void run() {

                try {
                    while(!isInterrupted()) {
                        Thread.sleep(1000);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tick();
                            }
                        });
                    }
                } catch (InterruptedException e) {

                }
            }
        };

        // The thread runs only when some deadline was supplied.
        if (cookCanRespondInSeconds != -1 || counterMinutes != -1) {
            t.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupting ends the loop, either at the isInterrupted check or by making sleep throw,
        // which the empty catch absorbs so the thread simply returns.
        t.interrupt();
    }

    /**
     * On success in the foreground, a positive cookCanRespondInSeconds restarts the deadline from
     * now; for example, 90 shows 1:30 on the next tick and sets dateFetched. A zero or negative
     * value leaves the intent deadline and dateFetched unchanged. On failure the progress bar is
     * hidden and APIManagerV2.handleFailure handles the error.
     */
    private void fetchBooking() {

        APIManagerV2.getAPIService(activity).getSingleBooking(Prefs.read(activity, USER_ACCESS_TOKEN), Prefs.read(activity, USER_ID), orderId+"", new Callback<MyBookingsListItem>() {
            @Override
            public void success(MyBookingsListItem myBookingsListItem, Response response) {

                // A response arriving while the screen isn't in the foreground is dropped, so the
                // timer text is not shown by the dateFetched branch.
                if(isInForeground()) {
                    if(myBookingsListItem != null) {

                        MyBookingsListItem booking = myBookingsListItem;
                        if(booking.getCookCanRespondInSeconds() > 0) {
                            secondDate = DateTime.now().plusSeconds(booking.getCookCanRespondInSeconds());
                            dateFetched = true;
                        }
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {

                progressBar.setVisibility(View.GONE);
                APIManagerV2.handleFailure(activity, error);
            }
        });
    }

    public void tick() {

        // The Period's minute and second fields give the display; for example, 95 seconds left
        // yields minutes 1 and seconds 35, shown as 1:35.
        Period difference = new Period(DateTime.now(), secondDate);
        minutes = difference.getMinutes();
        seconds = difference.getSeconds();

        // A passed deadline gives negative fields; clamping makes it read exactly 0:00, which the
        // timeout branch below tests for.
        if(minutes < 0) {
            minutes = 0;
        }

        if(seconds < 0) {
            seconds = 0;
        }

        // popupShown allows only one popup between the timeout branch and the push branch. A
        // deadline reached while the screen is in the background waits for its return.
        if(minutes == 0 && seconds == 0 && !popupShown && isInForeground()) {

            // Set before the dialog is built, so later ticks skip this branch even when the show
            // below is suppressed.
            popupShown = true;
            Log.d(Constants.TAG, "manual popup shown");
            final AppetitPopupDialog dialog = new AppetitPopupDialog(activity);
            // Not cancelable, so the user can leave only through OK, which opens MainActivity and
            // finishes this screen.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setDescription(getString(R.string.timeout));
            dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    NavigationManager.startActivity(activity, new Intent(getApplicationContext(), MainActivity.class));
                    RequestSent.this.finish();
                }
            });
            // Shown only if the activity is still in the foreground and not finishing; because
            // popupShown is already true, a suppressed popup is not retried.
            if(activity != null && activity.isInForeground() && !activity.isFinishing()) {
                dialog.show();
            }

            tvTimer.setText("");

        }
        // This is checked on every tick, so a push that arrives mid-countdown appears within a
        // second. Short-circuiting means eventOrderId is read only after a handler has set it.
        // While this condition holds, the timer branch below is skipped and the countdown text
        // stops updating.
        if(isCookResponseReceived && eventOrderId.equals(orderId)) {
            if(!popupShown){
                Log.d(Constants.TAG, "push popup shown");

                final AppetitPopupDialog dialog = new AppetitPopupDialog(activity);
                //if type = 0 or 2 warning ; type = 1 info
                if (type == 0 || type == 2) {
                    dialog.setTitle(getString(R.string.warning));
                } else {
                    dialog.setTitle(getString(R.string.info));
                }
                dialog.setDescription(message);
                // Types 0 and 1 lead to the bookings screen, and timeout type 2 leads to the main
                // screen with a plain OK label, matching the destinations in the click handler.
                if (type == 0 || type == 1) {
                    dialog.setOkButtonText(getString(R.string.my_bookings));
                } else {
                    dialog.setOkButtonText(getString(R.string.ok));
                }
                dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        if (type == 2) {
                            NavigationManager.startActivity(activity, new Intent(getApplicationContext(), MainActivity.class));
                        } else {
                            NavigationManager.startActivity(activity, new Intent(getApplicationContext(), MyBookingsV2.class));
                        }

                        RequestSent.this.finish();
                    }
                });
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();

                tvTimer.setText("");
                // This also blocks the timeout branch, so a deadline passing after a push popup
                // shows nothing more.
                popupShown = true;
            }
        } else if(dateFetched) {
            if(progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.INVISIBLE);
                tvTimer.setText(String.format("%d:%02d", minutes, seconds));
                tvTimer.startAnimation(Animations.fadeInAnim);
                tvTimer.setVisibility(View.VISIBLE);
            }
            tvTimer.setText(String.format("%d:%02d", minutes, seconds));
        }

        // Runs on the first tick, whether or not the fetch has finished, so the timer view becomes
        // visible; its text is written only by the branches above.
        if(!isTimerVisible) {
            tvTimer.startAnimation(Animations.fadeInAnim);
            tvTimer.setVisibility(View.VISIBLE);
            isTimerVisible = true;
        }

    }

    public void initializeViews() {
        btnClose = (Button) findViewById(R.id.btn_request_sent_my_bookings);
        btnClose.setOnClickListener(this);

        btnCancelBooking = (TextView) findViewById(R.id.btn_request_sent_cancel_booking);
        btnCancelBooking.setOnClickListener(this);

        tvTimer = (TextView) findViewById(R.id.tv_request_timer);
        // Hidden at start; tick reveals it.
        tvTimer.setVisibility(View.INVISIBLE);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
    }

    @Override
    public void onClick(View v) {
    switch (v.getId()) {
        case R.id.btn_request_sent_my_bookings:
            // When opened from bookings, going back returns there; otherwise the bookings screen
            // is started first and this one is then backed out of.
            if(getIntent().getExtras().getBoolean("fromBookings")) {
                onBackPressed();
            } else {
                NavigationManager.startActivity(activity, new Intent(this, MyBookingsV2.class));
                onBackPressed();
            }
            break;

        case R.id.btn_request_sent_cancel_booking:

            final AppetitPopupDialog dialog = new AppetitPopupDialog(activity);
            dialog.setTitle(this.getString(R.string.cancel_booking));
            dialog.setDescription(this.getString(R.string.are_you_sure_cancel_booking));
            // Two-button dialog; only the positive button gets a listener here, and it sends the
            // decline.
            dialog.setPositiveNegativeButtons(true);
            dialog.setPositiveButtonText(this.getString(R.string.yes));
            dialog.setNegativeButtonText(this.getString(R.string.no));
            dialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Declines this order with the USER_DECLINED reason, using "false" as the
                    // fallback if token or user id is not stored; the result goes to the callback
                    // field below.
                    APIManager.getAPIService(RequestSent.this.getApplicationContext()).orderDecline(Prefs.readFromPreferences(getApplicationContext(), USER_ACCESS_TOKEN, "false"), Prefs.readFromPreferences(getApplicationContext(), USER_ID, "false"), orderId, USER_DECLINED, callback);
                    dialog.dismiss();
                }
            });
            dialog.show();


            break;

    }

    }
    /**
     * On success in the foreground, shows the server's message in an info popup whose OK opens
     * MainActivity and finishes this screen; failures go to APIManager.handleFailure. Both
     * branches ignore results that arrive while the screen is not in the foreground.
     */
    private Callback<KeyMessageResponse> callback = new Callback<KeyMessageResponse>() {
        @Override
        public void success(KeyMessageResponse key, Response response) {
            if (isInForeground()) {
                final AppetitPopupDialog dialog = new AppetitPopupDialog(activity);
                dialog.setTitle(getString(R.string.info));
                dialog.setDescription(key.getMessage());
                dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NavigationManager.startActivity(activity, MainActivity.newInstance(getApplicationContext()));
                        finish();
                    }
                });
                dialog.show();
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                APIManager.handleFailure(activity, error);
            }
        }
    };
}
