/*
 * Fetches the user's cook requests from the API and keeps those in the in-progress status from the
 * in-review group. It lists them, or shows an empty-state holder when none remain. onCreateView
 * builds the list and starts the fetch; the Retrofit callback filters the result, builds a fresh
 * adapter and fills in each cook's distance from the last known location. While the fragment is
 * resumed and location permission is granted, location updates recompute those distances in place
 * and refresh the adapter. Tapping a row packs that request's meal and cook data into extras and
 * opens the details screen marked as in review.
 */
package hr.valviro.appetit.fragments;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import hr.valviro.appetit.R;
import hr.valviro.appetit.activities.CookRequestDetails;
import hr.valviro.appetit.adapters.RecyclerViewCookRequestsAdapter;
import hr.valviro.appetit.api.APIManager;
import hr.valviro.appetit.helper.Animations;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.helper.NavigationManager;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.models.CookRequestsActiveResponse;
import hr.valviro.appetit.models.DietListItem;
import hr.valviro.appetit.models.MealListItem;
import hr.valviro.locationmanager.LocationManager;

import java.util.Iterator;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * CookRequestInReviewTab is a fragment listing the cook requests that are in review
 */

public class CookRequestInReviewTab extends BaseFragment implements View.OnClickListener, LocationManager.OnLocationChangeListener {
    /**
     * The adapter is built for each fetched list; location updates only notify it of a change.
     */
    private RecyclerViewCookRequestsAdapter recyclerViewAdapter;
    private RecyclerView.LayoutManager recyclerViewLayoutManager;
    private Button btnChat;

