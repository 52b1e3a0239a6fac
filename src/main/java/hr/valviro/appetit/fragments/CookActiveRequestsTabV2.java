/*
 * Shows the pending requests for the cook's active meal. They are loaded from the CookActiveV2
 * host when the view is created and again whenever setupData is called. With at least one request
 * it shows the list, hides the empty-state holder and starts a background thread that redraws the
 * list once a second; with none it shows the holder instead. Tapping a request fetches it again
 * from the server and opens GuestInfoV2 only if the cook still has time to respond. Each setupData
 * call that has data replaces the refresh thread, and onDestroyView stops it.
 */
package hr.valviro.appetit.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import hr.valviro.appetit.R;
import hr.valviro.appetit.activities.CookActiveV2;
import hr.valviro.appetit.activities.GuestInfoV2;
import hr.valviro.appetit.adapters.RecyclerViewMealRequestsAdapterV2;
import hr.valviro.appetit.api.APIManagerV2;
import hr.valviro.appetit.helper.Constants;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.helper.NavigationManager;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.helper.ProgressManager;
import hr.valviro.appetit.models.RequestsItemV2;
import hr.valviro.appetit.models.RequestsResponseV2;
import hr.valviro.appetit.other.AppetitPopupDialog;
import hr.valviro.appetit.other.MyLinearLayoutManager;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CookActiveRequestsTabV2 extends BaseFragment implements Constants{

    /**
     * Hides the rootView field inherited from BaseFragment.
     */
    private View rootView;
    private RecyclerViewMealRequestsAdapterV2 rvRequestsAdapter;
    private List<RequestsItemV2> requests;
	/**
	 * Empty-state view, shown in place of the list when there are no requests.
	 */
	private LinearLayout noContentHolder;
    /** The running refresh thread; the next setupData call or onDestroyView interrupts it. */
    private Thread t1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(
                R.layout.fragment_cook_active_requests, container,
                false);

        initializeViews();
        setupData(((CookActiveV2) getActivity()).getRequests());

        return rootView;

    }

    private void initializeViews() {
        this.recyclerView = (RecyclerView) rootView
                .findViewById(R.id.rv_cook_active_requests);
	    noContentHolder = (LinearLayout) rootView.findViewById(R.id.no_content_holder);
        recyclerView.setVisibility(View.INVISIBLE);
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setLayoutManager(new MyLinearLayoutManager(
                getActivity(), RecyclerView.VERTICAL, false));
    }

    public void setupData(RequestsResponseV2 requestsResponse) {
        // Needs a response with at least one request and views that already exist. A null or empty
        // response after the views exist goes to the empty-state branch below. Before the views
        // exist, the call does nothing at all.
        if (requestsResponse != null && requestsResponse.getRequests().size()>0 && this.recyclerView != null) {
            this.requests = requestsResponse.getRequests();
            rvRequestsAdapter = new RecyclerViewMealRequestsAdapterV2(
                    getActivity(), requests, requestsResponse, false);
            recyclerView.setAdapter(rvRequestsAdapter);
            // No item animator, so the redraw every second does not animate rows.
            recyclerView.setItemAnimator(null);
            rvRequestsAdapter.setOnItemClickListener(onItemClickListener());
            rvRequestsAdapter.notifyDataSetChanged();
            if (recyclerView.getVisibility() != View.VISIBLE) {
                recyclerView.setVisibility(View.VISIBLE);
            }
            noContentHolder.setVisibility(View.GONE);

            // Refreshes the list every second so the remaining response times stay current
            if (t1 != null) {
                // Stops the old loop before a new one starts, so only one loop keeps refreshing.
                t1.interrupt();
            }
            t1 = new Thread() {
                @Override
                public void run() {
                    try {
                        // The loop ends on interrupt, which the next setupData call or
                        // onDestroyView sends.
                        while (!isInterrupted()) {
                            // An interrupt during sleep throws InterruptedException. It is caught
                            // outside the loop, which ends run. An interrupt between sleeps is
                            // caught instead by the isInterrupted check.
                            Thread.sleep(1000);
                            try {
                                // After detach getActivity() is null. The catch below swallows
                                // that failure until the interrupt comes.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Reads the rvRequestsAdapter field when it runs, so it
                                        // redraws the newest adapter, even one set by a later
                                        // setupData.
                                        rvRequestsAdapter.notifyDataSetChanged();
                                    }
                                });

                            } catch (Throwable t) {
                            }

                        }
                    } catch (InterruptedException e) {

                    }

                }
            };
            t1.start();
        }
	    else if(recyclerView != null) {
		    // The list is set to GONE here, but the data branch above only makes it VISIBLE again,
		    // so the two states can switch back and forth.
		    noContentHolder.setVisibility(View.VISIBLE);
		    recyclerView.setVisibility(View.GONE);
	    }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // t1 is not cleared, so a later setupData interrupts the already stopped thread again,
        // which has no effect.
        if (t1 != null) {
            t1.interrupt();
        }
    }

    /**
     * Same flow as in the guests tab: show progress, fetch the request with the stored token and
     * user id, then open details. Both callbacks are skipped after onStop.
     */
    private void fetchSingleRequest(String guestUserId) {

        ProgressManager.getDefault().show(activity);

        APIManagerV2.getAPIService(activity).getSingleRequest(
                Prefs.read(activity, USER_ACCESS_TOKEN),
                Prefs.read(activity, USER_ID),
                guestUserId,
                new Callback<RequestsItemV2>() {

                    @Override
                    public void success(RequestsItemV2 response, Response response2) {
                        if(isInForeground()) {
                            ProgressManager.getDefault().close(activity);
                            if (response != null) {
                                openUserDetails(response);
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if(isInForeground()) {
                            ProgressManager.getDefault().close(activity);
                            APIManagerV2.handleFailure(activity, error);
                        }
                    }
                }
        );
    }

    private void openUserDetails(RequestsItemV2 request) {

        final Intent intent = new Intent(getActivity(), GuestInfoV2.class);
	    // Checked on the fresh copy from the server, not on the list item. A value of 0 or below
	    // means the response window has closed, and only the accept_time_expired popup is shown.
	    if (request.getCookCanRespondInSeconds() > 0) {

            // Same extras as the guests tab, except that isGuest is not set.
            if (request.getUser().getProfilePhotos() != null && request.getUser().getProfilePhotos().size() >0){
                for (int i = 0; i < request.getUser().getProfilePhotos().size(); i++) {
                    intent.putExtra("guestImgUrl" + i, request.getUser().getProfilePhotos().get(i)
                            .getOriginal());
                }
                intent.putExtra("guestImgNumber", request.getUser().getProfilePhotos()
                        .size());
            }

            if (request.getUser().getFbUid() != null) {
                intent.putExtra("fbUid", request.getUser().getFbUid());
            }

            intent.putExtra("name", request.getUser().getFirstName() + " " + request.getUser().getLastName())
                    .putExtra("portions",request.getNumberOfPortions())
                    .putExtra("thumbsUp", "" + request.getUser().getThumbsUp())
                    .putExtra("thumbsDown",
                            "" + request.getUser().getThumbsDown())
                    .putExtra(ORDER_ID, request.getId())
                    .putExtra(USER_ID, request.getUser().getId())
                    .putExtra("cookWillRespondUntil", request.getCookCanRespondUntil());

            intent.putExtra(KEY_OBJECT, Helper.serializeObject(request));
            NavigationManager.startActivity(activity, intent);
        } else {
            AppetitPopupDialog popup = new AppetitPopupDialog(activity);
            popup.setTitle(getString(R.string.info));
            popup.setDescription(getString(R.string.accept_time_expired));
            popup.show();
        }
    }

    /**
     * The position indexes the requests list that was given to the current adapter.
     */
    private RecyclerViewMealRequestsAdapterV2.OnItemClickListener onItemClickListener() {
        return new RecyclerViewMealRequestsAdapterV2.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                fetchSingleRequest(requests.get(position).getUser().getId());
            }
        };
    }


}
