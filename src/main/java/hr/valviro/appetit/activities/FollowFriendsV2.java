/*
 * Shows one list of people or interests, picked by boolean intent extras: Facebook cooking friends
 * fetched from the server, or mutual friends or mutual interests passed in as a serialized string
 * under KEY_OBJECT. onCreate reads the flags, deserializes the matching list and attaches a
 * matching adapter to the single RecyclerView. When the list has to be fetched, the main holder
 * stays hidden behind a progress indicator until callbackCooks fills the list and makes it
 * visible. The cooks adapter reports follow and unfollow taps back through two callbacks, which
 * write the new state into fbCooks. The myCookingFriends flag also decides what the Done button
 * does.
 */
package hr.valviro.appetit.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import hr.valviro.appetit.R;
import hr.valviro.appetit.adapters.RecyclerViewFbCooksAdapter;
import hr.valviro.appetit.adapters.RecyclerViewFbFriendsAdapter;
import hr.valviro.appetit.adapters.RecyclerViewInterestsAdapter;
import hr.valviro.appetit.adapters.RecyclerViewInterestsAdapterV2;
import hr.valviro.appetit.api.APIManager;
import hr.valviro.appetit.api.APIManagerV2;
import hr.valviro.appetit.helper.Animations;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.helper.NavigationManager;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.helper.ProgressManager;
import hr.valviro.appetit.models.FbFriendsResponse;
import hr.valviro.appetit.models.MealListItem;
import hr.valviro.appetit.models.MutualInterestsItem;
import hr.valviro.appetit.models.MutualInterestsItemV2;
import hr.valviro.appetit.models.UserResponse;
import hr.valviro.appetit.other.MyLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Activity which shows facebook cooking friends and followers.
 * If opened from login page then it shows number of facebook cooking friends, otherwise
 * shows friends regarding passed arguments (friends or number of mutual interests)
 */
