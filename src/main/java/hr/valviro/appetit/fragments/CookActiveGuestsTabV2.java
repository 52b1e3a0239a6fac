/*
 * Shows the cook's accepted guests for an active meal. onCreateView builds the views, then fills
 * them from the RequestsResponseV2 held by the CookActiveV2 host; setupData is public and can be
 * called again with fresh data. Tapping a guest fetches that guest's request and opens
 * GuestInfoV2. The chat button fetches the meal and opens Chat. The remove-portion button asks for
 * confirmation and then calls the server, which updates the stored serving count. Every network
 * callback checks isInForeground first, so nothing happens in the UI after onStop.
 */
package hr.valviro.appetit.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;

import hr.valviro.appetit.R;
import hr.valviro.appetit.activities.Chat;
import hr.valviro.appetit.activities.CookActiveV2;
import hr.valviro.appetit.activities.GuestInfoV2;
import hr.valviro.appetit.adapters.RecyclerViewMealRequestsAdapterV2;
import hr.valviro.appetit.api.APIManager;
import hr.valviro.appetit.api.APIManagerV2;
import hr.valviro.appetit.helper.Animations;
import hr.valviro.appetit.helper.Constants;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.helper.NavigationManager;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.helper.ProgressManager;
import hr.valviro.appetit.models.MealListItem;
import hr.valviro.appetit.models.PortionRemovedResponse;
import hr.valviro.appetit.models.RequestsItemV2;
import hr.valviro.appetit.models.RequestsResponseV2;
import hr.valviro.appetit.other.AppetitPopupDialog;
import hr.valviro.appetit.other.MyLinearLayoutManager;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CookActiveGuestsTabV2 extends BaseFragment implements View.OnClickListener, Constants{

    private LinearLayout btnRemovePortion;
    private TextView tvMealsLeft;

    private RecyclerViewMealRequestsAdapterV2 rvRequestsAdapter;
    private List<RequestsItemV2> requests;
    private Button btnChat;
    /**
     * Hides the rootView field inherited from BaseFragment; every method in this class uses this
     * one.
     */
    private View rootView;
    /**
     * Set by the fetchSingleMeal callback and read by openChat.
     */
    private MealListItem singleMeal;
    /**
     * The last response passed to setupData; null until then. onClick and removePortion read its
     * meal id and serving count.
     */
    private RequestsResponseV2 requestsResponse;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(
                R.layout.fragment_cook_active_guests, container,
                false);

        initializeViews();
        // Must run after initializeViews, because setupData does nothing while recyclerView is
        // still null.
        setupData(((CookActiveV2) getActivity()).getRequests());

        return rootView;
    }

    private void initializeViews() {
        btnChat = (Button) rootView.findViewById(R.id.btn_cook_guests_chat);
        btnChat.setOnClickListener(this);

        btnRemovePortion = (LinearLayout) rootView
                .findViewById(R.id.btn_cook_active_remove_portion);
        btnRemovePortion.setOnClickListener(this);

        tvMealsLeft = (TextView) rootView
                .findViewById(R.id.tv_cook_active_meals_left);

        this.recyclerView = (RecyclerView) rootView
                .findViewById(R.id.rv_cook_active_guests);
        // Stays invisible until setupData gives it an adapter.
        recyclerView.setVisibility(View.INVISIBLE);
        this.recyclerView.setHasFixedSize(true);
        // With no item animator, redrawing the list does not animate rows.
        this.recyclerView.setItemAnimator(null);
        this.recyclerView.setLayoutManager(new MyLinearLayoutManager(
                getActivity(), RecyclerView.VERTICAL, false));

    }


    /**
     * Needs a non-null response and views that already exist, otherwise the call is silently
     * ignored. Each call builds a new adapter instead of updating the old one. It then sets the
     * meals-left text, the state of the remove-portion button and the visibility of the chat
     * button from this response.
     */
    public void setupData(RequestsResponseV2 requestsResponse) {
        if (requestsResponse != null) {
            if (this.recyclerView != null) {
                this.requestsResponse = requestsResponse;
                this.requests = requestsResponse.getGuests();
                rvRequestsAdapter = new RecyclerViewMealRequestsAdapterV2(
                        getActivity(), requests, requestsResponse, true);
                recyclerView.setAdapter(rvRequestsAdapter);
                rvRequestsAdapter.setOnItemClickListener(onItemClickListener());
                rvRequestsAdapter.notifyDataSetChanged();
                if (recyclerView.getVisibility() == View.INVISIBLE) {
                    recyclerView.setVisibility(View.VISIBLE);
                }

                // For example 3 servings gives "3 " followed by the meals_left string.
                tvMealsLeft.setText(requestsResponse.getAvailableNumberOfServings()
						+ " " +  getString(R.string.meals_left));
                // At 0 servings the button is disabled. At 1 it is enabled but drawn grey,
                // and removePortion answers with an info popup because one portion must remain. At
                // 2 or more it is drawn in the normal colours.
                btnRemovePortion.setEnabled(true);
                if(requestsResponse.getAvailableNumberOfServings() <= 1){
                    if(
                            requestsResponse.getAvailableNumberOfServings() == 0)
                    {
                        btnRemovePortion.setEnabled(false);
                    }
                    ((TextView)rootView.findViewById(R.id.tv_remove_portion_title))
                            .setTextColor(getResources().getColor(R.color.bt_light_gray));
                    ((ImageView)rootView.findViewById(R.id.iv_remove_portion_trash))
                            .setImageResource(R.drawable.remove_a_meal_inactive);
                } else {
                    ((TextView)rootView.findViewById(R.id.tv_remove_portion_title))
                            .setTextColor(getResources().getColor(R.color.appetit_logo));
                    ((ImageView)rootView.findViewById(R.id.iv_remove_portion_trash))
                            .setImageResource(R.drawable.remove_a_meal);
                }

                // The chat button fades in when the first guest appears and fades out when the
                // list becomes empty. The visibility checks stop the animation from replaying on
                // every refresh that does not change the state.
                if (requests.size() > 0) {
                    if (btnChat.getVisibility() != View.VISIBLE) {
                        btnChat.startAnimation(new Animations().fadeInAnim);
                        btnChat.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (btnChat.getVisibility() == View.VISIBLE) {
                        btnChat.startAnimation(new Animations().fadeOutAnim);
                        btnChat.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    /**
     * The click position indexes the same requests list that was given to the adapter, so it maps
     * straight to that guest's user id.
     */
    private RecyclerViewMealRequestsAdapterV2.OnItemClickListener onItemClickListener() {
        return new RecyclerViewMealRequestsAdapterV2.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                fetchSingleRequest(requests.get(position).getUser().getId());
            }
        };
    }

    /**
     * Shows the progress dialog, then asks for the full request of one guest using the stored
     * access token and user id. On success with a body it opens the details screen; on failure
     * handleFailure deals with the error. Both callbacks are skipped once the fragment has
     * stopped.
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
                        if (isInForeground()) {
                            ProgressManager.getDefault().close(activity);
                            if (response != null) {
                                openUserDetails(response);
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (isInForeground()) {
                            ProgressManager.getDefault().close(activity);
                            APIManagerV2.handleFailure(activity, error);
                        }
                    }
                }
        );
    }

    /**
     * Passes the guest's photos as numbered extras plus a count. With 2 photos, for example, it
     * writes guestImgUrl0, guestImgUrl1 and guestImgNumber=2. With no photos, neither kind of
     * extra is written. The thumbs counts are turned into strings by concatenating them with "".
     * The whole request also goes along, serialized, under KEY_OBJECT.
     */
    private void openUserDetails(RequestsItemV2 request) {

        final Intent intent = new Intent(getActivity(), GuestInfoV2.class);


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

        // The requests tab's version of this method does not set this extra.
        intent.putExtra("isGuest", true);

        intent.putExtra(KEY_OBJECT, Helper.serializeObject(request));
        NavigationManager.startActivity(activity, intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cook_active_remove_portion:
                removePortion();
                break;
            case R.id.btn_cook_guests_chat:
                // Uses the meal id from the last setupData response.
                fetchSingleMeal(requestsResponse.getId());
                break;

            default:
                break;
        }

    }

    /**
     * On success it stores the response, even a null one, and calls openChat, which handles the
     * null case.
     */
    private void fetchSingleMeal(String id) {
        ProgressManager.getDefault().show(activity);
        APIManagerV2.getAPIService(activity).singleMeal(
                Prefs.read(activity, USER_ACCESS_TOKEN),
                Prefs.read(activity, USER_ID),
                id,
                new Callback<MealListItem>() {

                    @Override
                    public void success(MealListItem response, Response response2) {
                        if (isInForeground()) {
                            ProgressManager.getDefault().close(activity);
                            singleMeal = response;
                            openChat();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (isInForeground()) {
                            ProgressManager.getDefault().close(activity);
                            APIManagerV2.handleFailure(activity, error);
                        }
                    }
                }

        );
    }

    private void openChat() {
        if (singleMeal != null) {
            NavigationManager.startActivity(activity, Chat.newInstance(
                    getActivity(), singleMeal));
        } else {
            // A half-second snackbar asks the user to wait, because no meal is available yet.
            SnackbarManager.show(
                    Snackbar.with(activity)
                            .type(SnackbarType.MULTI_LINE)
                            .duration(500L)
                            .text(
                                    getString(R.string.please_wait_load)),
                    getActivity());
        }
    }

    /**
     * Example: with 1 serving left only the info popup appears; with 2 or more a yes/no dialog
     * appears. Only the yes button gets a listener here. It closes the dialog, shows progress and
     * sends the removal; the result goes to callbackPortionRemoved.
     */
    private void removePortion() {
        // The check uses the serving count from the last setupData data, which a removal updates.
        if (requestsResponse.getAvailableNumberOfServings() < 2) {
			final AppetitPopupDialog popup = new AppetitPopupDialog(
					getActivity());
			popup.setTitle(getString(R.string.info));
			popup.setDescription(getString(R.string.at_least_one_active_portion));
			popup.show();
        } else {

            final AppetitPopupDialog popup = new AppetitPopupDialog(
                    getActivity());
            popup.setPositiveNegativeButtons(true);
            popup.setDescription(getString(R.string.are_you_sure_remove_portion));
            popup.setPositiveButtonText(getString(R.string.yes));
            popup.setNegativeButtonText(getString(R.string.no));

            popup.getPositiveButton().setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popup.dismiss();
                            ProgressManager.getDefault().show(activity);
                            // This call uses the older APIManager, not APIManagerV2. The meal id
                            // comes from the host activity, not from requestsResponse.
                            APIManager.getAPIService(getActivity()).removePortion(
                                    Prefs.read(getActivity(), USER_ACCESS_TOKEN),
                                    Prefs.read(getActivity(), USER_ID),
                                    ((CookActiveV2) getActivity()).getMealId(),
                                    callbackPortionRemoved);

                        }
                    });

            popup.show();
        }
    }

    /**
     * On success, a portionsLeft of -1 leaves both the stored count and the text unchanged. Any
     * other value is written into requestsResponse, so the next removePortion check sees it, and
     * into the meals-left text. The button's colour and enabled state stay as the last setupData
     * call left them. The "portion deleted" popup is shown in both cases.
     */
    private Callback<PortionRemovedResponse> callbackPortionRemoved = new Callback<PortionRemovedResponse>() {
        @Override
        public void success(PortionRemovedResponse response, Response response2) {
            if(isInForeground()) {
                ProgressManager.getDefault().close(activity);
                if (response != null && response.getPortionsLeft() != -1) {
                    requestsResponse.setAvailableNumberOfServings(response.getPortionsLeft());
                    tvMealsLeft.setText(response.getPortionsLeft()
                            + " " + getActivity().getString(R.string.meals_left));
                }
				final AppetitPopupDialog popup = new AppetitPopupDialog(
						getActivity());
				popup.setTitle(getString(R.string.info));
				popup.setDescription(getString(R.string.portion_deleted));
				popup.getOkButton().setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								popup.dismiss();
							}
						});
				popup.show();
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                // Reports the error before closing the progress dialog; the V2 callbacks above do
                // these two steps in the opposite order.
                APIManager.handleFailure(activity, error);
                ProgressManager.getDefault().close(activity);
            }
        }
    };
}
