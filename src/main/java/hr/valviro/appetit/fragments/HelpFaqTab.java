/*
 * Shows the FAQ list from the help response in a RecyclerView. onCreateView binds the views and
 * draws any response cached under CACHE_FAQ_RESPONSE at once. It then calls the same getHelp
 * endpoint as the contact tab. A successful reply is cached, the adapter is dropped and initView
 * rebuilds it from the new list. A null reply or a failure hides the list and shows the
 * empty-state holder.
 */
package hr.valviro.appetit.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.gson.reflect.TypeToken;

import hr.valviro.appetit.R;
import hr.valviro.appetit.adapters.RecyclerViewFaqAdapter;
import hr.valviro.appetit.api.APIManager;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.helper.ProgressManager;
import hr.valviro.appetit.models.HelpResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class HelpFaqTab extends BaseFragment {

    private View rootView;

    private RecyclerView recyclerView;
    private RecyclerViewFaqAdapter recyclerViewFaqAdapter;

    private LinearLayout noContentHolder;

    private HelpResponse apiResponse;

    private Callback<HelpResponse> callback = new Callback<HelpResponse>() {
        @Override
        public void success(HelpResponse helpResponse, Response response) {
            // Replies are handled only while isInForeground() holds; otherwise they are neither
            // cached nor drawn.
            if (isInForeground()) {
                if (helpResponse != null) {
                    apiResponse = helpResponse;
                    // The same getHelp reply is cached under a key separate from the contact
                    // tab's, so each tab reads its own copy.
                    Prefs.storeCache(getActivity(), helpResponse, Prefs.CACHE_FAQ_RESPONSE);
                    // The fetched list replaces the cached one in a new adapter.
                    recyclerViewFaqAdapter = null;
                    initView();
                } else {
                    noContentHolder.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                APIManager.handleFailure(activity, error);
                ProgressManager.getDefault().close(activity);
                // A failure hides the list even when cached entries were already drawn.
                recyclerView.setVisibility(View.GONE);
                noContentHolder.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_help_faq, container, false);

        initializeViews();

        // Show the cached FAQ first, then refresh it from the API
        apiResponse = Prefs.readCache(getActivity(), Prefs.CACHE_FAQ_RESPONSE, new TypeToken<HelpResponse>(){});

        // The cached list is drawn first; without a cache the list stays empty until the reply
        // arrives.
        if (apiResponse != null) {
            initView();
        }

        fetchHelp();

        return rootView;
    }

    private void fetchHelp() {
        // The reply goes to callback, which caches it and redraws the list.
        APIManager.getAPIService(getActivity())
                .getHelp(Prefs.read(getActivity(), USER_ACCESS_TOKEN), Prefs.read(getActivity(), USER_ID), callback);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initView() {
        super.initView();
        setFaqTextContent(apiResponse);
        // The progress indicator is closed after each drawing, whether it came from the cache or
        // from the fetch.
        ProgressManager.getDefault().close(activity);
    }

    public void initializeViews() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // The RecyclerView lays out nothing without a layout manager, so one is set here before
        // any adapter is attached.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        noContentHolder = (LinearLayout)rootView.findViewById(R.id.no_content_holder);
    }

    /**
     * The parameter shadows the field; initView passes the field, so both refer to the same
     * response.
     */
    public void setFaqTextContent(HelpResponse apiResponse) {
        // The adapter is built from the list of the response drawn; while it stands, later calls
        // only notify it. The fetched response drops it first, so that its list is shown.
        if (recyclerViewFaqAdapter == null) {
            // The adapter is given the FAQ list of this response, and notifyDataSetChanged later
            // redraws only that list.
            recyclerViewFaqAdapter = new RecyclerViewFaqAdapter(getActivity(), apiResponse.getHelpResponseItem().getFaqItemList());
            recyclerView.setAdapter(recyclerViewFaqAdapter);
        } else {
            recyclerViewFaqAdapter.notifyDataSetChanged();
        }
    }
}
