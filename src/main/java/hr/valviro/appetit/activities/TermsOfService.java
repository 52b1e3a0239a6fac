/*
 * Loads the terms of use from the API and shows them as HTML in a scrolling text view. onCreate
 * binds the views, sets up the toolbar and then starts the request, showing a progress indicator
 * first. On success the callback fills and fades in the text and hides the no-content holder. On
 * failure it passes the error to APIManager and shows that holder instead. Both branches close the
 * progress indicator and act only while isInForeground() is true. The toolbar, noContentHolder and
 * activity fields are inherited, since this class uses them without declaring them.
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
import hr.valviro.appetit.models.TermsOfUseResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TermsOfService extends BaseActivity {

    private TextView tvTerms;

    private Callback<TermsOfUseResponse> callback = new Callback<TermsOfUseResponse>() {
        @Override
        public void success(final TermsOfUseResponse apiResponse, Response response) {

            if (isInForeground()) {

                tvTerms.setText(Html.fromHtml(apiResponse.getTerms()));
                // Without a movement method, links produced by Html.fromHtml are drawn but do not
                // respond to taps.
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

                findViewById(R.id.terms_scroll_holder).setVisibility(View.GONE);
                noContentHolder.setVisibility(View.VISIBLE);

                ProgressManager.getDefault().close(activity);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_of_service);

        // initializeViews must run first, because setupToolbar needs the toolbar field it assigns
        // and the callback writes to tvTerms and noContentHolder.
        initializeViews();
        setupToolbar();
        fetchTermsOfUse();
    }

    private void setupToolbar() {

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    private void initializeViews() {

        noContentHolder = (LinearLayout) findViewById(R.id.no_content_holder);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        tvTerms = (TextView) findViewById(R.id.tv_terms_of_service);
        // INVISIBLE rather than GONE keeps the text view's space in the layout while it waits for
        // the fade-in on success.
        tvTerms.setVisibility(View.INVISIBLE);
    }

    private void fetchTermsOfUse() {

        ProgressManager.getDefault().show(activity);
        APIManager.getAPIService(getApplicationContext()).termsOfUse(callback);
    }
}
