/*
 * Shows one of three cook-profile panels, chosen in onCreateView from the stored "isCook" and
 * "isCookRequestSent" flags: cook details with a fetched average rating, a verification-pending
 * panel with a cancel action, or a become-a-host panel listing up to three hosts from the server.
 * Each panel starts at most one request, and every Retrofit callback touches views only while
 * isInForeground() holds. The flags are written as "1" or "0" strings by ProfileUserTab's
 * user-data callback, so the panel follows whatever was stored when the view was created.
 * Cancelling runs from a confirmation dialog through cancelVerification to
 * callbackCancelVerification, which restarts MainActivity.
 */
package hr.valviro.appetit.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import hr.valviro.appetit.R;
import hr.valviro.appetit.activities.CookReviews;
import hr.valviro.appetit.activities.GetVerified;
import hr.valviro.appetit.activities.MainActivity;
import hr.valviro.appetit.activities.PayoutDetails;
import hr.valviro.appetit.api.APIManager;
import hr.valviro.appetit.helper.Animations;
import hr.valviro.appetit.helper.Constants;
import hr.valviro.appetit.helper.ContentManager;
import hr.valviro.appetit.helper.NavigationManager;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.models.HostsResponse;
import hr.valviro.appetit.models.KeyMessageResponse;
import hr.valviro.appetit.models.UserResponse;
import hr.valviro.appetit.other.AppetitPopupDialog;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/*
 * Profile cook fragment, displays details either user wants to become a cook, waiting status to be cook,
 * or cook specific details
 */

public class ProfileCookTab extends BaseFragment implements View.OnClickListener, Constants {

    /**
     * Inflated layout that every view lookup in onCreateView goes through.
     */
    private View rootView;
    private LinearLayout becomeAHostHolder;
    private LinearLayout llSendEmail;
    private LinearLayout staffCooksHolder;
    private LinearLayout btnReviews;
    private LinearLayout btnEditCookDetails;
    private LinearLayout btnEditPayoutDetails;
    private TextView tvStaffTitle;
    private ScrollView cookHolder;
    private TextView tvAverageRate;
    private LinearLayout inVerificationProcessHolder;
    private TextView btnCancel;
    /**
     * Must match the number of numbered host views in the layout (suffixes _1 to _3). A hosts
     * response with fewer entries fills only the first views.
     */
    private final int HOST_COUNT = 3;
    /**
     * Parallel to ivHostsImagesList: index i holds the name view for host i of the hosts response.
     */
    private List<TextView> tvHostsNamesList;
    private List<ImageView> ivHostsImagesList;
    private Button btnGetVerified;
    private Toolbar toolbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's container attaches the returned view
        // itself.
        rootView = inflater.inflate(R.layout.fragment_profile_cook, container, false);
        llSendEmail = (LinearLayout) rootView.findViewById(R.id.btn_become_a_host_send_email);
        llSendEmail.setOnClickListener(this);
        cookHolder = (ScrollView) rootView.findViewById(R.id.profile_cook_holder);
        // Defaults are cook panel hidden and become-a-host panel shown; the flag check below may
        // override both.
        cookHolder.setVisibility(View.GONE);
        inVerificationProcessHolder = (LinearLayout) rootView.findViewById(R.id.in_verification_process_holder);
        becomeAHostHolder = (LinearLayout) rootView.findViewById(R.id.profile_cook_become_a_host_holder);
        becomeAHostHolder.setVisibility(View.VISIBLE);

        btnGetVerified = (Button) rootView.findViewById(R.id.btn_become_a_host_get_verified);
        btnGetVerified.setOnClickListener(this);
        staffCooksHolder = (LinearLayout) rootView.findViewById(R.id.become_a_host_staff_holder);
        tvStaffTitle = (TextView) rootView.findViewById(R.id.tv_become_a_host_staff_title);
        btnCancel = (TextView) rootView.findViewById(R.id.btn_in_verification_process_cancel);
        btnCancel.setOnClickListener(this);
        // INVISIBLE rather than GONE keeps the staff section's space in the layout until the hosts
        // callback fades it in.
        tvStaffTitle.setVisibility(View.INVISIBLE);
        staffCooksHolder.setVisibility(View.INVISIBLE);
        tvHostsNamesList = new ArrayList<TextView>();
        ivHostsImagesList = new ArrayList<ImageView>();
        tvAverageRate = (TextView) rootView.findViewById(R.id.tv_profile_edit_average_rate);

