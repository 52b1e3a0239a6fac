/*
 * Shows a scrollable list of meals with pull-to-refresh and an empty-state view, and opens a
 * details screen when a meal is tapped. New data arrives through setupInitData or setupData. Both
 * compute each cook's distance from the last known location, sort the meals and pass them through
 * prepareMeals, which moves sold-out meals to the end. The result is copied into the shared
 * `meals` list that the adapter was built over. In onResume the fragment asks the hosting
 * MainActivity to fetch meals and registers for location updates, which also trigger a refetch;
 * onPause unregisters. A tap uses a recent cached copy of the meal if its id matches, otherwise it
 * loads the meal from the API before starting the details activity.
 */
package hr.valviro.appetit.fragments;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.gson.reflect.TypeToken;

import hr.valviro.appetit.R;
import hr.valviro.appetit.activities.MainActivity;
import hr.valviro.appetit.activities.Meal;
import hr.valviro.appetit.adapters.RecyclerViewMealsAdapter;
import hr.valviro.appetit.api.APIManagerV2;
import hr.valviro.appetit.helper.Constants;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.helper.NavigationManager;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.helper.ProgressManager;
import hr.valviro.appetit.models.CookReviewsListItem;
import hr.valviro.appetit.models.DietListItem;
import hr.valviro.appetit.models.MealListItem;
import hr.valviro.locationmanager.LocationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implementing Constants brings DATE_FORMAT, TYPE_EAT_OUT and the preference keys into scope
 * unqualified.
 */
public class MainBaseMealV2 extends BaseFragment implements Constants, LocationManager.OnLocationChangeListener {

    /**
     * Set once by setupType from the runtime subclass; stays null for any other subclass.
     */
    private String type = null;
    private LinearLayout llNoContentHolder;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Meal whose details are about to be shown; written by the click handler or fetchSingleMeal
     * and read by openMealDetails.
     */
    private MealListItem singleMeal;

    /**
     * Created once, when the first non-empty list arrives; later updates refill `meals` in place
     * and only notify this same instance.
     */
    private RecyclerViewMealsAdapter recyclerViewAdapter;

    /**
     * Cleared and refilled in place and never reassigned after creation, so the adapter built over
     * it keeps seeing current data; click positions index into it.
     */
    protected List<MealListItem> meals;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView and recyclerView are fields inherited from BaseFragment; setupViews needs
        // rootView inflated first.
        rootView = inflater.inflate(R.layout.fragment_main_base_meal, container, false);
        setupType();
        setupViews();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Location tracking is started only when permission is granted; the resume, pause and data
        // paths check or tolerate a missing location.
        super.onCreate(savedInstanceState);

        //Init location
        if (Helper.isLocationPermissionEnabled(activity))
            LocationManager.with(getActivity()).init(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the take-out subclass refetches on every resume; the isAdded and activity checks
        // avoid casting a detached fragment's null activity.
        if (this instanceof MainTakeOutV2 && isAdded() && getActivity() != null)
            ((MainActivity) getActivity()).fetchMeals(null);

        // Registered on each resume and removed in onPause, so location updates only reach a
        // visible fragment.
        if (Helper.isLocationPermissionEnabled(activity))
            LocationManager.with(getActivity()).addOnLocationChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (Helper.isLocationPermissionEnabled(activity))
            LocationManager.with(getActivity()).removeOnLocationChangeListener(this);
    }

    @Override
    public void onLocationChange(Location location) {
        // Any non-null fix triggers a full refetch through the activity, skipped while the
        // activity is finishing.
        if (location != null && getActivity() != null && !getActivity().isFinishing())
            ((MainActivity) getActivity()).fetchMeals(null);
    }

    /**
     * This method calculates cook's distance from the user
     */
    private List<MealListItem> calculateDistanceFromMeals(List<MealListItem> mealList, Location userLocation) {
        // Mutates the items in place and returns the same list; Location.distanceTo gives meters
        // between the cook's location and the user's.
        for (int i = 0; i < mealList.size(); i++) {
            mealList.get(i).getCook().setDistanceInMeters(mealList.get(i).getCook().getLocation().distanceTo(userLocation));
        }

        return mealList;
    }

