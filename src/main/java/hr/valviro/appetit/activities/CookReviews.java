/*
 * Shows a cook's reviews as a list in a popup-style activity. The list comes from a serialized
 * list in the extras when one is present; otherwise it is fetched from the API for the cookId
 * extra. Both paths put the list into reviews and call setupAdapter, which builds a new adapter
 * each time. A progress indicator is shown only around the fetch, and the close button goes back.
 */
package hr.valviro.appetit.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.google.gson.reflect.TypeToken;

import hr.valviro.appetit.R;
import hr.valviro.appetit.adapters.RecyclerViewReviewsAdapter;
import hr.valviro.appetit.api.APIManager;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.helper.ProgressManager;
import hr.valviro.appetit.models.CookReviewsListItem;
import hr.valviro.appetit.models.CookReviewsResponse;

import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class CookReviews extends BasePopupActivity implements View.OnClickListener {

    private String cookId;
    private Button btnClose;
    private RecyclerView rvReviews;
    private RecyclerView.Adapter rvReviewsAdapter;
    private List<CookReviewsListItem> cookReviews;
    /**
     * The list the adapter is built from, taken either from the extras or from the API response.
     * cookReviews only ever holds the extras list.
     */
    private List<CookReviewsListItem> reviews;

    /**
     * Api Callback
     */
    private retrofit.Callback<CookReviewsResponse> callback = new retrofit.Callback<CookReviewsResponse>() {
        @Override
        public void success(final CookReviewsResponse cookReviewsResponse, final Response response) {
            if (isInForeground()) {
                // A null response or a null list leaves the screen as it was, but the progress
                // indicator is still closed.
                if (cookReviewsResponse != null && cookReviewsResponse.getCookReviews() != null) {
                   reviews = cookReviewsResponse.getCookReviews();
                    setupAdapter();
                }

                ProgressManager.getDefault().close(activity);
            }
        }

        @Override
        public void failure(final RetrofitError error) {
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);
                APIManager.handleFailure(activity, error);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cook_reviews);

        // Views come first because setupAdapter, called from getAllExtras, needs rvReviews and its
        // layout manager to be set.
        initializeViews();
        getAllExtras();

    }

    private void getAllExtras() {
        Bundle bundle = getIntent().getExtras();

        // Without any extras neither path runs, and the list stays empty.
        if(bundle != null) {
            cookId = bundle.getString("cookId");
            cookReviews = Helper.deserializeObject(bundle.getString(KEY_OBJECT), new TypeToken<List<CookReviewsListItem>>() {
            });

            // When the extras yield no list, the reviews are fetched for cookId instead.
            if (cookReviews != null) {
                reviews = cookReviews;
                setupAdapter();
            }else{
                fetchReviews();
            }
        }
    }

    /**
     * Fetch Cook reviews for specific cook
     */
    private void fetchReviews() {
        // Opens the progress indicator; the callback closes it on both success and failure.
        ProgressManager.getDefault().show(activity);
        APIManager.getAPIService(getApplicationContext()).userCookReviews(Prefs.read(activity, USER_ACCESS_TOKEN), Prefs.read(activity, USER_ID), cookId, callback);
    }

    /**
     * Setup adapter
     */
    private void setupAdapter(){
        rvReviewsAdapter = new RecyclerViewReviewsAdapter(getApplicationContext(), reviews);
        rvReviews.setAdapter(rvReviewsAdapter);
    }

    private void initializeViews(){
        btnClose = (Button) findViewById(R.id.btn_cook_reviews_close);
        btnClose.setOnClickListener(this);

        rvReviews = (RecyclerView) findViewById(R.id.rv_reviews);
        rvReviews.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_cook_reviews_close:
                onBackPressed();
                break;
        }
    }
}
