/*
 * Shows a cook's active meal: each resume fetches the meal's requests and guests for the stored
 * user, rebuilds a pager of tabs from that response and starts a background loop that posts tick()
 * to the UI thread once a second to show the time left. Take-out gets a single guests tab, and any
 * other type gets a requests tab followed by a guests tab. While resumed, it listens on the event
 * bus for new guests, new requests and rejections, and each one refetches the same data and
 * rebuilds the tabs. The toolbar's meal-details controls fetch the full meal by the response's id
 * and open the meal screen with its fields packed as extras. The latest response and meal id are
 * exposed through getRequests() and getMealId().
 */
package hr.valviro.appetit.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import hr.valviro.appetit.R;
import hr.valviro.appetit.adapters.BaseViewPagerAdapter;
import hr.valviro.appetit.api.APIManagerV2;
import hr.valviro.appetit.fragments.CookActiveGuestsTabV2;
import hr.valviro.appetit.fragments.CookActiveRequestsTabV2;
import hr.valviro.appetit.helper.Animations;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.helper.NavigationManager;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.helper.ProgressManager;
import hr.valviro.appetit.models.CookReviewsListItem;
import hr.valviro.appetit.models.DietListItem;
import hr.valviro.appetit.models.MealListItem;
import hr.valviro.appetit.models.NewGuestEvent;
import hr.valviro.appetit.models.NewRequestEvent;
import hr.valviro.appetit.models.RequestsResponseV2;
import hr.valviro.appetit.models.UserRejectEvent;
import hr.valviro.appetit.other.SlidingTabLayout;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * activity, slidingTabLayout, isInForeground(), showSmallPopup() and the key and type constants
 * are not declared here, so they come from BaseActivity or its supertypes.
 */
public class CookActiveV2 extends BaseActivity implements View.OnClickListener
{
    /**
     * Tab labels with item counts, rebuilt by setTabs(): one entry for take-out and two otherwise.
     */
    private CharSequence[] titles;
    /**
     * Set to 1 or 2 by setTabs(), and it decides which fragments go into the new adapter.
     */
    private int           numOfTabs            = 2;
    private TextView      tvTimer;
    /**
     * Seconds from the latest response's getMealStartInSeconds(); at zero or below, tick() shows
     * zeros without computing a period.
     */
    private int           secondsToRespond     = 0;
    private DateTime      currentDateTime;

    private ViewPager pager;
    private BaseViewPagerAdapter adapter;
    private Toolbar toolbar;

    /**
     * Latest successful requests response, null until the first fetch succeeds; the tab titles,
     * getRequests() and the meal-details click all read it.
     */
    private RequestsResponseV2 responseOrder;

    private DateTime startDateTime;
    /**
     * Countdown thread, replaced on each successful fetch; the old one is interrupted first, and
     * the current one is interrupted in onDestroy.
     */
    private Thread   t;
    /**
     * Id from the latest response, set only by the shared fetch callback and read through
     * getMealId().
     */
    private String   mealId;

    /**
     * Full meal returned by fetchSingleMeal and read by openMealDetails.
     */
    private MealListItem singleMeal;

    private ImageButton      btnMealDetails;
    private LinearLayout     btnToolbarMealDetailsHolder;

    public String getMealId()
    {
        return mealId;
    }

    /**
     * Defaults the navigation drawer position to 1.
     */
    public static Intent newInstance(Context context)
    {
        return newInstance(context, 1);
    }