    //TODO
    //ADD MEAL AVAILABLITY TO COMPARATOR
    private Comparator<? super MealListItem> mealComparator(){
        return new Comparator<MealListItem>() {
            @Override
            public int compare(MealListItem o1, MealListItem o2) {

                // Joda parseDateTime throws IllegalArgumentException if a start string does not
                // match DATE_FORMAT.
                DateTimeFormatter formatter = DateTimeFormat.forPattern(DATE_FORMAT);
                DateTime dateStart1 = formatter.parseDateTime(o1.getDateTimeStart());
                DateTime dateStart2 = formatter.parseDateTime(o2.getDateTimeStart());

                // Meals starting on different days sort by start time, earliest first, regardless
                // of distance.
                if(dateStart1.getDayOfYear() != dateStart2.getDayOfYear() )
                    return Long.compare(dateStart1.getMillis(), dateStart2.getMillis());
                else {
                    // -1 marks an unknown distance. When both are known, the nearer cook comes
                    // first: 1200.7 m versus 350.2 m gives (int) 850.5 = 850, positive, so the
                    // second meal leads. Gaps under 1 m truncate to 0 and count as equal.
                    if(o2.getCook().getDistanceInMeters() != -1f && o1.getCook().getDistanceInMeters() != -1f) {
                        return (int) (o1.getCook().getDistanceInMeters() - o2.getCook().getDistanceInMeters());
                    }
                    // Same day but a distance unknown on either side: fall back to start time.
                    return  (int) (dateStart1.getMillis()-dateStart2.getMillis());
                }
            }
        };
    }

    /**
     * This method sets fragment type on initial load.
     */
    private void setupType() {
        // Based on the runtime class, so a subclass needs no code of its own to get its type.
        if (this instanceof MainEatOutV2)
            type = TYPE_EAT_OUT;
        else if (this instanceof MainTakeOutV2)
            type = TYPE_TAKE_OUT;
    }