        // Host views are numbered 1..HOST_COUNT in the layout, so look them up by name
        for (int i = 0; i < HOST_COUNT; i++) {
            // Builds ids by name from a 1-based suffix, so i = 0 looks up
            // "tv_become_a_host_cook_name_1" and i = 2 looks up "..._3".
            tvHostsNamesList.add((TextView) rootView.findViewById(getResources().getIdentifier("tv_become_a_host_cook_name_" + (i + 1), "id", getActivity().getPackageName())));
            ivHostsImagesList.add((ImageView) rootView.findViewById(getResources().getIdentifier("iv_become_a_host_cook_image_" + (i + 1), "id", getActivity().getPackageName())));
        }

        // Flags are "1"/"0" strings that default to "0" when absent; isCook is tested first, so a
        // cook whose request flag is still "1" sees the cook panel.
        if (Prefs.readFromPreferences(getActivity(), "isCook", "0").equals("1")) {
            cookHolder.setVisibility(View.VISIBLE);
            becomeAHostHolder.setVisibility(View.GONE);
            inVerificationProcessHolder.setVisibility(View.GONE);
            // Only the cook panel needs server data here: the average rating.
            fetchUserData();
        } else if (Prefs.readFromPreferences(activity, "isCookRequestSent", "0").equals("1")) {
            cookHolder.setVisibility(View.GONE);
            becomeAHostHolder.setVisibility(View.GONE);
            // The pending-verification panel makes no request; it only offers the cancel button.
            inVerificationProcessHolder.setVisibility(View.VISIBLE);
        } else {
            // Only users who are neither cooks nor awaiting verification load the host list,
            // handled by callback.
            APIManager.getAPIService(getActivity()).hosts(Prefs.read(getActivity(), USER_ACCESS_TOKEN), Prefs.read(getActivity(), USER_ID), callback);
        }

