/*
 * Lists cooking tips and shows the cached response at once if there is one. Fresh tips are then
 * requested from the API every time; success overwrites the cache and re-renders the list.
 * initView passes cookingTipsList and the response's tips through Helper.addToLinkedList, keeps
 * the result, and creates the adapter or notifies it. Tapping a tip opens CookingTipsDetails with
 * the tip flattened into extras. The progress indicator opened at start is closed by initView or
 * by the failure callback.
 */
package hr.valviro.appetit.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.reflect.TypeToken;

import hr.valviro.appetit.R;
import hr.valviro.appetit.adapters.RecyclerViewCookingTipsAdapter;
import hr.valviro.appetit.api.APIManager;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.helper.NavigationManager;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.helper.ProgressManager;
import hr.valviro.appetit.models.CookingTipsResponse;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class CookingTips extends BaseActivity {

    private RecyclerView rvTips;
    private RecyclerViewCookingTipsAdapter rvTipsAdapter;
    private RecyclerView.LayoutManager rvTipsLayoutManager;
    private LinearLayout noContentHolder;
    private CookingTipsResponse apiResponse;
    private Context context;
    private Toolbar toolbar;

    private List<CookingTipsResponse.CookingTipsItem> cookingTipsList;

    public static Intent newInstance(Context context) {
        // The one-argument form uses drawer position 5.
        return newInstance(context, 5);
    }

    public static Intent newInstance(Context context, int navigationDrawerPosition) {
        Intent intent = new Intent(context, CookingTips.class);
        intent.putExtra(KEY_NAVIGATION_DRAWER_POSITION, navigationDrawerPosition);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cooking_tips);


        initializeViews();
    }

    public void initializeViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Setup Drawer
        new Helper().setDrawer(this, getApplicationContext(), toolbar, true);

        // Kept so the adapter, created later in setupAdapter, gets the activity as its context.
        context = this;

        noContentHolder = (LinearLayout) findViewById(R.id.no_content_holder);

        rvTips = (RecyclerView) findViewById(R.id.rv_cooking_tips);

        cookingTipsList = new ArrayList<>();

        rvTips.setHasFixedSize(true);

        // Using a linear layout manager
        rvTipsLayoutManager = new LinearLayoutManager(this);
        rvTips.setLayoutManager(rvTipsLayoutManager);

        // Load cooking tips, start the animation till then
        ProgressManager.getDefault().show(activity);

        // A cached response is rendered straight away. This also closes the progress indicator
        // while the network request below is still pending.
        apiResponse = Prefs.readCache(this, Prefs.CACHE_COOKING_TIPS, new TypeToken<CookingTipsResponse>() {
        });

        if (apiResponse != null) {
            initView();
        }

        // The request is sent whether or not a cache was found.
        APIManager.getAPIService(getApplicationContext()).cookingTips(Prefs.read(activity, USER_ACCESS_TOKEN), Prefs.read(activity, USER_ID), callback);
    }

    private void initView() {
        if (apiResponse != null) {
            // cookingTipsList is reassigned to what Helper.addToLinkedList returns for the current
            // list and the response's tips.
            cookingTipsList = Helper.addToLinkedList(cookingTipsList, apiResponse.getCookingTip());

            setupAdapter();
            noContentHolder.setVisibility(View.GONE);
            rvTips.setVisibility(View.INVISIBLE);
            rvTips.setVisibility(View.VISIBLE);
        } else {
            // Reached when the success callback delivers a null response. The list is hidden and
            // the empty-content holder is shown instead.
            rvTips.setVisibility(View.GONE);
            noContentHolder.setVisibility(View.VISIBLE);
        }

        ProgressManager.getDefault().close(activity);
    }

    /**
     * Setting the adapter
     */
    private void setupAdapter() {
        // If the adapter is null then create one, otherwise notify it
        if (rvTipsAdapter == null) {
            rvTipsAdapter = new RecyclerViewCookingTipsAdapter(context, cookingTipsList);
            rvTips.setAdapter(rvTipsAdapter);

            // The click listener is attached only when the adapter is first created; later
            // refreshes just notify it.
            rvTipsAdapter.setOnItemClickListener(onItemClickListener());
        } else {
            rvTipsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * On item click listener
     */
    private RecyclerViewCookingTipsAdapter.OnItemClickListener onItemClickListener() {
        return new RecyclerViewCookingTipsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position picks from cookingTipsList. The extras hold title and description,
                // and, when images exist, tipImgNumber plus tipImgUrl0 to tipImgUrl(n-1). For
                // example, two images give tipImgUrl0 and tipImgUrl1, each holding an original
                // URL.
                CookingTipsResponse.CookingTipsItem tips = cookingTipsList.get(position);

                Intent i = new Intent(getApplicationContext(), CookingTipsDetails.class);
                i.putExtra("title", tips.getTitle());
                i.putExtra("description", tips.getDescription());
                if (tips.getImages() != null) {
                    i.putExtra("tipImgNumber", tips.getImages().size());
                    for (int x = 0; x < tips.getImages().size(); x++) {
                        i.putExtra("tipImgUrl" + x, tips.getImages().get(x).getOriginal());
                    }
                }

                NavigationManager.startActivity(activity, i);
            }
        };
    }

    /**
     * Api Callback
     */
    private retrofit.Callback<CookingTipsResponse> callback = new retrofit.Callback<CookingTipsResponse>() {
        @Override
        public void success(final CookingTipsResponse cookingTipsResponse, final Response response) {
            if (isInForeground()) {
                apiResponse = cookingTipsResponse;
                // The response is cached before rendering, so the next visit can show it
                // immediately.
                Prefs.storeCache(CookingTips.this, apiResponse, Prefs.CACHE_COOKING_TIPS);

                initView();
            }
        }

        @Override
        public void failure(final RetrofitError error) {
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);
                APIManager.handleFailure(activity, error);
                // On failure the list is hidden and the empty holder shown, even if cached tips
                // were already on screen.
                rvTips.setVisibility(View.GONE);
                noContentHolder.setVisibility(View.VISIBLE);
            }
        }
    };

}