    public static Intent newInstance(Context context, int navigationDrawerPosition)
    {
        Intent intent = new Intent(context, CookActiveV2.class);
        intent.putExtra(KEY_NAVIGATION_DRAWER_POSITION, navigationDrawerPosition);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cook_active);
        // The countdown target is the time of the latest response plus the server's seconds (the
        // callback sets it again). For example, an answer at 12:00:00 with 90 seconds gives a
        // target of 12:01:30.
        currentDateTime = DateTime.now();
        // Sets up only the toolbar, drawer, hidden timer and details buttons; the pager and tabs
        // exist only after setTabs runs from a response.
        initializeViews();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Refetching on every resume keeps the counts current after another screen closes and
        // rebases the countdown on fresh server seconds.
        fetchRequests();
        // registerSticky also delivers any sticky event of these types that was already posted, so
        // an onEvent may run right away; onPause unregisters.
        EventBus.getDefault().registerSticky(CookActiveV2.this);
    }

    private void fetchRequests()
    {
        // The shared callback closes this indicator, and only when the activity is in the
        // foreground at that moment.
        ProgressManager.getDefault().show(activity);
        APIManagerV2.getAPIService(getApplicationContext()).requests(
                Prefs.read(activity, USER_ACCESS_TOKEN),
                Prefs.read(activity, USER_ID), callback);
    }

    /**
     * Used only by fetchRequests; the onEvent handlers use their own callbacks, which rebuild the
     * tabs but leave the timer, mealId and progress indicator alone.
     */
    private retrofit.Callback<RequestsResponseV2> callback = new retrofit.Callback<RequestsResponseV2>()
    {
        @Override
        public void success(RequestsResponseV2 requestsResponse, Response response)
        {
            // A result that arrives after the screen left the foreground is dropped, so no views
            // or fields change then.
            if (isInForeground())
            {
                if (requestsResponse != null)
                {
                    responseOrder = requestsResponse;

                    // TYPE_EAT_OUT gets requests and guests tabs; any other type value takes the
                    // else branch with the single guests tab.
                    if (requestsResponse.getType().equals(TYPE_EAT_OUT))
                    {
                        setTabs(TYPE_EAT_OUT);
                        if (adapter != null && adapter.getItem(0) != null && adapter.getItem(1) != null)
                        {
                        }
                    }
                    else
                    {
                        setTabs(TYPE_TAKE_OUT);
                        if (adapter != null && adapter.getItem(0) != null)
                        {
                        }
                    }
                    // The countdown is rebased on each successful fetch: the server's seconds
                    // count from this moment, not from onCreate.
                    secondsToRespond = requestsResponse.getMealStartInSeconds();
                    currentDateTime = DateTime.now();
                    mealId = requestsResponse.getId();
                    DateTimeFormat.forPattern(DATE_FORMAT);

                    // Period splits the gap into fields; for example, 90 seconds gives 1 minute
                    // and 30 seconds.
                    Period timer = new Period(DateTime.now(), currentDateTime.plusSeconds(secondsToRespond));
                    int minutes = timer.getMinutes();
                    int seconds = timer.getSeconds();

                    // Refreshes the countdown on the UI thread once per second; the thread of an
                    // earlier fetch ends first.
                    if (t != null)
                    {
                        t.interrupt();
                    }
                    t = new Thread()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                // An interrupt during sleep throws InterruptedException, which the
                                // empty catch turns into the loop's end; an interrupt between
                                // sleeps ends it at this check.
                                while (!isInterrupted())
                                {
                                    Thread.sleep(1000);
                                    // tick() writes to tvTimer, so it is posted to the UI thread
                                    // instead of being run on this background thread.
                                    runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            tick();
                                        }
                                    });
                                }
                            }
                            catch (InterruptedException e)
                            {
                            }
                        }
                    };

                    t.start();
                }

                // Closed whether or not the response was null, as long as the screen is in the
                // foreground.
                ProgressManager.getDefault().close(activity);
            }
        }

        @Override
        public void failure(RetrofitError error)
        {
            if (isInForeground())
            {
                // The tabs, timer and responseOrder keep their last state; the error goes to
                // APIManagerV2.handleFailure.
                ProgressManager.getDefault().close(activity);
                APIManagerV2.handleFailure(activity, error);
            }
        }
    };

    @Override
    public void onPause()
    {
        super.onPause();
        EventBus.getDefault().unregister(CookActiveV2.this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The countdown thread ends with the screen.
        if (t != null)
        {
            t.interrupt();
        }
    }

    /**
     * The adapter is null until the first setTabs, so events that arrive before the first response
     * do not refetch; this handler checks only the first tab.
     */
    public void onEvent(NewGuestEvent event)
    {
        if (adapter != null && adapter.getItem(0) != null)
        {

            // Unlike fetchRequests, this fetch shows no progress indicator and does not touch the
            // countdown, mealId or thread.
            APIManagerV2.getAPIService(activity).requests(Prefs.read(activity, USER_ACCESS_TOKEN), Prefs.read(activity, USER_ID),
                    new retrofit.Callback<RequestsResponseV2>()
                    {
                        @Override
                        public void success(RequestsResponseV2 requestsResponse, Response response)
                        {
                            if (isInForeground())
                            {
                                if (requestsResponse != null)
                                {
                                    responseOrder = requestsResponse;

                                    if (requestsResponse.getType().equals(TYPE_EAT_OUT))
                                    {
                                        setTabs(TYPE_EAT_OUT);
                                    }
                                    else
                                    {
                                        setTabs(TYPE_TAKE_OUT);
                                    }
                                }
                            }
                        }

                        @Override
                        public void failure(RetrofitError error)
                        {
                            if (isInForeground())
                            {
                                APIManagerV2.handleFailure(activity, error);
                            }
                        }

                    });
        }
    }


    /**
     * Refetches and rebuilds the tabs the same way as for a new guest, but only when adapter items
     * 0 and 1 are both non-null.
     */
    public void onEvent(UserRejectEvent event)
    {
        if (adapter != null && adapter.getItem(0) != null && adapter.getItem(1) != null)
        {
            APIManagerV2.getAPIService(activity).requests(Prefs.read(activity, USER_ACCESS_TOKEN), Prefs.read(activity, USER_ID),
                    new retrofit.Callback<RequestsResponseV2>()
                    {
                        @Override
                        public void success(RequestsResponseV2 requestsResponse, Response response)
                        {
                            if (isInForeground())
                            {
                                if (requestsResponse != null)
                                {
                                    responseOrder = requestsResponse;

                                    if (requestsResponse.getType().equals(TYPE_EAT_OUT))
                                    {
                                        setTabs(TYPE_EAT_OUT);
                                    }
                                    else
                                    {
                                        setTabs(TYPE_TAKE_OUT);
                                    }
                                }
                            }
                        }

                        @Override
                        public void failure(RetrofitError error)
                        {
                            if (isInForeground())
                            {
                                APIManagerV2.handleFailure(activity, error);
                            }
                        }

                    });
        }
    }


    /**
     * Same refetch and tab rebuild as the other events, with the same two-item check on the
     * adapter.
     */
    public void onEvent(NewRequestEvent event)
    {
        if (adapter != null && adapter.getItem(0) != null && adapter.getItem(1) != null)
        {
            APIManagerV2.getAPIService(activity).requests(Prefs.read(activity, USER_ACCESS_TOKEN), Prefs.read(activity, USER_ID),
                    new retrofit.Callback<RequestsResponseV2>()
                    {
                        @Override
                        public void success(RequestsResponseV2 requestsResponse, Response response)
                        {
                            if (isInForeground())
                            {
                                if (requestsResponse != null)
                                {
                                    responseOrder = requestsResponse;

                                    if (requestsResponse.getType().equals(TYPE_EAT_OUT))
                                    {
                                        setTabs(TYPE_EAT_OUT);
                                    }
                                    else
                                    {
                                        setTabs(TYPE_TAKE_OUT);
                                    }
                                }
                            }
                        }

                        @Override
                        public void failure(RetrofitError error)
                        {
                            if (isInForeground())
                            {
                                APIManagerV2.handleFailure(activity, error);
                            }
                        }

                    });
        }
    }

    /**
     * Null until a fetch succeeds; after that it is the response behind the current tabs.
     */
    public RequestsResponseV2 getRequests()
    {
        return responseOrder;
    }

    /**
     * The time left is recomputed from the stored target each second, so a late tick shows the
     * correct value instead of drifting.
     */
    public void tick()
    {
        if (secondsToRespond > 0)
        {
            // Example: with 3725 seconds left, the Period is 1 hour, 2 minutes and 5 seconds, and
            // the text becomes 00:01:02:05.
            Period timer = new Period(DateTime.now(), currentDateTime.plusSeconds(secondsToRespond));

            // After the target passes, every field is zero or negative, so this branch falls to
            // zeros.
            if (timer.getDays() > 0 || timer.getHours() > 0 || timer.getMinutes() > 0 || timer.getSeconds() > 0)
            {
                // The first field folds weeks back into days because Period keeps weeks
                // separately: 9 days appears as 1 week 2 days and prints as 09. The format is
                // days:hours:minutes:seconds.
                tvTimer.setText(String.format("%02d:%02d:%02d:%02d", (timer.getWeeks() * 7 + timer.getDays()), timer.getHours(), timer.getMinutes(),
                        timer.getSeconds()));
                // The timer fades in only on the first tick that shows it; later ticks change only
                // the text.
                if (tvTimer.getVisibility() == View.INVISIBLE)
                {
                    tvTimer.startAnimation(Animations.fadeInAnim);
                    tvTimer.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                tvTimer.setText("00:00:00");
                if (tvTimer.getVisibility() == View.INVISIBLE)
                {
                    tvTimer.startAnimation(Animations.fadeInAnim);
                    tvTimer.setVisibility(View.VISIBLE);
                }
            }
        }
        else
        {
            // When the server gives zero or negative seconds, zeros are shown without building a
            // Period.
            tvTimer.setText("00:00:00");
            if (tvTimer.getVisibility() == View.INVISIBLE)
            {
                tvTimer.startAnimation(Animations.fadeInAnim);
                tvTimer.setVisibility(View.VISIBLE);
            }
        }
    }

    public void initializeViews()
    {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Helper wires the navigation drawer to this toolbar.
        new Helper().setDrawer(this, getApplicationContext(), toolbar, true);
        tvTimer = (TextView) findViewById(R.id.tv_cook_requests_timer);
        // The timer starts invisible so that the first tick can fade it in.
        tvTimer.setVisibility(View.INVISIBLE);
        btnMealDetails = (ImageButton) findViewById(R.id.btn_toolbar_meal_details);
        btnMealDetails.setOnClickListener(this);
        btnToolbarMealDetailsHolder = (LinearLayout) findViewById(R.id.btn_toolbar_meal_details_holder);
        // The button and its holder share one listener, and onClick treats both ids the same.
        btnToolbarMealDetailsHolder.setOnClickListener(this);
    }

    /**
     * Rebuilds the whole pager from responseOrder on each call, with a new adapter and new
     * fragments. Titles carry counts: 3 requests and 2 guests give the requests string followed by
     * " (3)" and the guests string followed by " (2)". A null list shows " (0)".
     */
    public void setTabs(String type)
    {
        // Take-out has no requests tab, only guests; any other type string gets requests first,
        // then guests.
        if (type.equals(TYPE_TAKE_OUT))
        {
            numOfTabs = 1;
            titles = new String[numOfTabs];

            if (responseOrder != null && responseOrder.getGuests() != null)
            {
                titles[0] = getString(R.string.guests_capitalized) + " (" + responseOrder.getGuests().size() + ")";
            }
            else
            {
                titles[0] = getString(R.string.guests_capitalized) + " (0)";
            }
        }
        else
        {
            numOfTabs = 2;
            titles = new String[numOfTabs];

            if (responseOrder != null && responseOrder.getRequests() != null)
            {
                titles[0] = getString(R.string.requests) + " (" + responseOrder.getRequests().size() + ")";
            }
            else
            {
                titles[0] = getString(R.string.requests) + " (0)";
            }
            if (responseOrder != null && responseOrder.getGuests() != null)
            {
                titles[1] = getString(R.string.guests_capitalized) + " (" + responseOrder.getGuests().size() + ")";
            }
            else
            {
                titles[1] = getString(R.string.guests_capitalized) + " (0)";
            }
        }

        // A fresh adapter replaces the old one on each call, and the onEvent checks read this one
        // afterwards.
        adapter = new BaseViewPagerAdapter(getSupportFragmentManager());

        if (numOfTabs == 1)
        {
            adapter.addFragment(new CookActiveGuestsTabV2(), titles[0].toString());
        }
        else
        {
            adapter.addFragment(new CookActiveRequestsTabV2(), titles[0].toString());
            adapter.addFragment(new CookActiveGuestsTabV2(), titles[1].toString());
        }

        // The pager and tabs are looked up here, not in initializeViews, so they are only touched
        // once a response has arrived.
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);

        slidingTabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
        slidingTabLayout.setDistributeEvenly(true);

        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer()
        {
            @Override
            public int getIndicatorColor(int position)
            {
                // Every tab gets the same indicator colour.
                return getResources().getColor(R.color.tabs_scroll_color);
            }
        });
        slidingTabLayout.setViewPager(pager);
    }

    /**
     * The parameter shadows the mealId field; onClick passes responseOrder.getId().
     */
    private void fetchSingleMeal(String mealId)
    {
        ProgressManager.getDefault().show(activity);
        APIManagerV2.getAPIService(activity).singleMeal(Prefs.read(activity, USER_ACCESS_TOKEN), Prefs.read(activity, USER_ID), mealId,
                new retrofit.Callback<MealListItem>()
                {
                    @Override
                    public void success(MealListItem mealListItem, Response response)
                    {
                        if (isInForeground())
                        {
                            ProgressManager.getDefault().close(activity);
                            // Stored before openMealDetails reads it; a null meal there leads to
                            // the wait popup.
                            singleMeal = mealListItem;
                            openMealDetails();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error)
                    {
                        if (isInForeground())
                        {
                            ProgressManager.getDefault().close(activity);
                            APIManagerV2.handleFailure(activity, error);
                        }
                    }
                });
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.btn_toolbar_meal_details_holder:
            case R.id.btn_toolbar_meal_details:
                // Before the first response there is no meal id, so the user gets a wait message
                // instead of a fetch.
                if (responseOrder != null)
                {
                    fetchSingleMeal(responseOrder.getId());
                }
                else
                {
                    showSmallPopup(getString(R.string.please_wait_load));
                }
                break;
        }
    }

    /**
     * Packs the meal into extras for the Meal screen: numbered photo URLs with a count, diets
     * joined into one line, the first cook review, the mutual counts, and the meal and cook
     * fields, plus the whole meal serialized under KEY_OBJECT.
     */
    private void openMealDetails()
    {
        if (singleMeal != null)
        {
            Intent intentMeal = new Intent(getApplicationContext(), Meal.class);

            if (singleMeal.getPhotos() != null && singleMeal.getPhotos().size() > 0)
            {
                // Photos go under mealImgUrl0, mealImgUrl1 and so on, with mealImgNumber as the
                // count; with no photos, neither key is set.
                for (int i = 0; i < singleMeal.getPhotos().size(); i++)
                {
                    intentMeal.putExtra("mealImgUrl" + i, singleMeal.getPhotos().get(i).getOriginal());
                }
                intentMeal.putExtra("mealImgNumber", singleMeal.getPhotos().size());
            }

            StringBuilder dietDescription = new StringBuilder();
            String dietTextDescription = null;
            if (singleMeal.getDiets() != null)
            {
                List<DietListItem> diets = singleMeal.getDiets();

                // The separator goes only between names, so diets A, B and C give "A • B • C". An
                // empty list gives an empty string, and a null list leaves diets null.
                for (int i = 0; i < diets.size(); i++)
                {
                    dietDescription.append(diets.get(i).getName());
                    if (i < diets.size() - 1)
                    {
                        dietDescription.append(" \u2022 ");
                    }
                }
                dietTextDescription = dietDescription.toString();
            }

            String description = singleMeal.getDescription();

            if (singleMeal.getCookReviews() != null && singleMeal.getCookReviews().size() > 0)
            {
                // Only the first review in the list is passed on.
                CookReviewsListItem listReviews = singleMeal.getCookReviews().get(0);

                if (listReviews.getReviewer().getProfilePhotos() != null && listReviews.getReviewer().getProfilePhotos().size() > 0)
                {
                    intentMeal.putExtra("reviewerImage", listReviews.getReviewer().getProfilePhotos().get(0).getOriginal());
                }
                else
                {
                    // An empty string keeps the key present when the reviewer has no profile
                    // photo.
                    intentMeal.putExtra("reviewerImage", "");

                }
                intentMeal.putExtra("reviewerDate", listReviews.getCreatedAt()).putExtra("reviewerRate", listReviews.getRate())
                        .putExtra("reviewerContent", listReviews.getFeedbackMessage()).putExtra("reviewsCount", singleMeal.getCook().getNumberOfReviews())
                        .putExtra("reviewerName", listReviews.getReviewer().getFirstName() + " " + listReviews.getReviewer().getLastName());

                if (listReviews.getMeal() != null)
                {
                    intentMeal.putExtra("reviewerMeal", listReviews.getMeal().getTitle());
                }
                else
                {
                    intentMeal.putExtra("reviewerMeal", "");
                }
            }

            // The value -1 is sent as 0, and any other count is passed through as is.
            if (singleMeal.getCook().getNumberOfMutualFriends() != -1)
            {
                intentMeal.putExtra("mutualFriendsCount", singleMeal.getCook().getNumberOfMutualFriends());
            }
            else
            {
                intentMeal.putExtra("mutualFriendsCount", 0);
            }

            if (singleMeal.getCook().getNumberOfMutualInterests() != -1)
            {
                intentMeal.putExtra("mutualInterestsCount", singleMeal.getCook().getNumberOfMutualInterests());
            }
            else
            {
                intentMeal.putExtra("mutualInterestsCount", 0);
            }

            intentMeal.putExtra("isCook", true).putExtra("mealName", singleMeal.getTitle()).putExtra("diets", dietTextDescription)
                    .putExtra("description", description).putExtra("mealType", singleMeal.getType()).putExtra("rating", singleMeal.getAverageMealRate())
                    .putExtra("isMealActive", true).putExtra(MEAL_ID, singleMeal.getId()).putExtra("dateTimeStart", singleMeal.getDateTimeStart())
                    .putExtra("dateTimeEnd", singleMeal.getDateTimeEnd()).putExtra("numOfServings", singleMeal.getNumOfServings())
                    .putExtra("numOfServingsAvailable", singleMeal.getNumOfServingsAvailable()).putExtra("mealPrice", singleMeal.getPrice())
                    .putExtra("mealActive", true).putExtra("cookFirstName", singleMeal.getCook().getFirstName())
                    .putExtra("cookLastName", singleMeal.getCook().getLastName()).putExtra("cookRating", singleMeal.getCook().getAverageCookRate())
                    .putExtra("cookAbout", singleMeal.getCook().getCookDescription()).putExtra("longitude", singleMeal.getCook().getLongitude())
                    .putExtra("latitude", singleMeal.getCook().getLatitude()).putExtra("cookId", singleMeal.getCook().getId()).putExtra("isCook", true);

            // The serialized meal travels with the separate extras, so the Meal screen gets both
            // forms.
            intentMeal.putExtra(KEY_OBJECT, Helper.serializeObject(singleMeal));
            NavigationManager.startActivity(activity, intentMeal);

        }
        else
        {
            // Reached when the meal fetch succeeded but returned a null meal.
            showSmallPopup(getString(R.string.please_wait_load));
        }
    }
}