        // These listeners are bound whichever panel was chosen above.
        btnReviews = (LinearLayout) rootView.findViewById(R.id.btn_profile_edit_reviews);
        btnEditCookDetails = (LinearLayout) rootView.findViewById(R.id.btn_profile_edit_cook_details);
        btnEditPayoutDetails = (LinearLayout) rootView.findViewById(R.id.btn_profile_edit_payout_details);
        btnReviews.setOnClickListener(this);
        btnEditCookDetails.setOnClickListener(this);
        btnEditPayoutDetails.setOnClickListener(this);
        return rootView;
    }

    /**
     * Requests the signed-in user's record; callbackUserData uses only its average cook rate.
     */
    private void fetchUserData() {
        APIManager.getAPIService(getActivity()).userFetchData(Prefs.read(getActivity(), USER_ACCESS_TOKEN), Prefs.read(getActivity(), USER_ID), callbackUserData);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_become_a_host_send_email:
                sendEmail();
                break;
            case R.id.btn_become_a_host_get_verified:
                NavigationManager.startActivity(activity, new Intent(getActivity(), GetVerified.class));
                break;
            case R.id.btn_in_verification_process_cancel:
                // Only the positive button gets a listener here, so the cancel request is sent
                // only after the user confirms.
                final AppetitPopupDialog dialog = new AppetitPopupDialog(activity);
                dialog.setDescription(getString(R.string.are_you_sure_cancel_verification));
                dialog.setPositiveButtonText(getString(R.string.yes));
                dialog.setNegativeButtonText(getString(R.string.no));
                dialog.setPositiveNegativeButtons(true);
                dialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelVerification();
                        // The request is asynchronous, so the dialog closes right away and the
                        // result arrives later in callbackCancelVerification.
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
            case R.id.btn_profile_edit_reviews:
                // Passes the signed-in user's own id, so the reviews opened are those about this
                // cook.
                NavigationManager.startActivity(activity, new Intent(getActivity(), CookReviews.class).putExtra("cookId", Prefs.read(getActivity(), USER_ID)));
                break;
            case R.id.btn_profile_edit_cook_details:
                // Opens the same activity as the get-verified button, marked with the "editCook"
                // extra.
                NavigationManager.startActivity(activity, new Intent(getActivity(), GetVerified.class).putExtra("editCook", true));
                break;
            case R.id.btn_profile_edit_payout_details:
                NavigationManager.startActivity(activity, new Intent(getActivity(), PayoutDetails.class));
                break;
            default:
                break;
        }
    }

    private void sendEmail() {
        // ACTION_SENDTO with a mailto URI targets apps that handle email; the chooser lets the
        // user pick one.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.email_address), null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
        emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_content));
        NavigationManager.startActivity(activity, Intent.createChooser(emailIntent, getString(R.string.send_email)));
    }

    /**
     * Sends the token and user id; the reply is handled by callbackCancelVerification.
     */
    private void cancelVerification() {
        APIManager.getAPIService(activity).cancelVerification(Prefs.read(getActivity(), USER_ACCESS_TOKEN), Prefs.read(getActivity(), USER_ID), callbackCancelVerification);
    }

    /**
     * Receives the user record requested by fetchUserData for the cook panel.
     */
    private Callback<UserResponse> callbackUserData = new Callback<UserResponse>() {
        @Override
        public void success(UserResponse userResponse, Response response) {
            if (isInForeground()) {
                // "%.1f" keeps one decimal, so 4.26 shows as "4.3"; with no Locale given, the
                // decimal separator follows the device default, for example "4,3".
                tvAverageRate.setText(String.format("%.1f", userResponse.getAverageCookRate()));
            }
        }

        @Override
        public void failure(RetrofitError error) {
            // Failures are passed to APIManager's shared handler, and only while the fragment is
            // in the foreground.
            if (isInForeground()) {
                APIManager.handleFailure(activity, error);
            }
        }
    };

    /**
     * Fills the become-a-host panel with hosts from the server.
     */
    private Callback<HostsResponse> callback = new Callback<HostsResponse>() {
        @Override
        public void success(HostsResponse hostsResponse, Response response) {
            if (isInForeground()) {
                // Stops at whichever is smaller: 2 hosts fill views 1 and 2 and leave view 3 with
                // its layout defaults, while 5 hosts fill only the 3 views.
                for (int i = 0; i < HOST_COUNT && i < hostsResponse.getHosts().size(); i++) {
                    tvHostsNamesList.get(i).setText(hostsResponse.getHosts().get(i).getName());
                    // Any error while loading the photo is swallowed, including a host whose
                    // gallery is empty so that get(0) throws, so the name stays set and the loop
                    // goes on to the next host.
                    try {
                        ContentManager.loadImage(getActivity(), hostsResponse.getHosts().get(i).getGalleryPhotos().get(0).getOriginal(), ivHostsImagesList.get(i));
                    } catch (Throwable ignored) {
                    }
                }
                // Both views were INVISIBLE since onCreateView and are faded in only after the
                // names have been filled.
                staffCooksHolder.startAnimation(new Animations().fadeInAnim);
                staffCooksHolder.setVisibility(View.VISIBLE);
                tvStaffTitle.startAnimation(new Animations().fadeInAnim);
                tvStaffTitle.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                APIManager.handleFailure(activity, error);
            }
        }
    };

    /**
     * Confirms a successful cancellation and then sends the user back to a fresh main screen.
     */
    private Callback<KeyMessageResponse> callbackCancelVerification = new Callback<KeyMessageResponse>() {
        @Override
        public void success(KeyMessageResponse keyMessageResponse, Response response) {
            if (isInForeground()) {
                final AppetitPopupDialog dialog = new AppetitPopupDialog(activity);
                dialog.setTitle(getString(R.string.info));
                // Without outside-touch or back dismissal, OK is the only way out of the dialog,
                // so the restart always happens.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.setDescription(getString(R.string.verification_canceled));
                dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // NEW_TASK together with CLEAR_TASK removes the existing activity stack,
                        // leaving MainActivity as the only activity.
                        NavigationManager.startActivity(activity, MainActivity.newInstance(activity).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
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