public class FollowFriendsV2 extends BasePopupActivity implements View.OnClickListener,
        RecyclerViewFbCooksAdapter.FollowedCallback, RecyclerViewFbCooksAdapter.UnfollowedCallback {

    /**
     * Activity fields
     */
    private Context context;
    private RecyclerView rvFollow;
    /**
     * Declared as the base adapter type because each mode puts a different adapter class here; it
     * stays null when the chosen list is empty.
     */
    private RecyclerView.Adapter rvFollowAdapter;
    private RecyclerView.LayoutManager rvFollowLayoutManager;
    private Button btnDone, btnClose;
    private LinearLayout descriptionHolder, descriptionBigHolder, mainBigHolder;
    private TextView tvTitle, tvNumOfFriends, tvNoFriends;

    /**
     * Meal related
     */
    private MealListItem singleMeal;

    /**
     * Friend adapter related fields
     */
    private List<UserResponse> fbCooks;
    /**
     * Filled by callbackFriends with the non-null entries of the friends response.
     */
    private List<UserResponse> fbFriends;
    /**
     * Holds the deserialized list for the mutualInterestsFromRequests mode; each of the next three
     * lists belongs to one other mode.
     */
    private List<MutualInterestsItem> mutualInterestsFromRequestsList;
    private List<MutualInterestsItemV2> mutualInterestsItemV2;
    private List<UserResponse> mutualFriendsFromRequestsList;
    private List<UserResponse> mutualFriendsListV2;

    /**
     * Helpers
     */
    private boolean myCookingFriends = false;
    private boolean mutualFriends = false;
    private boolean mutualInterests = false;
    private boolean mutualInterestsFromRequests = false;
    private boolean mutualFriendsFromRequests = false;
    /**
     * When true, every other flag is read but ignored and the cooking friends are fetched.
     */
    private boolean fromLogin;

    /**
     * On create
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_follow_friends);

        context = this;

        // Extras are null when the activity is started without any, and that case falls through to
        // the same server fetch as fromLogin.
        Bundle extras = getIntent().getExtras();
        // Must run before the flag handling below, because every branch touches the views found
        // here.
        initializeViews();
        if (extras != null) {
            myCookingFriends = extras.getBoolean("myCookingFriends", false);
            mutualFriends = extras.getBoolean("mutualFriends", false);
            mutualInterests = extras.getBoolean("mutualInterests", false);
            mutualInterestsFromRequests = extras.getBoolean("mutualInterestsRequests", false);
            mutualFriendsFromRequests = extras.getBoolean("mutualFriendsRequests", false);
            fromLogin = extras.getBoolean("fromLogin", false);
            if (fromLogin) {
                //if opened from login activity then show facebook cooking friends
                mainBigHolder.setVisibility(View.INVISIBLE);
                // Closed again by callbackCooks in both its success and failure paths.
                ProgressManager.getDefault().show(activity);
                APIManagerV2.getAPIService(getApplicationContext()).userFacebookCooks
                        (Prefs.read(activity, USER_ACCESS_TOKEN),
                                Prefs.read(activity, USER_ID), callbackCooks);
            } else {

                // An if-else chain, so at most one list is deserialized, checked in the order
                // mutualInterests, mutualFriends, mutualInterestsFromRequests,
                // mutualFriendsFromRequests.
                if (mutualInterests)
                    mutualInterestsItemV2 =
                            Helper.deserializeObject(extras.getString(KEY_OBJECT),
                                    new TypeToken<List<MutualInterestsItemV2>>() {
                                    });
                else if (mutualFriends)
                    mutualFriendsListV2 =
                            Helper.deserializeObject(extras.getString(KEY_OBJECT),
                                    new TypeToken<List<UserResponse>>() {
                                    });

                else if (mutualInterestsFromRequests) {
                    mutualInterestsFromRequestsList =
                            Helper.deserializeObject(extras.getString(KEY_OBJECT),
                                    new TypeToken<List<MutualInterestsItem>>() {
                                    });
                    // The mutual modes hide the friend count, description and Done button, and
                    // show only a Close button.
                    tvNumOfFriends.setVisibility(View.GONE);
                    btnClose.setVisibility(View.VISIBLE);
                    btnDone.setVisibility(View.GONE);
                    descriptionHolder.setVisibility(View.GONE);
                    // The adapter is attached only for a non-empty list; the title below still
                    // shows the count, so an empty list reads as "0" followed by the
                    // mutual_interests text.
                    if (mutualInterestsFromRequestsList.size() > 0) {
                        rvFollowAdapter = new RecyclerViewInterestsAdapter(context, mutualInterestsFromRequestsList);
                        rvFollow.setAdapter(rvFollowAdapter);
                        rvFollowAdapter.notifyDataSetChanged();
                    }

                    // For example, 3 items give the title "3 " followed by the mutual_interests
                    // string.
                    tvTitle.setText(mutualInterestsFromRequestsList.size() + " " + getString(R.string.mutual_interests));

                } else if (mutualFriendsFromRequests) {
                    mutualFriendsFromRequestsList =
                            Helper.deserializeObject(extras.getString(KEY_OBJECT),
                                    new TypeToken<List<UserResponse>>() {
                                    });
                    tvNumOfFriends.setVisibility(View.GONE);
                    btnClose.setVisibility(View.VISIBLE);
                    btnDone.setVisibility(View.GONE);
                    descriptionHolder.setVisibility(View.GONE);
                    // Copies the users into a new list, so the adapter gets a separate list object
                    // from the deserialized field.
                    List<UserResponse> mutualFriendsList = new ArrayList<>();
                    for (UserResponse user : mutualFriendsFromRequestsList) {
                        mutualFriendsList.add(user);
                    }

                    if (mutualFriendsList.size() > 0) {
                        rvFollowAdapter = new RecyclerViewFbFriendsAdapter(context, mutualFriendsList);
                        rvFollow.setAdapter(rvFollowAdapter);
                        rvFollowAdapter.notifyDataSetChanged();
                    }

                    tvTitle.setText(mutualFriendsList.size() + " " + getString(R.string.mutual_friends));
                }

                // A second chain that runs after the first, so with myCookingFriends its title and
                // fetch override whatever the first chain set up.
                if (myCookingFriends) {
                    tvTitle.setText(getString(R.string.my_cook_friends));
                    descriptionHolder.setVisibility(View.GONE);
                    ProgressManager.getDefault().show(activity);
                    APIManagerV2.getAPIService(getApplicationContext()).userFacebookCooks
                            (Prefs.read(activity, USER_ACCESS_TOKEN),
                                    Prefs.read(activity, USER_ID), callbackCooks);
                } else if (mutualFriends) {
                    tvNumOfFriends.setVisibility(View.GONE);
                    btnClose.setVisibility(View.VISIBLE);
                    btnDone.setVisibility(View.GONE);
                    descriptionHolder.setVisibility(View.GONE);
                    // Tolerates a null list, in which case no adapter is set and the title falls
                    // back to a count of 0.
                    if (mutualFriendsListV2 != null && mutualFriendsListV2.size() > 0) {
                            rvFollowAdapter = new RecyclerViewFbFriendsAdapter(context, mutualFriendsListV2);
                            rvFollow.setAdapter(rvFollowAdapter);
                    }
                    // The count is the list size, or 0 when the list is null.
                    tvTitle.setText((mutualFriendsListV2 == null ? 0 : mutualFriendsListV2.size()) + " " + getString(R.string.mutual_friends));
                } else if (mutualInterests) {
                    tvNumOfFriends.setVisibility(View.GONE);
                    btnClose.setVisibility(View.VISIBLE);
                    btnDone.setVisibility(View.GONE);
                    descriptionHolder.setVisibility(View.GONE);
                    if (mutualInterestsItemV2 != null && mutualInterestsItemV2.size() > 0) {
                        rvFollowAdapter = new RecyclerViewInterestsAdapterV2(context, mutualInterestsItemV2);
                        rvFollow.setAdapter(rvFollowAdapter);
                    }

                    tvTitle.setText((mutualInterestsItemV2 == null ? 0 : mutualInterestsItemV2.size()) + " " + getString(R.string.mutual_interests));
                }

            }
        } else {
            // With no extras the screen behaves like the fromLogin case: hidden content, progress
            // indicator and a cooking friends fetch.
            ProgressManager.getDefault().show(activity);
            mainBigHolder.setVisibility(View.INVISIBLE);
            APIManagerV2.getAPIService(getApplicationContext()).userFacebookCooks
                    (Prefs.read(activity, USER_ACCESS_TOKEN),
                            Prefs.read(activity, USER_ID), callbackCooks);
        }
    }

    /**
     * Initialize activity views
     */
    private void initializeViews() {
        rvFollow = (RecyclerView) findViewById(R.id.rv_follow_friends);
        // Declares that item changes will not change the RecyclerView's own size.
        rvFollow.setHasFixedSize(true);
        rvFollowLayoutManager = new MyLinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        rvFollow.setLayoutManager(rvFollowLayoutManager);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Shows the up arrow and hides the toolbar's title, since tvTitle carries the title
        // instead.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        btnDone = (Button) findViewById(R.id.btn_done_follow);
        btnDone.setOnClickListener(this);

        btnClose = (Button) findViewById(R.id.btn_close_mutual);
        btnClose.setOnClickListener(this);
        descriptionHolder = (LinearLayout) findViewById(R.id.follow_friends_description_holder);
        tvTitle = (TextView) findViewById(R.id.follow_friends_title);
        tvNumOfFriends = (TextView) findViewById(R.id.tv_follow_friends_number_of_friends);
        descriptionBigHolder = (LinearLayout) findViewById(R.id.follow_friends_bottom_description_holder);
        tvNoFriends = (TextView) findViewById(R.id.tv_follow_friends_no_friends);
        mainBigHolder = (LinearLayout) findViewById(R.id.follow_friends_main_big_holder);
    }


    /**
     * Implementing basic method of OnClickListener class
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_done_follow:
                // In the cooking friends mode Done just returns; in every other mode, including
                // the login flow, it starts MainActivity.
                if (!myCookingFriends)
                    NavigationManager.startActivity(activity, MainActivity.newInstance(this));
                else onBackPressed();
                break;
            case R.id.btn_close_mutual:
                // Close is only made visible in the mutual modes and simply returns to the
                // previous screen.
                onBackPressed();
                break;
            default:
                break;
        }
    }

    /**
     * Implementing Followed callback for facebook cook
     */
    @Override
    public void onFbCookFollowed(int position) {
        // A position of -1 is ignored; otherwise the item's followed state is set to 1 in the list
        // given to the adapter, which keeps it in step with the tap.
        if (position != -1)
            fbCooks.get(position).setIsFollowed(1);
    }

    /**
     * Implementing Unfollowed callback for facebook cook
     */
    @Override
    public void onFbCookUnfollowed(int position) {
        // Same as onFbCookFollowed but sets the followed state to 0.
        if (position != -1)
            fbCooks.get(position).setIsFollowed(0);
    }

    /**
     * Retrofit callback object that returns a list of facebook
     * cooking friends
     */
    private Callback<List<UserResponse>> callbackCooks = new Callback<List<UserResponse>>() {
        @Override
        public void success(List<UserResponse> fbCooksResponse, Response response) {
            // Skips all view work when the response arrives while the activity is not in the
            // foreground.
            if (isInForeground()) {

                // A null or empty response is treated the same as no cooking friends.
                if (fbCooksResponse != null && fbCooksResponse.size() > 0) {
                    // Kept in a field so the follow and unfollow callbacks can update the same
                    // list later.
                    fbCooks = fbCooksResponse;
                    rvFollowAdapter = new RecyclerViewFbCooksAdapter(activity, fbCooks);
                    rvFollow.setAdapter(rvFollowAdapter);
                    rvFollowAdapter.notifyDataSetChanged();
                    // For example, 4 users give "4 " followed by the number_of_friends_cook text.
                    tvNumOfFriends.setText(fbCooks.size() + " " + getString(R.string.number_of_friends_cook));
                    ProgressManager.getDefault().close(activity);
                    // Fades the content in, since it was hidden while loading.
                    mainBigHolder.startAnimation(Animations.fadeInAnim);
                    mainBigHolder.setVisibility(View.VISIBLE);
                } else {
                    // The zero count is set but then hidden, and the no friends message and no
                    // description are shown instead.
                    tvNumOfFriends.setText(0 + " " + getString(R.string.number_of_friends_cook));
                    tvNumOfFriends.setVisibility(View.GONE);
                    tvNoFriends.setVisibility(View.VISIBLE);
                    descriptionHolder.setVisibility(View.GONE);
                    ProgressManager.getDefault().close(activity);
                }
                // Reveals the content in both the filled and the empty case.
                mainBigHolder.setVisibility(View.VISIBLE);

            }
        }

        @Override
        public void failure(RetrofitError error) {
            // On failure the error is handed to APIManager.handleFailure and the screen shows the
            // no friends state instead of staying hidden.
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);
                APIManager.handleFailure(activity, error);
                tvNumOfFriends.setVisibility(View.GONE);
                tvNoFriends.setVisibility(View.VISIBLE);
                descriptionHolder.setVisibility(View.GONE);
                mainBigHolder.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Retrofit callback object that returns a list of user's
     * facebook friends
     */
    private Callback<FbFriendsResponse> callbackFriends = new Callback<FbFriendsResponse>() {
        // Builds a friends list from an FbFriendsResponse and shows it with the friends adapter.
        @Override
        public void success(FbFriendsResponse fbFriendsResponse, Response response) {
            if (isInForeground()) {
                mainBigHolder.setVisibility(View.VISIBLE);
                // Reads the list through getFbFriendsList and requires at least one entry.
                if (fbFriendsResponse != null && fbFriendsResponse.getFbFriendsList().size() > 0) {
                    fbFriends = new ArrayList<>();
                    for (UserResponse user : fbFriendsResponse.getFbFriendsList()) {
                        // Null entries are dropped, so the count shown reflects only the users
                        // actually added.
                        if (user != null)
                            fbFriends.add(user);
                    }
                    rvFollowAdapter = new RecyclerViewFbFriendsAdapter(context, fbFriends);
                    rvFollow.setAdapter(rvFollowAdapter);
                    rvFollowAdapter.notifyDataSetChanged();
                    tvNumOfFriends.setText(fbFriends.size() + " " + getString(R.string.number_of_friends_cook));
                    ProgressManager.getDefault().close(activity);
                } else {
                    // An empty response still shows a count of 0 and closes the progress
                    // indicator.
                    tvNumOfFriends.setText(0 + " " + getString(R.string.number_of_friends_cook));
                    ProgressManager.getDefault().close(activity);
                }
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                // Reports the error before closing the progress indicator.
                APIManager.handleFailure(activity, error);
                ProgressManager.getDefault().close(activity);
            }
        }
    };
}
