/*
 * Loads the privacy policy from the server and shows it as HTML with clickable links, or shows a
 * no-content view when the request fails. onCreate binds the views, sets up the toolbar with an up
 * button, then starts the request; the shared callback switches between the scrolling text holder
 * and the no-content holder and closes the progress indicator.
 */
package hr.valviro.appetit.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import hr.valviro.appetit.R;
import hr.valviro.appetit.api.APIManager;
import hr.valviro.appetit.helper.Animations;
import hr.valviro.appetit.helper.ProgressManager;
import hr.valviro.appetit.models.PrivacyPolicyResponse;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class PrivacyPolicy extends BaseActivity {
    private TextView tvTerms;

    /**
     * Both branches touch views only while the activity is in the foreground, so the progress
     * indicator shown in fetchPrivacyPolicy stays open if the response arrives later.
     */
    private retrofit.Callback<PrivacyPolicyResponse> callback = new retrofit.Callback<PrivacyPolicyResponse>() {
        @Override
        public void success(final PrivacyPolicyResponse apiResponse, Response response) {
            if (isInForeground()) {
                tvTerms.setText(Html.fromHtml(apiResponse.getPrivacyPolicy()));
                // LinkMovementMethod makes the links produced by Html.fromHtml respond to taps.
                tvTerms.setMovementMethod(LinkMovementMethod.getInstance());
                tvTerms.startAnimation(Animations.fadeInAnim);
                tvTerms.setVisibility(View.VISIBLE);
                noContentHolder.setVisibility(View.GONE);
                findViewById(R.id.terms_scroll_holder).setVisibility(View.VISIBLE);
                ProgressManager.getDefault().close(activity);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                APIManager.handleFailure(activity, error);
                // Each branch shows one of the two holders and hides the other, so after a
                // response the screen displays either the policy or the no-content view.
                findViewById(R.id.terms_scroll_holder).setVisibility(View.GONE);
                noContentHolder.setVisibility(View.VISIBLE);
                ProgressManager.getDefault().close(activity);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        initializeViews();

        setupToolbar();

        fetchPrivacyPolicy();

    }

    private void setupToolbar() {
        // Relies on toolbar having been bound in initializeViews, which onCreate runs first.
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    private void initializeViews() {
        noContentHolder = (LinearLayout) findViewById(R.id.no_content_holder);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        tvTerms = (TextView) findViewById(R.id.tv_terms_of_service);

        // INVISIBLE keeps the text view's layout space while hidden; the success callback fades it
        // in.
        tvTerms.setVisibility(View.INVISIBLE);
    }

    private void fetchPrivacyPolicy() {
        ProgressManager.getDefault().show(activity);
        APIManager.getAPIService(getApplicationContext()).privacyPolicy(callback);
    }
}
