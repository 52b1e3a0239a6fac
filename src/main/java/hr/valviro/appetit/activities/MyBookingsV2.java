/*
 * Shows the signed-in user's bookings in a list, filled first from a cache read in onCreate and
 * then from the server each time the activity resumes. Both sources end in initView, which merges
 * the latest response into myBookings and either builds the adapter or refreshes it. Tapping a row
 * fetches fresh details before opening a screen: an inactive meal opens Meal through
 * fetchSingleMeal, a pending booking opens RequestSent, and an approved or paid booking opens
 * RequestAccepted, each receiving its data as intent extras. Every network callback acts only
 * while isInForeground() is true, so views are not touched after the user has left.
 */
package hr.valviro.appetit.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.reflect.TypeToken;

import hr.valviro.appetit.R;
import hr.valviro.appetit.adapters.RecyclerViewMyBookingsAdapter;
import hr.valviro.appetit.api.APIManagerV2;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.helper.NavigationManager;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.helper.ProgressManager;
import hr.valviro.appetit.models.CookReviewsListItem;
import hr.valviro.appetit.models.DietListItem;
import hr.valviro.appetit.models.MealListItem;
import hr.valviro.appetit.models.MyBookingsListItem;
import hr.valviro.appetit.models.UserResponse;

import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class MyBookingsV2 extends BaseActivity {

    private LinearLayout noContentHolder;
    private RecyclerView rvMyBookings;
    private RecyclerView.LayoutManager rvMyBookingsLayoutManager;
    private RecyclerViewMyBookingsAdapter rvMyBookingsAdapter;
    /**
     * List object handed to the adapter when it is first built; rows are looked up in it by
     * position on click.
     */
    private List<MyBookingsListItem> myBookings;
    /**
     * Latest data from the cache or the server; null means nothing has been loaded yet.
     */
    private List<MyBookingsListItem> apiResponse;

    /**
     * Uses drawer position 2 when the caller gives none.
     */
    public static Intent newInstance(Context context) {
        return newInstance(context, 2);
    }

    /**
     * The drawer position travels as an extra under KEY_NAVIGATION_DRAWER_POSITION so the started
     * activity can read it back.
     */
    public static Intent newInstance(Context context, int navigationDrawerPosition) {
        Intent intent = new Intent(context, MyBookingsV2.class);
        intent.putExtra(KEY_NAVIGATION_DRAWER_POSITION, navigationDrawerPosition);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_bookings);
        initializeViews();
        // The progress indicator opened here is closed by initView or by the network failure
        // callback, so with no cached data it stays up until the request in onResume returns.
        ProgressManager.getDefault().show(activity);
        // Cached bookings are read with a one-minute argument; when this yields null the list
        // waits for the network instead of showing old data.
        apiResponse = Prefs.readCache(this, Prefs.CACHE_MY_BOOKINGS, new TypeToken<List<MyBookingsListItem>>() {
        }, Prefs.ONE_MINUTE);
        if (apiResponse != null) {
            initView();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one right after onCreate, so cached rows are
        // always followed by a server refresh using the stored token and user id.
        APIManagerV2.getAPIService(getApplicationContext()).getMyBookings(Prefs.read(activity, USER_ACCESS_TOKEN), Prefs.read(activity, USER_ID), new retrofit.Callback<List<MyBookingsListItem>>() {
            @Override
            public void success(List<MyBookingsListItem> myBookingsListItems, Response response) {
                if (isInForeground()) {
                    MyBookingsV2.this.apiResponse = myBookingsListItems;
                    // The response is cached before it is shown, so the next onCreate can display
                    // it at once.
                    Prefs.storeCache(MyBookingsV2.this, MyBookingsV2.this.apiResponse, Prefs.CACHE_MY_BOOKINGS, true);
                    initView();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (isInForeground()) {
                    APIManagerV2.handleFailure(activity, error);
                    // A failed refresh hides the list and shows the empty holder even when cached
                    // rows were already on screen.
                    rvMyBookings.setVisibility(View.GONE);
                    noContentHolder.setVisibility(View.VISIBLE);
                    ProgressManager.getDefault().close(activity);
                }
            }
        });
    }

    /**
     * Switches between the list and the empty holder; the list branch needs views from
     * initializeViews and a non-null apiResponse.
     */
    private void initView() {
        if (apiResponse != null) {
            // Merges the response into myBookings, which is null the first time this runs.
            this.myBookings = Helper.addToLinkedList(myBookings, apiResponse);
            setupAdapter();
            // The list is made invisible, the progress indicator closed, and only then is the list
            // shown.
            rvMyBookings.setVisibility(View.INVISIBLE);
            ProgressManager.getDefault().close(activity);
            rvMyBookings.setVisibility(View.VISIBLE);
            noContentHolder.setVisibility(View.GONE);
        } else {
            rvMyBookings.setVisibility(View.GONE);
            noContentHolder.setVisibility(View.INVISIBLE);
            ProgressManager.getDefault().close(activity);
            noContentHolder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the adapter once, from the list object current at that moment, and attaches the click
     * listener only at that point; every later call only calls notifyDataSetChanged on it.
     */
    private void setupAdapter() {
        if (rvMyBookingsAdapter == null) {
            // With myBookings still null no adapter is made, and the next call tries again.
            if (myBookings != null) {
                rvMyBookingsAdapter = new RecyclerViewMyBookingsAdapter(this, myBookings);
            }
            if (rvMyBookingsAdapter != null) {
                rvMyBookings.setAdapter(rvMyBookingsAdapter);
                rvMyBookingsAdapter.setOnItemClickListener(onItemClickListener());
            }
        } else {
            rvMyBookingsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Loads one meal; with showScreen false the result is only used to close the progress
     * indicator, and errors are not reported.
     */
    private void fetchSingleMeal(final String mealId, final boolean showScreen) {
        if (showScreen) {
            ProgressManager.getDefault().show(activity);
        }
        APIManagerV2.getAPIService(activity)
                .singleMeal(Prefs.read(activity, USER_ACCESS_TOKEN), Prefs.read(activity, USER_ID), mealId, new retrofit.Callback<MealListItem>() {
                    @Override
                    public void success(MealListItem meal, Response response) {
                        if (isInForeground()) {
                            ProgressManager.getDefault().close(activity);
                            if (showScreen) {
                                // Joins diet names with a bullet separator, for example Vegan and
                                // Gluten free become "Vegan • Gluten free"; with no diet list the
                                // extra stays null.
                                StringBuilder dietDescription = new StringBuilder();
                                String dietTextDescription = null;
                                if (meal.getDiets() != null) {
                                    List<DietListItem> diets = meal.getDiets();
                                    for (int i = 0; i < diets.size(); i++) {
                                        dietDescription.append(diets.get(i).getName());
                                        if (i < diets.size() - 1) {
                                            dietDescription.append(" \u2022 ");
                                        }
                                    }
                                    dietTextDescription = dietDescription.toString();
                                }
                                String description = meal.getDescription();

                                Intent intent = new Intent(getApplicationContext(), Meal.class);
                                // Passes meal and cook fields for the Meal screen; mealActive is
                                // always true here.
                                intent.putExtra(MEAL_ID, meal.getId()).putExtra("mealName",
                                        meal.getTitle()).putExtra("dateTimeStart", meal
                                        .getDateTimeStart()).putExtra("dateTimeEnd", meal
                                        .getDateTimeEnd()).putExtra("mealPrice", meal.getPrice())
                                        .putExtra("numOfServings", meal.getNumOfServings()).putExtra("numOfServingsAvailable", meal.getNumOfServingsAvailable()).putExtra("cookFirstName", meal.getCook().getFirstName()).putExtra("cookLastName", meal.getCook().getLastName()).putExtra("diets", dietTextDescription).putExtra("description", description).putExtra("mealType", meal.getType()).putExtra("rating", meal.getAverageMealRate()).putExtra("cookId", meal.getCook().getId()).putExtra("cookRating", meal.getCook().getAverageCookRate()).putExtra("mealActive", true).putExtra("isFollowed", meal.getCook().getIsFollowed()).putExtra("cookAbout", meal.getCook().getCookDescription()).putExtra("distance", meal.getCook().getDistanceFormatted()).putExtra("latitude", meal.getCook().getLatitude()).putExtra("longitude", meal.getCook().getLongitude());

                                // Only the first cook review is passed along.
                                if (meal.getCookReviews() != null && meal.getCookReviews().size() > 0) {
                                    CookReviewsListItem review = meal.getCookReviews().get(0);
                                    // Sends an empty reviewer image when the reviewer has no photo.
                                    if (review.getReviewer().getProfilePhotos() != null && !review.getReviewer().getProfilePhotos().isEmpty()) {
                                        intent.putExtra("reviewerImage", review.getReviewer().getProfilePhotos().get(0).getOriginal());
                                    } else {
                                        intent.putExtra("reviewerImage", "");
                                    }
                                    intent.putExtra("reviewerDate", review.getCreatedAt())
                                            .putExtra("reviewerRate", review.getRate())
                                            .putExtra("reviewerContent", review.getFeedbackMessage())
                                            .putExtra("reviewsCount", meal.getCook().getNumberOfReviews()).putExtra("reviewerName", review
                                                    .getReviewer().getFirstName() +
                                                    " " + review.getReviewer().getLastName());
                                    // An empty reviewerMeal is sent when the review has no meal
                                    // attached.
                                    if (review.getMeal() != null) {
                                        intent.putExtra("reviewerMeal", review.getMeal().getTitle());
                                    } else {
                                        intent.putExtra("reviewerMeal", "");
                                    }
                                }
                                // Photos go out as numbered extras with their count, so three
                                // photos give mealImgUrl0, mealImgUrl1, mealImgUrl2 and
                                // mealImgNumber 3; with none, neither extra is set.
                                if (meal.getPhotos() != null && meal.getPhotos().size() > 0) {
                                    for (int i = 0; i < meal.getPhotos().size(); i++) {
                                        intent.putExtra("mealImgUrl" + i, meal.getPhotos().get(i)
                                                .getOriginal());
                                    }
                                    intent.putExtra("mealImgNumber", meal.getPhotos().size());
                                }
                                if (meal.getCook().getProfilePhotos() != null && !meal.getCook().getProfilePhotos().isEmpty()) {
                                    intent.putExtra("mealOwnerImg", meal.getCook()
                                            .getProfilePhotos().get(0).getOriginal());
                                }
                                // A value of -1 is sent on as 0.
                                if (meal.getCook().getNumberOfMutualFriends() != -1) {
                                    intent.putExtra("mutualFriendsCount", meal.getCook()
                                            .getNumberOfMutualFriends());
                                } else {
                                    intent.putExtra("mutualFriendsCount", 0);
                                }
                                if (meal.getCook().getNumberOfMutualInterests() != -1) {
                                    intent.putExtra("mutualInterestsCount", meal.getCook()
                                            .getNumberOfMutualInterests());
                                } else {
                                    intent.putExtra("mutualInterestsCount", 0);
                                }
                                // isCook is added only when the cook is the signed-in user;
                                // otherwise the extra is absent.
                                if (meal.getCook().getId().equals(Prefs.read(getApplicationContext(), USER_ID))) {
                                    intent.putExtra("isCook", true);
                                }
                                intent.putExtra("bookedMeal", true);
                                // The whole meal is also sent, serialized, under KEY_OBJECT.
                                intent.putExtra(KEY_OBJECT, Helper.serializeObject(meal));

                                NavigationManager.startActivity(activity, intent);
                            }

                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (isInForeground()) {
                            ProgressManager.getDefault().close(activity);
                            if (showScreen) {
                                APIManagerV2.handleFailure(activity, error);
                            }
                        }
                    }
                });
    }

    /**
     * Loads one booking and opens the screen picked by orderType; orderType must not be null, and
     * values other than pending or approved open nothing.
     */
    private void fetchSingleBooking(final String bookId, final boolean showScreen, final String orderType) {
        if (showScreen) {
            ProgressManager.getDefault().show(activity);
        }
        APIManagerV2.getAPIService(activity)
                .getSingleBooking(Prefs.read(activity, USER_ACCESS_TOKEN), Prefs.read(activity, USER_ID), bookId, new retrofit.Callback<MyBookingsListItem>() {
                    @Override
                    public void success(MyBookingsListItem booking, Response response) {
                        if (isInForeground()) {
                            ProgressManager.getDefault().close(activity);
                                // The diet text is built before the showScreen check, but only the
                                // approved branch uses it.
                                MealListItem meal = booking.getMeal();
                                StringBuilder dietDescription = new StringBuilder();
                                String dietTextDescription = null;

                                if (meal.getDiets() != null) {
                                    List<DietListItem> diets = meal.getDiets();
                                    for (int i = 0; i < diets.size(); i++) {
                                        dietDescription.append(diets.get(i).getName());
                                        if (i < diets.size() - 1) {
                                            dietDescription.append(" \u2022 ");
                                        }
                                    }
                                    dietTextDescription = dietDescription.toString();
                                }
                                String description = meal.getDescription();
                            if (showScreen) {
                                if (orderType.equals(STATUS_PENDING)) {
                                    // Pending bookings open RequestSent with the order id and the
                                    // cook's response deadline, both as seconds and as a time.
                                    NavigationManager.startActivity(activity, new Intent(getApplicationContext(), RequestSent.class).putExtra(ORDER_ID, booking.getId())
                                            .putExtra("cookCanRespondInSeconds", booking.getCookCanRespondInSeconds())
                                            .putExtra("fromBookings", true)
                                            .putExtra("cookWillRespondUntil", booking.getCookCanRespondUntil()));
                                } else if (orderType.equals(STATUS_APPROVED)) {
                                    // Approved bookings open RequestAccepted with meal, cook,
                                    // address and order details.
                                    Intent i = new Intent(getApplicationContext(), RequestAccepted.class);
                                        i.putExtra("dateTime", booking.getMeal().getDateTimeStart())
                                                .putExtra("latitude", booking.getMeal().getCook().getLatitude())
                                                .putExtra("longitude", booking.getMeal().getCook().getLongitude())
                                                .putExtra("dateTimeStart", booking.getMeal().getDateTimeStart())
                                                .putExtra(MEAL_ID, booking.getMeal().getId())
                                                .putExtra("mealName", booking.getMeal().getTitle())
                                                .putExtra("mealType", booking.getMeal().getType())
                                                .putExtra("dateTimeEnd", booking.getMeal().getDateTimeEnd())
                                                .putExtra("numOfServings", booking.getMeal().getNumOfServings())
                                                .putExtra("numOfServingsAvailable", booking.getMeal().getNumOfServingsAvailable());
                                        // Only the first meal photo is sent, as mealUrl, and only
                                        // when photos exist.
                                        if (booking.getMeal().getPhotos() != null && !booking.getMeal().getPhotos().isEmpty()) {
                                            i.putExtra("mealUrl", booking.getMeal().getPhotos().get(0).getOriginal());
                                        }
                                        i.putExtra("mealPrice", booking.getMeal().getPrice())
                                                .putExtra("diets", dietTextDescription)
                                                .putExtra("userName", booking.getMeal().getCook().getFirstName() + " " + booking.getMeal().getCook().getLastName())
                                                .putExtra("cookAbout", booking.getMeal().getCook().getCookDescription())
                                                .putExtra("isFollowed", booking.getMeal().getCook().getIsFollowed())
                                                .putExtra("userLongitude", booking.getMeal().getCook().getLongitude())
                                                .putExtra("userLatitude", booking.getMeal().getCook().getLatitude())
                                                .putExtra("cookRating", booking.getMeal().getCook().getAverageCookRate())
                                                .putExtra(ORDER_ID, booking.getId())
                                                .putExtra("address", booking.getMeal().getCook().getAddress())
                                                .putExtra("addressNote", booking.getMeal().getCook().getAddressNote())
                                        .putExtra("bookedMeal", true)
                                        .putExtra("description",description)
                                        .putExtra(KEY_OBJECT, Helper.serializeObject(booking))
                                                .putExtra("description",description)
                                                .putExtra("bookedMeal", true);
                                    NavigationManager.startActivity(activity, i);
                                }
                            }

                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (isInForeground()) {
                            ProgressManager.getDefault().close(activity);
                            if (showScreen) {
                                APIManagerV2.handleFailure(activity, error);
                            }

                        }
                    }
                });
    }

    /**
     * Checks run in this order: an inactive meal (isActive 0) opens the meal view whatever the
     * booking status is; pending opens the pending view; approved and paid both open the approved
     * view; any other status does nothing.
     */
    private RecyclerViewMyBookingsAdapter.OnItemClickListener onItemClickListener() {
        return new RecyclerViewMyBookingsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Position indexes the list the adapter was built from.
                MyBookingsListItem booking = myBookings.get(position);
                if (booking.getMeal().getIsActive() == 0) {
                    fetchSingleMeal(booking.getMeal().getId(), true);
                } else if (booking.getStatus().equals(STATUS_PENDING)) {
                    fetchSingleBooking(booking.getId(), true, STATUS_PENDING);
                } else if (booking.getStatus().equals(STATUS_APPROVED) || booking.getStatus().equals(Helper.STATUS_PAID)) {
                    fetchSingleBooking(booking.getId(), true, STATUS_APPROVED);
                }
            }
        };
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Must run before initView, since it assigns rvMyBookings and noContentHolder; onCreate calls
     * it before reading the cache.
     */
    public void initializeViews() {
        // Sets up the navigation drawer on the inherited toolbar.
        new Helper().setDrawer(this, getApplicationContext(),
                toolbar, true);
        rvMyBookings = (RecyclerView) findViewById(R.id.rv_my_bookings);
        // Fixed size lets RecyclerView skip relayout of itself when item contents change.
        rvMyBookings.setHasFixedSize(true);
        rvMyBookingsLayoutManager = new LinearLayoutManager(this);
        rvMyBookings.setLayoutManager(rvMyBookingsLayoutManager);
        noContentHolder = (LinearLayout) findViewById(R.id.no_content_holder);
    }
}