    private View rootView;
    private LinearLayout noContentHolder;
    /**
     * Filtered list from the latest successful fetch. It is null until then, which makes
     * onLocationChange do nothing. Row positions reported by the adapter index into this list.
     */
    private List<CookRequestsActiveResponse.CookRequests.CookRequestItem> cookRequests;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Location tracking is set up only with permission granted; the same check guards
        // registering and unregistering the listener in onResume and onPause.
        if (Helper.isLocationPermissionEnabled(activity)) {
            LocationManager.with(getActivity()).init(true);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_cook_request, container, false);
        noContentHolder = (LinearLayout) rootView.findViewById(R.id.no_content_holder);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_cook_requests);
        // Stays hidden until the callback decides between the list and the empty holder, so
        // nothing is shown before data arrives.
        recyclerView.setVisibility(View.INVISIBLE);
        recyclerView.setHasFixedSize(true);
        recyclerViewLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(recyclerViewLayoutManager);

        // Every view creation sends a new request; the answer is handled later in callback, not
        // before this method returns.
        fetchRequests();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (Helper.isLocationPermissionEnabled(activity)) {
            // Location updates reach this fragment only between onResume and onPause.
            LocationManager.with(getActivity()).addOnLocationChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (Helper.isLocationPermissionEnabled(activity)) {
            LocationManager.with(getActivity()).removeOnLocationChangeListener(this);
        }
    }

    @Override
    public void onLocationChange(Location location) {

        // Skips the update before the first fetch and when no location is given. For example, a
        // null last location passed in from the fetch callback leaves distances unset until a real
        // update arrives.
        if (cookRequests != null && location != null) {
            cookRequests = calculateDistanceFromCooks(cookRequests, location);
            setupAdapter();
        }
    }

    /**
     * Calculates distance of current location from the cooks of the given cook requests
     *
     * @param userCookRequests current cook requests
     * @param userLocation     current user location
     *
     * @return list of cook requests
     */
    private List<CookRequestsActiveResponse.CookRequests.CookRequestItem> calculateDistanceFromCooks(final List<CookRequestsActiveResponse.CookRequests.CookRequestItem> userCookRequests, Location userLocation) {
        // Sets the distance on each item's user in place and returns the same list, so
        // cookRequests still refers to the list the adapter was built with and
        // notifyDataSetChanged is enough to show new values. Location.distanceTo gives metres: a
        // cook 1.2 km away stores about 1200.
        for (int i = 0; i < userCookRequests.size(); i++) {
            userCookRequests.get(i).getUser().setDistanceInMeters(userCookRequests.get(i).getUser().getLocation().distanceTo(userLocation));
        }

        return userCookRequests;
    }

    private Callback<CookRequestsActiveResponse> callback = new Callback<CookRequestsActiveResponse>() {
        @Override
        public void success(CookRequestsActiveResponse cookRequestsActiveResponse, Response response) {
            // A response that arrives while isInForeground() is false is dropped without touching
            // any view.
            if(isInForeground()) {
                if (cookRequestsActiveResponse != null) {

                    cookRequests = cookRequestsActiveResponse.getAllCookRequests().getCookInReview();


                    //keep only cook requests with status "in_progress"
                    Iterator<CookRequestsActiveResponse.CookRequests.CookRequestItem> iterator = cookRequests.iterator();
                    // Iterator.remove drops items during the walk without a
                    // ConcurrentModificationException. For example, statuses in-progress, pending,
                    // in-progress leave two items. This edits the response's own list.
                    while (iterator.hasNext()) {
                        if (!iterator.next().getStatus().equals(COOK_REQUEST_IN_PROGRESS))
                            iterator.remove();
                    }

                    // The adapter must exist first; onLocationChange then fills in distances and
                    // calls notifyDataSetChanged on it. A fetched list gets a new adapter, set on
                    // the list view of this fetch.
                    recyclerViewAdapter = null;
                    setupAdapter();
                    onLocationChange(LocationManager.with(getActivity()).getLastLocation());

                    // The fade-in is started on the list first; the branch below then leaves
                    // either the list or the empty holder visible, so with no items the list is
                    // set GONE right after.
                    recyclerView.setVisibility(View.INVISIBLE);
                    recyclerView.startAnimation(new Animations().fadeInAnim);
                    recyclerView.setVisibility(View.VISIBLE);
                    // Judged on the filtered list, which is the one the adapter shows.
                    if (cookRequests.size() > 0) {
                        recyclerView.setVisibility(View.VISIBLE);
                        noContentHolder.setVisibility(View.GONE);
                    } else {
                        recyclerView.setVisibility(View.GONE);
                        noContentHolder.setVisibility(View.VISIBLE);
                    }

                } else {
                    // A null body is treated like an empty result.
                    recyclerView.setVisibility(View.GONE);
                    noContentHolder.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if(isInForeground()) {
                // Error reporting is handed to APIManager, and the view falls back to the empty
                // holder.
                APIManager.handleFailure(activity, error);
                recyclerView.setVisibility(View.GONE);
                noContentHolder.setVisibility(View.VISIBLE);
            }
        }
    };

    private void fetchRequests() {
        // Token and user id are read from Prefs on each call, so the request uses whatever is
        // stored at that moment.
        APIManager.getAPIService(getActivity()).cookRequests(Prefs.read(getActivity(), USER_ACCESS_TOKEN),
                Prefs.read(getActivity(), USER_ID), callback);
    }

    private void setupAdapter() {
        // The first call after a fetch creates the adapter and wires row clicks; later calls, from
        // location updates, only ask the list to redraw.
        if (recyclerViewAdapter == null) {
            recyclerViewAdapter = new RecyclerViewCookRequestsAdapter(getActivity(), cookRequests);
            recyclerView.setAdapter(recyclerViewAdapter);
            recyclerViewAdapter.setOnItemClickListener(onItemClickListener());
        } else {
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }

    private RecyclerViewCookRequestsAdapter.OnItemClickListener onItemClickListener() {
        return new RecyclerViewCookRequestsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                // position indexes the filtered list, the same list the adapter was built from.
                CookRequestsActiveResponse.CookRequests.CookRequestItem cookRequest = cookRequests.get(position);
                MealListItem meal = cookRequest.getMeal();

                Intent cookRequestDetails = new Intent(getActivity(), CookRequestDetails.class);
                StringBuilder dietDescription = new StringBuilder();
                String dietTextDescription = null;

                // Diet names are joined by a separator made of that character with a space on each
                // side: two diets give the first name, the separator, then the second. One diet
                // adds no separator, an empty list yields an empty string, and null diets leave
                // mealDiets null.
                if (cookRequest.getMeal().getDiets() != null) {
                    List<DietListItem> diets = cookRequest.getMeal().getDiets();

                    for (int i = 0; i < diets.size(); i++) {
                        dietDescription.append(diets.get(i).getName());
                        if (i < diets.size() - 1)
                            dietDescription.append(" " + (char) 0x2022 + " ");
                    }

                    dietTextDescription = dietDescription.toString();
                }

                // Each photo URL goes into its own numbered extra along with a count: three photos
                // give mealImgUrl0 to mealImgUrl2 and mealImgNumber 3. With no photos, neither the
                // URLs nor the count are put.
                if (meal.getPhotos() != null && meal.getPhotos().size() > 0) {
                    for (int i = 0; i < meal.getPhotos().size(); i++) {
                        cookRequestDetails.putExtra("mealImgUrl" + i, meal.getPhotos().get(i).getOriginal());
                    }
                    cookRequestDetails.putExtra("mealImgNumber", meal.getPhotos().size());
                }

                // Only the first profile photo is passed, and only when the list has one.
                if (cookRequest.getUser().getProfilePhotos() != null && !cookRequest.getUser().getProfilePhotos().isEmpty())
                    cookRequestDetails.putExtra("mealOwnerImg", cookRequest.getUser().getProfilePhotos().get(0).getOriginal());
                cookRequestDetails.putExtra(MEAL_ID, cookRequest.getMeal().getId());
                // Marks the details screen as opened from the in-review tab; the pending tab
                // leaves this extra out.
                cookRequestDetails.putExtra("isInReview", true);
                cookRequestDetails.putExtra("mealName", cookRequest.getMeal().getTitle());
                cookRequestDetails.putExtra("mealDescription", cookRequest.getMeal().getDescription());
                cookRequestDetails.putExtra("mealDiets", dietTextDescription);
                cookRequestDetails.putExtra("userName", cookRequest.getUser().getFirstName() + " " + cookRequest.getUser().getLastName());
                cookRequestDetails.putExtra("userAddress", cookRequest.getUser().getAddress());
                cookRequestDetails.putExtra("userAddressNote", cookRequest.getUser().getAddressNote());
                cookRequestDetails.putExtra("userPostal", cookRequest.getUser().getPostalCode());
                cookRequestDetails.putExtra("userCity", cookRequest.getUser().getCity());
                cookRequestDetails.putExtra("userLongitude", cookRequest.getUser().getLongitude());
                cookRequestDetails.putExtra("userLatitude", cookRequest.getUser().getLatitude());
                cookRequestDetails.putExtra("userPhone", cookRequest.getUser().getPhone());
                cookRequestDetails.putExtra("userDescription", cookRequest.getUser().getCookDescription());
                cookRequestDetails.putExtra("userVerificationTime", cookRequest.getVerificationTime());
                cookRequestDetails.putExtra(USER_ID, cookRequest.getUserId());
                // The whole item is also passed in serialised form, alongside the separate fields
                // above.
                cookRequestDetails.putExtra(KEY_OBJECT, Helper.serializeObject(cookRequest));
                NavigationManager.startActivity(activity, cookRequestDetails);
            }
        };
    }

    @Override
    public void onClick(View view) {
        // Only the request holder id is handled; it opens the details screen with no extras.
        switch (view.getId()) {
            case R.id.item_cook_request_requests_holder:
                    NavigationManager.startActivity(activity, new Intent(getActivity(), CookRequestDetails.class));

                break;
        }
    }
}
