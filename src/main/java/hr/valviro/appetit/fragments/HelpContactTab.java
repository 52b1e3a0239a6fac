/*
 * Shows the contact part of the help response: a description with clickable links, an email button
 * and, where possible, a call button. onCreateView binds the views, shows a progress indicator and
 * draws any cached response at once. It then requests a fresh one with the stored access token and
 * user id. A successful reply is cached and drawn again through initView, which sets the
 * contactItem that the click handlers read later. A failed reply shows the empty-state holder
 * instead.
 */
package hr.valviro.appetit.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import hr.valviro.appetit.R;
import hr.valviro.appetit.api.APIManager;
import hr.valviro.appetit.helper.NavigationManager;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.helper.ProgressManager;
import hr.valviro.appetit.models.HelpResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class HelpContactTab extends BaseFragment implements View.OnClickListener {

    private View rootView;
    private ScrollView slHolder;
    private LinearLayout btnSendEmail;
    private LinearLayout btnCall;

    private LinearLayout noContentHolder;

    private HelpResponse apiResponse;
    private HelpResponse.ContactItem contactItem;
    private TextView tvDescription;

    /**
     * Both handlers act only while isInForeground() holds; otherwise the reply is dropped without
     * caching it or touching any view.
     */
    private Callback<HelpResponse> callback = new Callback<HelpResponse>() {
        @Override
        public void success(HelpResponse helpResponse, Response response) {
            if (isInForeground()) {
                apiResponse = helpResponse;
                // The reply is stored before it is drawn, so the next time the tab opens it can
                // draw this content before its own request returns.
                Prefs.storeCache(getActivity(), apiResponse, Prefs.CACHE_HELP_RESPONSE);
                initView();
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                APIManager.handleFailure(activity, error);
                ProgressManager.getDefault().close(activity);
                // A failed refresh hides the scroll holder even when cached content was already
                // drawn, so only the empty-state holder remains.
                slHolder.setVisibility(View.GONE);
                noContentHolder.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_help_contact, container, false);

        initializeViews();

        // The progress indicator is shown only when activity is non-null; initView or the failure
        // handler closes it.
        if (activity != null) {
            ProgressManager.getDefault().show(activity);
        }

        // Show the cached help content first, then refresh it from the API
        apiResponse = Prefs.readCache(getActivity(), Prefs.CACHE_HELP_RESPONSE, new TypeToken<HelpResponse>(){});

        // Without a cache the holder stays invisible and the progress stays up until the request
        // finishes.
        if (apiResponse != null) {
            initView();
        }

        APIManager.getAPIService(getActivity())
                .getHelp(Prefs.read(getActivity(), USER_ACCESS_TOKEN), Prefs.read(getActivity(), USER_ID), callback);

        return rootView;
    }

    @Override
    protected void initView() {
        super.initView();

        // contactItem keeps the item drawn last, and callPhone and sendEmail read it when a button
        // is tapped.
        contactItem = apiResponse.getHelpResponseItem().getContactItem();

        tvDescription.setText(contactItem.getDescription());
        tvDescription.setMovementMethod(LinkMovementMethod.getInstance());

        // Only offer calling when a number is known and the device can place calls
        if (contactItem.getPhone() == null || !activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            // With a null phone, callPhone would build "tel:" + prefix + "null", so the button is
            // hidden instead.
            btnCall.setVisibility(View.GONE);
        } else {
            btnCall.setVisibility(View.VISIBLE);
        }

        // Closing the progress here covers both the cached and the fetched drawing; the holder
        // hidden in initializeViews becomes visible only at this point.
        ProgressManager.getDefault().close(activity);
        slHolder.setVisibility(View.VISIBLE);
    }

    private void initializeViews() {
        noContentHolder = (LinearLayout)rootView.findViewById(R.id.no_content_holder);
        slHolder = (ScrollView)rootView.findViewById(R.id.help_contact_holder);
        // INVISIBLE rather than GONE keeps the holder's layout space while content loads.
        slHolder.setVisibility(View.INVISIBLE);

        tvDescription= (TextView)rootView.findViewById(R.id.tv_help_description);

        btnSendEmail = (LinearLayout)rootView.findViewById(R.id.btn_help_send_email);
        btnSendEmail.setOnClickListener(this);

        btnCall = (LinearLayout)rootView.findViewById(R.id.btn_help_call);
        btnCall.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the two button ids are handled; clicks from any other view are ignored.
        switch(v.getId()) {
            case R.id.btn_help_send_email:
                sendEmail();
                break;
            case R.id.btn_help_call:
                callPhone();
                break;
        }
    }

    private void callPhone() {
        // The prefix resource sits between the scheme and the stored number: with prefix P and
        // phone N the URI reads tel:PN.
        String uri = "tel:" + getString(R.string.app_restricted_location_phone_prefix) + contactItem.getPhone();
        // ACTION_DIAL opens the dialer with the number filled in; the user still places the call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(uri));
        NavigationManager.startActivity(activity, intent);
    }

    private void sendEmail() {
        // A mailto URI with ACTION_SENDTO limits the handlers to mail apps, and the chooser titled
        // by send_email lets the user pick one each time.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto",contactItem.getEmail(), null));
        NavigationManager.startActivity(activity, Intent.createChooser(emailIntent, getString(R.string.send_email)));
    }
}
