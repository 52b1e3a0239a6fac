/*
 * Shows, in a popup, either a list of Facebook cooks the user can follow, loaded from the server,
 * or a list of a cook's mutual friends or mutual interests passed in through the intent. onCreate
 * reads boolean flags from the extras to choose a mode. The remote modes show a progress indicator
 * and call userFacebookCooks with the stored access token and user ID, and callbackCooks then
 * fills the list with a cooks adapter. The local modes deserialize KEY_OBJECT and fill an adapter
 * at once, hiding the count and Done button and showing Close instead. The follow and unfollow
 * callbacks keep the cached fbCooks entries in step with what the adapter reports by position.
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
import hr.valviro.appetit.models.MutualInterestsResponse;
import hr.valviro.appetit.models.UserResponse;
import hr.valviro.appetit.other.MyLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class FollowFriends extends BasePopupActivity implements View.OnClickListener, RecyclerViewFbCooksAdapter.FollowedCallback, RecyclerViewFbCooksAdapter.UnfollowedCallback {

    private Context context;

    private Button btnDone;
    private Button btnClose;

    private TextView tvTitle;
    private TextView tvNumOfFriends;
    private TextView tvNoFriends;

    /**
     * Mode flags read from the intent extras. mutualInterests and mutualFriends expect a
     * serialized MealListItem under KEY_OBJECT, while the two FromRequests flags expect a
     * serialized list. Precedence between flags follows the order of the if/else chains in
     * onCreate.
     */
    private boolean myCookingFriends = false;
    private boolean mutualFriends = false;
    private boolean mutualInterests = false;
    private boolean mutualInterestsFromRequests = false;
    private boolean mutualFriendsFromRequests = false;

    /**
     * When true, every other flag is ignored and the screen loads cooks exactly as it does when
     * there are no extras at all.
     */
    private boolean fromLogin;

    /**
     * Assigned only in callbackCooks.success when the response is non-empty, and the follow
     * callbacks index into it with adapter positions.
     */
    private List<UserResponse> fbCooks;
    /**
     * Filled by callbackFriends with the non-null entries of the response.
     */
    private List<UserResponse> fbFriends;

    private List<MutualInterestsItem> mutualInterestsFromRequestsList;
    private List<UserResponse> mutualFriendsFromRequestsList;

    /**
     * Set only for the mutualInterests and mutualFriends modes; its cook supplies the lists those
     * modes display.
     */
    private MealListItem singleMeal;

    private RecyclerView rvFollow;
    private RecyclerView.LayoutManager rvFollowLayoutManager;
    private RecyclerView.Adapter rvFollowAdapter;

    private LinearLayout descriptionHolder;
    private LinearLayout descriptionBigHolder;
    private LinearLayout mainBigHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow_friends);
        context = this;

        Bundle bundle = getIntent().getExtras();
        // Must run before the flags are acted on, because every branch below changes the
        // visibility of views that are looked up here.
        initializeViews();

        if (bundle != null) {
            myCookingFriends = bundle.getBoolean("myCookingFriends", false);
            mutualFriends = bundle.getBoolean("mutualFriends", false);
            mutualInterests = bundle.getBoolean("mutualInterests", false);
            mutualInterestsFromRequests = bundle.getBoolean("mutualInterestsRequests", false);
            mutualFriendsFromRequests = bundle.getBoolean("mutualFriendsRequests", false);
            fromLogin = bundle.getBoolean("fromLogin", false);

            if (fromLogin) {
                // INVISIBLE keeps the layout's space, unlike GONE; callbackCooks makes the holder
                // visible once the request finishes.
                mainBigHolder.setVisibility(View.INVISIBLE);

                ProgressManager.getDefault().show(activity);
                APIManagerV2.getAPIService(getApplicationContext()).userFacebookCooks(Prefs.read(activity, USER_ACCESS_TOKEN), Prefs.read(activity, USER_ID), callbackCooks);

            } else {

                // This chain only picks the data source. The meal-based modes merely deserialize
                // here and build their list in the second chain below, while the two FromRequests
                // modes do all their work in this chain.
                if (mutualInterests || mutualFriends) {
                    singleMeal = Helper.deserializeObject(bundle.getString(KEY_OBJECT), new TypeToken<MealListItem>() {
                    });
                } else if (mutualInterestsFromRequests) {
                    mutualInterestsFromRequestsList = Helper.deserializeObject(bundle.getString(KEY_OBJECT), new TypeToken<List<MutualInterestsItem>>() {
                    });

                    tvNumOfFriends.setVisibility(View.GONE);
                    btnClose.setVisibility(View.VISIBLE);
                    btnDone.setVisibility(View.GONE);
                    descriptionHolder.setVisibility(View.GONE);

                    // The adapter is attached only for a non-empty list. An empty list leaves the
                    // RecyclerView without an adapter, and the title still reads "0 " followed by
                    // the mutual interests text.
                    if (mutualInterestsFromRequestsList.size() > 0) {
                        rvFollowAdapter = new RecyclerViewInterestsAdapter(context, mutualInterestsFromRequestsList);
                        rvFollow.setAdapter(rvFollowAdapter);
                        rvFollowAdapter.notifyDataSetChanged();
                    }

                    // The title is the count plus a label, for example three items give "3 "
                    // followed by the mutual_interests string.
                    tvTitle.setText(mutualInterestsFromRequestsList.size() + " " + getString(R.string.mutual_interests));

                } else if (mutualFriendsFromRequests) {
                    mutualFriendsFromRequestsList = Helper.deserializeObject(bundle.getString(KEY_OBJECT), new TypeToken<List<UserResponse>>() {
                    });

                    tvNumOfFriends.setVisibility(View.GONE);
                    btnClose.setVisibility(View.VISIBLE);
                    btnDone.setVisibility(View.GONE);
                    descriptionHolder.setVisibility(View.GONE);

                    // Copies the deserialized entries into a new list, which is what the adapter
                    // receives.
                    List<UserResponse> mutualFriendsList = new ArrayList<>();

                    for (UserResponse mutualFriendItem : mutualFriendsFromRequestsList) {
                        mutualFriendsList.add(mutualFriendItem);
                    }

                    if (mutualFriendsList.size() > 0) {
                        rvFollowAdapter = new RecyclerViewFbFriendsAdapter(context, mutualFriendsList);
                        rvFollow.setAdapter(rvFollowAdapter);
                        rvFollowAdapter.notifyDataSetChanged();
                    }

                    tvTitle.setText(mutualFriendsList.size() + " " + getString(R.string.mutual_friends));
                }

                // Checked regardless of which branch of the previous chain ran. This mode keeps
                // the count text and the Done button visible and only hides the description.
                if (myCookingFriends) {
                    tvTitle.setText(getString(R.string.my_cook_friends));
                    descriptionHolder.setVisibility(View.GONE);
                    ProgressManager.getDefault().show(activity);

                    APIManagerV2.getAPIService(getApplicationContext()).userFacebookCooks(Prefs.read(activity, USER_ACCESS_TOKEN), Prefs.read(activity, USER_ID), callbackCooks);

                } else if (mutualFriends) {
                    tvNumOfFriends.setVisibility(View.GONE);
                    btnClose.setVisibility(View.VISIBLE);
                    btnDone.setVisibility(View.GONE);
                    descriptionHolder.setVisibility(View.GONE);

                    List<UserResponse> mutualFriendsList = new ArrayList<>();

                    // singleMeal was deserialized in the first chain, which runs for this mode, so
                    // the cook's mutual Facebook friends can be read here.
                    UserResponse cook = singleMeal.getCook();

                    for (UserResponse mutualFriendItem : cook.getMutualFacebookFriends()) {
                        mutualFriendsList.add(mutualFriendItem);
                    }

                    if (mutualFriendsList.size() > 0) {
                        rvFollowAdapter = new RecyclerViewFbFriendsAdapter(context, mutualFriendsList);
                        rvFollow.setAdapter(rvFollowAdapter);
                        rvFollowAdapter.notifyDataSetChanged();
                    }

                    tvTitle.setText(mutualFriendsList.size() + " " + getString(R.string.mutual_friends));
                } else if (mutualInterests) {
                    tvNumOfFriends.setVisibility(View.GONE);
                    btnClose.setVisibility(View.VISIBLE);
                    btnDone.setVisibility(View.GONE);
                    descriptionHolder.setVisibility(View.GONE);

                    List<MutualInterestsItem> mutualInterestsList = new ArrayList<>();

                    UserResponse cook = singleMeal.getCook();

                    // Mutual likes are added first, then mutual groups, each converted to a name
                    // and image URL pair. For example, two likes and one group give three items
                    // and the title "3 " followed by mutual_interests.
                    for (MutualInterestsResponse.MutualInterest mutualInterestItem : cook.getMutualInterests().getMutualLikes()) {
                        mutualInterestsList.add(new MutualInterestsItem(mutualInterestItem.getName(), mutualInterestItem.getImageUrl()));
                    }

                    for (MutualInterestsResponse.MutualInterest mutualInterestItem : cook.getMutualInterests().getMutualGroups()) {
                        mutualInterestsList.add(new MutualInterestsItem(mutualInterestItem.getName(), mutualInterestItem.getImageUrl()));
                    }

                    if (mutualInterestsList.size() > 0) {
                        rvFollowAdapter = new RecyclerViewInterestsAdapter(context, mutualInterestsList);
                        rvFollow.setAdapter(rvFollowAdapter);
                        rvFollowAdapter.notifyDataSetChanged();
                    }

                    tvTitle.setText(mutualInterestsList.size() + " " + getString(R.string.mutual_interests));
                }
            }
        } else {
            // With no extras at all the screen behaves like the fromLogin case: hidden content, a
            // progress indicator and a cooks request.
            ProgressManager.getDefault().show(activity);

            mainBigHolder.setVisibility(View.INVISIBLE);

            APIManagerV2.getAPIService(getApplicationContext()).userFacebookCooks(
                    Prefs.read(activity, USER_ACCESS_TOKEN), Prefs.read(activity, USER_ID), callbackCooks);
        }
    }

    private void initializeViews() {
        rvFollow = (RecyclerView) findViewById(R.id.rv_follow_friends);
        // Tells RecyclerView that changes in its items do not change its own size, so it can skip
        // re-measuring itself.
        rvFollow.setHasFixedSize(true);

        // A vertical, non-reversed MyLinearLayoutManager.
        rvFollowLayoutManager = new MyLinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        rvFollow.setLayoutManager(rvFollowLayoutManager);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar shows no title text because tvTitle carries the heading.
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_done_follow:
                // Outside the myCookingFriends mode, for example after login, Done moves on to
                // MainActivity. Inside it, Done simply returns to the previous screen.
                if (!myCookingFriends) {
                    NavigationManager.startActivity(activity, MainActivity.newInstance(this));
                } else {
                    onBackPressed();
                }
                break;

            case R.id.btn_close_mutual:
                onBackPressed();
                break;
        }
    }

    /**
     * Shared by all three places that request cooks. It either shows the list with a fade-in, or
     * shows the no-friends message.
     */
    private retrofit.Callback<List<UserResponse>> callbackCooks = new retrofit.Callback<List<UserResponse>>() {
        @Override
        public void success(List<UserResponse> fbCooksResponse, Response response) {
            // Every view change, including closing the progress indicator, happens only while
            // isInForeground returns true.
            if (isInForeground()) {

                if ((fbCooksResponse != null) && (fbCooksResponse.size() > 0)) {

                    fbCooks = fbCooksResponse;

                    // The adapter gets the activity, and its follow and unfollow reports come back
                    // through onFbCookFollowed and onFbCookUnfollowed.
                    rvFollowAdapter = new RecyclerViewFbCooksAdapter(activity, fbCooks);
                    rvFollow.setAdapter(rvFollowAdapter);
                    rvFollowAdapter.notifyDataSetChanged();

                    // For example, four cooks give "4 " followed by the number_of_friends_cook
                    // string.
                    tvNumOfFriends.setText(fbCooks.size() + " " + getString(R.string.number_of_friends_cook));
                    ProgressManager.getDefault().close(activity);

                    mainBigHolder.startAnimation(Animations.fadeInAnim);
                    mainBigHolder.setVisibility(View.VISIBLE);

                } else {
                    // A null or empty response attaches no adapter, so fbCooks stays unset and
                    // only the no-friends message is shown.
                    tvNumOfFriends.setText("0 " + getString(R.string.number_of_friends_cook));
                    tvNumOfFriends.setVisibility(View.GONE);
                    tvNoFriends.setVisibility(View.VISIBLE);
                    descriptionHolder.setVisibility(View.GONE);
                    ProgressManager.getDefault().close(activity);
                }

                // Runs for both outcomes, undoing the INVISIBLE set while loading.
                mainBigHolder.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);
                // After the error is passed to handleFailure, the screen shows the same empty
                // state as for an empty response.
                APIManager.handleFailure(activity, error);

                tvNumOfFriends.setVisibility(View.GONE);
                tvNoFriends.setVisibility(View.VISIBLE);
                descriptionHolder.setVisibility(View.GONE);
                mainBigHolder.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public void onFbCookFollowed(int position) {
        if (position != -1) {
            // 1 marks the cook as followed; onFbCookUnfollowed stores 0.
            fbCooks.get(position).setIsFollowed(1);
        }
    }

    @Override
    public void onFbCookUnfollowed(int position) {
        if (position != -1) {
            fbCooks.get(position).setIsFollowed(0);
        }
    }

    /**
     * Builds a friends list from FbFriendsResponse but, unlike callbackCooks, never fades the
     * holder in or shows a no-friends message.
     */
    private retrofit.Callback<FbFriendsResponse> callbackFriends = new retrofit.Callback<FbFriendsResponse>() {
        @Override
        public void success(FbFriendsResponse fbFriendsResponse, Response response) {
            if (isInForeground()) {
                mainBigHolder.setVisibility(View.VISIBLE);

                // getFbFriendsList() must not return null here, because size() is called on it
                // directly.
                if ((fbFriendsResponse != null) && (fbFriendsResponse.getFbFriendsList().size() > 0)) {
                    fbFriends = new ArrayList<>();

                    for (UserResponse fbFriendsItem : fbFriendsResponse.getFbFriendsList()) {
                        // Null entries are dropped, so the count below can be smaller than the raw
                        // list. For example, five entries with one null give "4 " followed by the
                        // string.
                        if (fbFriendsItem != null) {
                            fbFriends.add(fbFriendsItem);
                        }
                    }

                    rvFollowAdapter = new RecyclerViewFbFriendsAdapter(context, fbFriends);
                    rvFollow.setAdapter(rvFollowAdapter);
                    rvFollowAdapter.notifyDataSetChanged();

                    tvNumOfFriends.setText(fbFriends.size() + " " + getString(R.string.number_of_friends_cook));
                    ProgressManager.getDefault().close(activity);
                } else {
                    tvNumOfFriends.setText("0 " + getString(R.string.number_of_friends_cook));
                    ProgressManager.getDefault().close(activity);
                }
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                // Reports the error through handleFailure and then closes the progress indicator,
                // but leaves the views as they are.
                APIManager.handleFailure(activity, error);
                ProgressManager.getDefault().close(activity);
            }
        }
    };
}