    /**
     * This method set's initial setup for all views
     */
    private void setupViews() {
        llNoContentHolder = (LinearLayout) rootView.findViewById(R.id.no_content_holder);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_meals);
        // Vertical list; the adapter is attached later, once data arrives.
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));

        //Setup swipeRefreshView
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        // The refresh spinner starts at the top and settles 100 dp down.
        swipeRefreshLayout.setProgressViewOffset(false, 0, Helper.dpToPx(activity, 100));
        swipeRefreshLayout.setColorSchemeResources(R.color.appetit_logo, R.color.appetit_logo, R.color.appetit_logo);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            // Passes the layout to the activity's fetch and shows the spinner immediately.
            @Override
            public void onRefresh() {
                ((MainActivity) getActivity()).fetchMeals(swipeRefreshLayout);
                swipeRefreshLayout.setRefreshing(true);

                Log.d(TAG, "Swipe refresh START");

                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Five seconds later the spinner is hidden if it is still showing, so it
                        // cannot keep spinning when a fetch never clears it.
                        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                            swipeRefreshLayout.setRefreshing(false);
                            Log.d(TAG, "Swipe refresh FORCE CLOSE");
                        }
                    }
                }, 5000);
            }
        });
        // The pull distance needed to trigger a refresh is 150 dp.
        swipeRefreshLayout.setDistanceToTriggerSync(Helper.dpToPx(activity, 150));
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Uses the passed list directly, without sorting, reordering or a click listener. An existing
     * adapter is only told to redraw; the passed list is not handed to it. An empty or null list
     * shows the empty state only when there is no adapter yet.
     */
    protected void setupAdapterTmp(List<MealListItem> meals) {
        if (recyclerViewAdapter == null && meals != null && meals.size() > 0) {
            recyclerViewAdapter = new RecyclerViewMealsAdapter(activity, meals);
            recyclerView.setAdapter(recyclerViewAdapter);
        } else if (recyclerViewAdapter != null && meals != null) {
            recyclerViewAdapter.notifyDataSetChanged();
        } else {
            showNoContent(true);
        }
    }

    /**
     * Reorders sold-out meals to the end but does not sort or compute distances; setupData does
     * both before calling this.
     */
    protected void setupAdapter(List<MealListItem> meals) {
        List<MealListItem> preparedList = prepareMeals(meals);

        if (this.meals == null)
            this.meals = new ArrayList<>();

        //Clear old and add new data in existing raw meals holder
        this.meals.clear();
        this.meals.addAll(preparedList);

        // First non-empty data builds the adapter and attaches the click listener; nothing is
        // attached while recyclerView is still null.
        if (recyclerViewAdapter == null && this.meals != null && this.meals.size() > 0 && recyclerView != null) {
            recyclerViewAdapter = new RecyclerViewMealsAdapter(activity, this.meals);
            recyclerViewAdapter.setOnItemClickListener(onItemClickListener());
            recyclerView.setAdapter(recyclerViewAdapter);
        } else if (recyclerViewAdapter != null && this.meals != null && this.meals.size() > 0) {
            recyclerViewAdapter.notifyDataSetChanged();
        } else if (recyclerView != null) {
            showNoContent(true);
        }
    }

    /**
     * This method do's initial setup for eat out/take out fragments
     */
    public void setupInitData(List<MealListItem> meals) {
        // Saved here and restored after a fresh adapter is attached.
        int recyclerViewScrollPosition = 0;
        if (recyclerView != null)
            recyclerViewScrollPosition = recyclerView.getVerticalScrollbarPosition();

        //Hide noContent module
        showNoContent(false);

        //Calculate distance and apply sorting (by time then distance)
        if (LocationManager.with(activity).getLastLocation() != null && meals != null) {
            // Unlike setupData, sorting here happens only when a location is known; otherwise
            // server order is kept, apart from sold-out meals moving last.
            meals = calculateDistanceFromMeals(meals, LocationManager.with(activity).getLastLocation());
            Collections.sort(meals, mealComparator());
        }

        // prepareMeals returns a new list, so the caller's list is not reordered by this step.
        List<MealListItem> preparedList = prepareMeals(meals);

        if (this.meals == null)
            this.meals = new ArrayList<>();

        //Clear old and add new data in existing raw meals holder
        this.meals.clear();
        this.meals.addAll(preparedList);

        //Setup adapter
        if (this.meals != null && this.meals.size() > 0 && recyclerView != null && recyclerViewAdapter == null) {
            // Same first-time adapter setup as setupAdapter, plus an immediate redraw and the
            // saved position restored.
            recyclerViewAdapter = new RecyclerViewMealsAdapter(activity, this.meals);
            recyclerViewAdapter.setOnItemClickListener(onItemClickListener());
            recyclerView.setAdapter(recyclerViewAdapter);
            recyclerViewAdapter.notifyDataSetChanged();

            if (this.meals.size() == 0)
                showNoContent(true);

            recyclerView.setVerticalScrollbarPosition(recyclerViewScrollPosition);

        } else if (recyclerView != null && recyclerViewAdapter != null && this.meals != null && this.meals.size() > 0) {
            recyclerViewAdapter.notifyDataSetChanged();
        } else {
            // Reached for an empty list or a missing recyclerView; showNoContent only logs in the
            // latter case.
            showNoContent(true);
        }
    }

    /**
     * A stable partition: meals with exactly 0 servings left go to the end, and each group keeps
     * its incoming order. With servings [A:2, B:0, C:5] the result is [A, C, B]. Null input yields
     * an empty list.
     */
    private List<MealListItem> prepareMeals(List<MealListItem> meals) {
        List<MealListItem> preparedList = new ArrayList<>();
        List<MealListItem> soldOutList = new ArrayList<>();
        List<MealListItem> validMealsList = new ArrayList<>();

        if (meals != null) {
            for (int i = 0; i < meals.size(); i++) {
                if (meals.get(i).getNumOfServingsAvailable() == 0) {//Meal is sold out.
                    soldOutList.add(meals.get(i));
                } else {
                    validMealsList.add(meals.get(i));
                }
            }
        }

        preparedList.addAll(validMealsList);
        preparedList.addAll(soldOutList);


        return preparedList;
    }

    /**
     * This method setup adapter data and update ui
     */
    public void setupData(List<MealListItem> mealList) {
        //Hide noContent module
        showNoContent(false);

        //Calculate distance and apply sorting (by time then distance)
        if (LocationManager.with(activity).getLastLocation() != null && mealList != null)
            mealList = calculateDistanceFromMeals(mealList, LocationManager.with(activity).getLastLocation());

        // Sorting also runs with no location; any meal whose distance is still -1 is then compared
        // by start time only.
        if(mealList != null)
            Collections.sort(mealList, mealComparator());

        //Setup adapter
        setupAdapter(mealList);
    }

    /**
     * This method shows and hide noContent holder. Also can hide recyclerView
     */
    protected void showNoContent(boolean show) {
        // Always hides the activity-level empty view, so only this fragment's own empty view is
        // used. true shows the empty view and hides the list; false does the reverse.
        if (recyclerView != null) {
            //Hide activity no content view
            if (getActivity() != null && ((MainActivity) getActivity()).getNoContentHolder() != null)
                ((MainActivity) getActivity()).getNoContentHolder().setVisibility(View.GONE);

            if (show) {
                llNoContentHolder.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                llNoContentHolder.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        } else {
            // Before setupViews has run there are no views to toggle, so the call only logs.
            Log.e("ERROR_TAG", "showNoContent, RecyclerView is null");
        }
    }

    /**
     * This method shows recyclerview item details
     */
    private RecyclerViewMealsAdapter.OnItemClickListener onItemClickListener() {
        return new RecyclerViewMealsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // The cached list is used only within 120 seconds of the preload (a timestamp in
                // milliseconds). Otherwise, or when no cached id matches, the meal is fetched
                // from the network.
                if (((MainActivity) getActivity()).getFullMeals() != null && Long.parseLong(Prefs.read(activity, MEAL_PRELOADED_TIME)) + 120000 > DateTime.now().getMillis()) {
                    // Gson's TypeToken restores the generic list type of the cached JSON; the
                    // clicked item's id is matched against it.
                    List<MealListItem> preloadedMeals = Prefs.readCache(activity, CACHE_MEALS, new TypeToken<List<MealListItem>>() {
                    });
                    for (int i = 0; i < preloadedMeals.size(); i++) {
                        if (preloadedMeals.get(i).getId().equals(meals.get(position).getId())) {
                            singleMeal = preloadedMeals.get(i);
                            openMealDetails(true);
                            Log.d(TAG, "Opening preloaded meal");
                            // Returning here skips the network fetch for a cache hit.
                            return;
                        }
                    }
                }
                Log.d(TAG, "Loading single meal");
                // Reached when the cache is missing, older than 120 s, or has no matching id.
                fetchSingleMeal(meals.get(position).getId());
            }
        };
    }

    /**
     * This method fetches single item details for specific meal clicked in the recyclerView
     */
    private void fetchSingleMeal(String mealId) {
        // The progress dialog stays up until a callback closes it.
        ProgressManager.getDefault().show(activity);

        // The request is authorized with the access token and user id stored in preferences.
        APIManagerV2.getAPIService(activity).singleMeal(
                Prefs.read(activity, USER_ACCESS_TOKEN),
                Prefs.read(activity, USER_ID), mealId,
                new Callback<MealListItem>() {
                    @Override
                    public void success(MealListItem mealListItem, Response response) {
                        // Results arriving while the fragment is not in the foreground are dropped
                        // without opening anything.
                        if (isInForeground()) {
                            ProgressManager.getDefault().close(activity);
                            singleMeal = mealListItem;
                            openMealDetails(false);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // APIManagerV2.handleFailure reports the error using the activity.
                        if (isInForeground()) {
                            ProgressManager.getDefault().close(activity);
                            APIManagerV2.handleFailure(activity, error);
                        }
                    }
                });
    }

    /**
     * This method starts Meal Details activity
     */
    private void openMealDetails(boolean isFromPreloadedMeals) {
        // The details screen reads the meal as flattened extras and also as one serialized object.
        Intent intent = new Intent(getActivity(), Meal.class);
        MealListItem meal = singleMeal;

        //Build dietary restrictions string
        StringBuilder dietDescription = new StringBuilder();
        // Stays null when the meal has no diet list, so the "diets" extra is null; names are
        // joined with " • ", giving ["Vegan", "Gluten-free"] → "Vegan • Gluten-free".
        String dietTextDescription = null;
        if (meal.getDiets() != null) {
            List<DietListItem> diets = meal.getDiets();
            for (int i = 0; i < diets.size(); i++) {
                dietDescription.append(diets.get(i).getName());
                if (i < diets.size() - 1)
                    dietDescription.append(" • ");
            }
            dietTextDescription = dietDescription.toString();
        }

        //Build description
        String description = meal.getDescription();



        // Keys named by string literals must match what the Meal activity reads; mealActive is
        // always true from this screen.
        intent.putExtra(MEAL_ID, meal.getId())
                .putExtra("isPreloadedMeal", isFromPreloadedMeals)
                .putExtra("mealName", meal.getTitle())
                .putExtra("dateTimeStart", meal.getDateTimeStart())
                .putExtra("dateTimeEnd", meal.getDateTimeEnd())
                .putExtra("mealPrice", meal.getPrice())
                .putExtra("numOfServings", meal.getNumOfServings())
                .putExtra("numOfServingsAvailable", meal.getNumOfServingsAvailable())
                .putExtra("cookFirstName", meal.getCook().getFirstName())
                .putExtra("cookLastName", meal.getCook().getLastName())
                .putExtra("diets", dietTextDescription)
                .putExtra("description", description)
                .putExtra("mealType", meal.getType())
                .putExtra("rating", meal.getAverageMealRate())
                .putExtra("cookId", meal.getCook().getId())
                .putExtra("cookRating", meal.getCook().getAverageCookRate())
                .putExtra("mealActive", true)
                .putExtra("isFollowed", meal.getCook().getIsFollowed())
                .putExtra("cookAbout", meal.getCook().getCookDescription())
                .putExtra("distance", meal.getCook().getDistanceFormatted())
                .putExtra("latitude", meal.getCook().getLatitude())
                .putExtra("longitude", meal.getCook().getLongitude());

        //Attach latest review if exists for current meal
        if (meal.getCookReviews() != null && meal.getCookReviews().size() > 0) {
            // Only the first review is attached. reviewerImage and reviewerMeal fall back to empty
            // strings when there is no photo or no meal.
            CookReviewsListItem review = meal.getCookReviews().get(0);
            if (review.getReviewer().getProfilePhotos() != null && !review.getReviewer().getProfilePhotos().isEmpty())
                intent.putExtra("reviewerImage", review.getReviewer().getProfilePhotos().get(0).getOriginal());
            else
                intent.putExtra("reviewerImage", "");
            intent.putExtra("reviewerDate", review.getCreatedAt())
                    .putExtra("reviewerRate", review.getRate())
                    .putExtra("reviewerContent", review.getFeedbackMessage())
                    .putExtra("reviewsCount", meal.getCook().getNumberOfReviews())
                    .putExtra("reviewerName", review.getReviewer().getFirstName() + " " + review.getReviewer().getLastName());

            if (review.getMeal() != null)
                intent.putExtra("reviewerMeal", review.getMeal().getTitle());
            else
                intent.putExtra("reviewerMeal", "");
        }

        //Number of meal images
        if (meal.getPhotos() != null && meal.getPhotos().size() > 0) {
            // Each photo gets its own indexed key, with the count in mealImgNumber: 3 photos give
            // mealImgUrl0 to mealImgUrl2 and mealImgNumber 3. Both are omitted when there are no
            // photos.
            for (int i = 0; i < meal.getPhotos().size(); i++) {
                intent.putExtra("mealImgUrl" + i, meal.getPhotos().get(i).getOriginal());
            }
            intent.putExtra("mealImgNumber", meal.getPhotos().size());
        }

        // mealOwnerImg is omitted when the cook has no profile photo.
        if (meal.getCook().getProfilePhotos() != null && !meal.getCook().getProfilePhotos().isEmpty())
            intent.putExtra("mealOwnerImg", meal.getCook().getProfilePhotos().get(0).getOriginal());

        //Check if mutual friends and interests exists
        if (meal.getCook().getNumberOfMutualFriends() != -1)
            intent.putExtra("mutualFriendsCount", meal.getCook().getNumberOfMutualFriends());
        else
            intent.putExtra("mutualFriendsCount", 0);

        // Like mutual friends above, a -1 count is sent as 0.
        if (meal.getCook().getNumberOfMutualInterests() != -1)
            intent.putExtra("mutualInterestsCount", meal.getCook().getNumberOfMutualInterests());
        else
            intent.putExtra("mutualInterestsCount", 0);

        //Set if cook is owner of the meal
        if (meal.getCook().getId().equals(Prefs.read(getActivity(), USER_ID)))
            intent.putExtra("isCook", true);

        // isCook above is only ever set to true and is absent otherwise; the whole meal is also
        // serialized under KEY_OBJECT.
        intent.putExtra(KEY_OBJECT, Helper.serializeObject(meal));
        NavigationManager.startActivity(activity, intent);
    }
}
