package hr.valviro.appetit.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import hr.valviro.appetit.BuildConfig;
import hr.valviro.appetit.R;
import hr.valviro.appetit.activities.AppetitRules;
import hr.valviro.appetit.activities.BecomeAHost;
import hr.valviro.appetit.activities.Cook;
import hr.valviro.appetit.activities.CookActiveV2;
import hr.valviro.appetit.activities.CookRequest;
import hr.valviro.appetit.activities.CookingTips;
import hr.valviro.appetit.activities.Help;
import hr.valviro.appetit.activities.InVerificationProcess;
import hr.valviro.appetit.activities.MainActivity;
import hr.valviro.appetit.activities.MyBookingsV2;
import hr.valviro.appetit.activities.Notifications;
import hr.valviro.appetit.activities.Profile;
import hr.valviro.appetit.activities.PromotionalCode;
import hr.valviro.appetit.adapters.DrawerRecyclerViewAdapter;
import hr.valviro.appetit.api.APIManagerV2;
import hr.valviro.appetit.helper.Constants;
import hr.valviro.appetit.helper.NavigationManager;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.helper.ProgressManager;
import hr.valviro.appetit.models.DrawerRow;
import hr.valviro.appetit.models.NotificationUnreadCountEvent;
import hr.valviro.appetit.models.UserResponse;
import hr.valviro.appetit.other.MyLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class NavigationDrawerFragment extends BaseFragment implements View.OnClickListener, Constants {

    private int navigationDrawerPosition;

    private static final String PREF_FILE_NAME = "my_prefs";
    private static final String KEY_USER_LEARNED_DRAWER = "user_learned_drawer";
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private View containerView;
    private boolean mUserLearnedDrawer;
    private boolean mFromSavedInstanceState;

    private RecyclerView recyclerView;
    private FragmentActivity activity;
    private List<DrawerRow> drawerList;
    private List<String> titles;
    private DrawerRecyclerViewAdapter recyclerViewAdapter;
    private View layout, btnNotifications;
    private RelativeLayout profileTopHolder;

    private OnNavigationDrawerClosedListener onNavigationDrawerClosedListener;

    public interface OnNavigationDrawerClosedListener {
        void onClose();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        mUserLearnedDrawer = Boolean.valueOf(readFromPreferences(getActivity(), KEY_USER_LEARNED_DRAWER, "false"));
        if (savedInstanceState != null) {
            mFromSavedInstanceState = true;
        }

        titles = new ArrayList<>();
        if (BuildConfig.FLAVOR.equals(FLAVOR_ZAGREB)) {
            titles.add(getString(R.string.eat));
            titles.add(getString(R.string.cook));
            titles.add(getString(R.string.my_bookings));
            titles.add(getString(R.string.promotional_code));
            titles.add(getString(R.string.appetit_rules));
            titles.add(getString(R.string.cooking_tips));
            titles.add(getString(R.string.help));
            titles.add(getString(R.string.cook_request));
        } else {
            titles.add(getString(R.string.eat));
            titles.add(getString(R.string.cook));
            titles.add(getString(R.string.my_bookings));
            titles.add(getString(R.string.promotional_code));
            titles.add(getString(R.string.appetit_rules));
            titles.add(getString(R.string.help));
            titles.add(getString(R.string.cook_request));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        initializeViews();
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        activity = getActivity();
        EventBus.getDefault().registerSticky(this);
        setSelectedNavigation(navigationDrawerPosition);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (layout != null) {
            ViewGroup parentViewGroup = (ViewGroup) layout.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeAllViews();
            }
        }
    }

    public void onEvent(NotificationUnreadCountEvent event) {
        setupNotificationUnreadCount(event.getNotificationUnreadCount());
    }

    private void setupNotificationUnreadCount(int notificationUnreadCount) {
        TextView notificationUnreadView = (TextView) layout.findViewById(R.id.notification_unread_count);
        if (notificationUnreadView != null) {
            if (notificationUnreadCount > 0) {
                notificationUnreadView.setSelected(true);
                notificationUnreadView.setText(String.valueOf(notificationUnreadCount));
            } else {
                notificationUnreadView.setSelected(false);
                notificationUnreadView.setText("");
            }
        }
    }

    private void initializeViews() {
        profileTopHolder = (RelativeLayout) layout.findViewById(R.id.drawer_profile_top);
        profileTopHolder.setOnClickListener(this);
        btnNotifications = layout.findViewById(R.id.notification_unread_count);
        btnNotifications.setOnClickListener(this);
        recyclerView = (RecyclerView) layout.findViewById(R.id.drawer_list);
        if (Prefs.read(getActivity(), IS_STAFF).equals("0") || Prefs.read(getActivity(), IS_STAFF).equals("1")) {
            if (recyclerViewAdapter == null) {
                recyclerViewAdapter = new DrawerRecyclerViewAdapter(getActivity(), getData());
                recyclerViewAdapter.setClickListener(onNavigationClickListener());
                recyclerView.setAdapter(recyclerViewAdapter);
            } else recyclerViewAdapter.notifyDataSetChanged();
        } else {
            recyclerViewAdapter = new DrawerRecyclerViewAdapter(getActivity(), getData());
            recyclerViewAdapter.setClickListener(onNavigationClickListener());
            recyclerView.setAdapter(recyclerViewAdapter);
        }
        recyclerView.setLayoutManager(new MyLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

    }

    private DrawerRecyclerViewAdapter.ClickListener onNavigationClickListener() {
        return new DrawerRecyclerViewAdapter.ClickListener() {
            @Override
            public void itemClicked(View view, int position) {
                recyclerViewAdapter.selectItem(position);
                if (BuildConfig.FLAVOR.equals(FLAVOR_ZAGREB)) {
                    switch (position) {
                        case 0:
                            if (!(getActivity() instanceof MainActivity)) {
                                startActivity(MainActivity.newInstance(getActivity(), position));
                            } else {
                                if (isDrawerOpen()) {
                                    closeDrawer();
                                }
                            }
                            break;
                        case 1:
                            fetchUserData(position);
                            break;
                        case 2:
                            if (!(getActivity() instanceof MyBookingsV2)) {
                                startActivity(MyBookingsV2.newInstance(getActivity(), position));
                            } else {
                                if (isDrawerOpen()) {
                                    closeDrawer();
                                }
                            }
                            break;
                        case 3:
                            if (!(getActivity() instanceof PromotionalCode)) {
                                startActivity(PromotionalCode.newInstance(getActivity(), position));
                            } else {
                                if (isDrawerOpen()) {
                                    closeDrawer();
                                }
                            }
                            break;
                        case 4:
                            if (!(getActivity() instanceof AppetitRules)) {
                                startActivity(AppetitRules.newInstance(getActivity(), position));
                            } else {
                                if (isDrawerOpen()) {
                                    closeDrawer();
                                }
                            }
                            break;
                        case 5:
                            if (!(getActivity() instanceof CookingTips)) {
                                startActivity(CookingTips.newInstance(getActivity(), position));
                            } else {
                                if (isDrawerOpen()) {
                                    closeDrawer();
                                }
                            }
                            break;
                        case 6:
                            if (!(getActivity() instanceof Help)) {
                                startActivity(Help.newInstance(getActivity(), position));
                            } else {
                                if (isDrawerOpen()) {
                                    closeDrawer();
                                }
                            }
                            break;
                        case 7:
                            if (!(getActivity() instanceof CookRequest)) {
                                startActivity(CookRequest.newInstance(getActivity(), position));
                            } else {
                                if (isDrawerOpen()) {
                                    closeDrawer();
                                }
                            }
                            break;
                    }
                } else {
                    switch (position) {
                        case 0:
                            if (!(getActivity() instanceof MainActivity)) {
                                startActivity(MainActivity.newInstance(getActivity(), position));
                            } else {
                                if (isDrawerOpen()) {
                                    closeDrawer();
                                }
                            }
                            break;
                        case 1:
                            fetchUserData(position);
                            break;
                        case 2:
                            if (!(getActivity() instanceof MyBookingsV2)) {
                                startActivity(MyBookingsV2.newInstance(getActivity(), position));
                            } else {
                                if (isDrawerOpen()) {
                                    closeDrawer();
                                }
                            }
                            break;
                        case 3:
                            if (!(getActivity() instanceof PromotionalCode)) {
                                startActivity(PromotionalCode.newInstance(getActivity(), position));
                            } else {
                                if (isDrawerOpen()) {
                                    closeDrawer();
                                }
                            }
                            break;
                        case 4:
                            if (!(getActivity() instanceof AppetitRules)) {
                                startActivity(AppetitRules.newInstance(getActivity(), position));
                            } else {
                                if (isDrawerOpen()) {
                                    closeDrawer();
                                }
                            }
                            break;
                        case 5:
                            if (!(getActivity() instanceof Help)) {
                                startActivity(Help.newInstance(getActivity(), position));
                            } else {
                                if (isDrawerOpen()) {
                                    closeDrawer();
                                }
                            }
                            break;
                        case 6:
                            if (!(getActivity() instanceof CookRequest)) {
                                startActivity(CookRequest.newInstance(getActivity(), position));
                            } else {
                                if (isDrawerOpen()) {
                                    closeDrawer();
                                }
                            }
                            break;
                    }
                }
            }
        };
    }

    private void fetchMyBookings(){

    }

    private boolean isCurrentlyCookScreen = false;
    @Override
    public void startActivity(final Intent intent) {
        closeDrawer();
        if (!intent.getComponent().getClassName().equals(activity.getClass().getName())) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    NavigationManager.startActivity(activity, intent);
                }
            }, 230);
        }

    }

    public void fetchUserData(final int position) {
        toggleSmallProgress(position);
        APIManagerV2.getAPIService(getActivity()).userFetchData(Prefs.read(getActivity(), USER_ACCESS_TOKEN),
                Prefs.read(getActivity(), USER_ID), callbackUserData(position));
    }

    private Callback<UserResponse> callbackUserData(final int position) {
        return new Callback<UserResponse>() {
            @Override
            public void success(UserResponse userResponse, Response response) {
                if (!isInForeground()) {
                    return;
                }
                toggleSmallProgress(position);
                if (userResponse.getIsCook() == 0 && userResponse.getIsCookRequestSent() == 1) {
                    if (!(getActivity() instanceof InVerificationProcess)) {
                        startActivity(InVerificationProcess.newInstance(getActivity(), 1));
                    } else {
                        if (isDrawerOpen()) {
                            closeDrawer();
                        }
                    }
                } else if (userResponse.getIsStaff() == 1 && userResponse.getIsCook() == 0) {
                    if (!(getActivity() instanceof BecomeAHost)) {
                        startActivity(BecomeAHost.newInstance(getActivity(), 1));
                    } else {
                        if (isDrawerOpen()) {
                            closeDrawer();
                        }
                    }
                } else if (userResponse.getIsCook() == 1) {
                    if (userResponse.getHasActiveMeal() == 1) {
                        if (!(getActivity() instanceof CookActiveV2)) {
                            startActivity(CookActiveV2.newInstance(getActivity(), 1));
                        } else {
                            if (isDrawerOpen()) {
                                closeDrawer();
                            }
                        }
                    } else {
                        if (!(getActivity() instanceof Cook)) {
                            startActivity(Cook.newInstance(getActivity(), 1));
                        } else {
                            if (isDrawerOpen()) {
                                closeDrawer();
                            }
                        }
                    }
                } else {
                    if (!(getActivity() instanceof BecomeAHost)) {
                        startActivity(BecomeAHost.newInstance(getActivity(), 1));
                    } else {
                        if (isDrawerOpen()) {
                            closeDrawer();
                        }
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (!isInForeground()) {
                    return;
                }
                toggleSmallProgress(position);
                ProgressManager.getDefault().close(activity);
                APIManagerV2.handleFailure(activity, error);
                if (isDrawerOpen()) {
                    closeDrawer();
                }
            }
        };
    }

    private void toggleSmallProgress(int position) {
        DrawerRow row = drawerList.get(position);
        row.setLoading(!row.isLoading());
        if (recyclerViewAdapter != null) {
            recyclerViewAdapter.notifyItemChanged(position);
        }
    }

    public List<DrawerRow> getData() {
        if (drawerList == null) {
            drawerList = new ArrayList<>();
        } else {
            drawerList.clear();
        }

        List<Integer> icons = new ArrayList<>();
        if (BuildConfig.FLAVOR.equals(FLAVOR_ZAGREB)) {
            icons.add(R.drawable.menu_eat_selector);
            icons.add(R.drawable.menu_cook_selector);
            icons.add(R.drawable.menu_bookings_selector);
            icons.add(R.drawable.menu_promo_code_selector);
            icons.add(R.drawable.menu_appetit_rules_selector);
            icons.add(R.drawable.menu_cooking_tips_selector);
            icons.add(R.drawable.menu_help_selector);
            icons.add(R.drawable.menu_cook_request_selector);
        } else {
            icons.add(R.drawable.menu_eat_selector);
            icons.add(R.drawable.menu_cook_selector);
            icons.add(R.drawable.menu_bookings_selector);
            icons.add(R.drawable.menu_promo_code_selector);
            icons.add(R.drawable.menu_appetit_rules_selector);
            icons.add(R.drawable.menu_help_selector);
            icons.add(R.drawable.menu_cook_request_selector);
        }
        int iconsSize = icons.size();
        int titlesSize = titles.size();
        // Non-staff users don't see the last row
        if (!Prefs.read(getActivity(), IS_STAFF).equals("1")) {
            titlesSize--;
            iconsSize--;
        }
        for (int i = 0; i < titlesSize && i < iconsSize; i++) {
            DrawerRow drawerRow = new DrawerRow();
            drawerRow.title = titles.get(i);
            drawerRow.iconId = icons.get(i);
            drawerList.add(drawerRow);
        }

        return drawerList;
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar, boolean hamburgerEnable) {
        containerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!mUserLearnedDrawer) {
                    mUserLearnedDrawer = true;
                    saveToPreferences(getActivity(), KEY_USER_LEARNED_DRAWER, mUserLearnedDrawer + "");
                }
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (isAdded()) {
                    if (onNavigationDrawerClosedListener != null) {
                        onNavigationDrawerClosedListener.onClose();
                    }
                    getActivity().invalidateOptionsMenu();
                }
            }
        };

        mDrawerToggle.setDrawerIndicatorEnabled(hamburgerEnable);
        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
        }

        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
    }

    public static void saveToPreferences(Context context, String preferenceName, String preferenceValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(preferenceName, preferenceValue);
        editor.apply();
    }

    public static String readFromPreferences(Context context, String preferenceName, String defaultValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(preferenceName, defaultValue);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.drawer_profile_top:
                if (!(getActivity() instanceof Profile)) {
                    startActivity(new Intent(getActivity(), Profile.class));
                } else {
                    if (isDrawerOpen()) {
                        closeDrawer();
                    }
                }
                break;
            case R.id.notification_unread_count:
                if (!(getActivity() instanceof Notifications)) {
                    startActivity(new Intent(getActivity(), Notifications.class));
                } else {
                    if (isDrawerOpen()) {
                        closeDrawer();
                    }
                }
                break;

        }
    }

    public void closeDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(layout);
        }
    }

    public boolean isDrawerOpen() {
        return containerView != null && mDrawerLayout != null && mDrawerLayout.isDrawerOpen(containerView);
    }

    public void setSelectedNavigation(int position) {
        if (recyclerViewAdapter != null) {
            navigationDrawerPosition = position;
            recyclerViewAdapter.selectItem(position);
        }
    }

    public void setOnNavigationDrawerClosedListener(OnNavigationDrawerClosedListener onNavigationDrawerClosedListener) {
        this.onNavigationDrawerClosedListener = onNavigationDrawerClosedListener;
    }

}
