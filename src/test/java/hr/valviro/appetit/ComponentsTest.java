/*
 * Runs four app components with Robolectric outside any app screen, each in its own test and on
 * plain activities or views built in the test. The lifecycle test reads a subclass's log of the
 * callbacks the manager delivers. The location test feeds fixes through the shadow of the device's
 * location service and reads its private client by reflection. The tab and drawer tests build
 * their views by hand, lay them out and then read selection state and click results from the child
 * views.
 */
package hr.valviro.appetit;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import hr.valviro.appetit.adapters.DrawerRecyclerViewAdapter;
import hr.valviro.appetit.models.DrawerRow;
import hr.valviro.appetit.other.SlidingTabLayout;
import hr.valviro.lifecyclemanager.LifecycleManager;
import hr.valviro.locationmanager.LocationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LifecycleManager, LocationManager, SlidingTabLayout and DrawerRecyclerViewAdapter on their own. */
@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {

    /** Records the callbacks it gets, naming the activity "a" or "b". */
    private static class RecordingManager extends LifecycleManager {
        final List<String> events = new ArrayList<>();
        Activity a;

        RecordingManager(Activity activity) {
            super(activity);
            a = activity;
        }

        private String name(Activity activity) {
            return activity == a ? "a" : "b";
        }

        @Override
        protected void onResume(Activity activity) {
            events.add("resume " + name(activity));
        }

        @Override
        protected void onPause(Activity activity) {
            events.add("pause " + name(activity));
        }

        @Override
        protected void onDestroy(Activity activity) {
            events.add("destroy " + name(activity));
        }
    }

    @Test
    public void lifecycleManagerForwardsOnlyTheWatchedActivity() {
        // Created but not started, so the manager is attached before any callback it could log.
        ActivityController<Activity> a = Robolectric.buildActivity(Activity.class).create();
        RecordingManager manager = new RecordingManager(a.get());
        a.start().resume().pause();

        ActivityController<Activity> b = Robolectric.buildActivity(Activity.class).create();
        // From here only b is watched: a's resume, pause, stop and destroy below add nothing to
        // events, which the expected list confirms.
        manager.watchActivity(b.get());
        a.resume().pause().stop().destroy();
        assertSame(b.get(), manager.getActivity());
        b.start().resume().pause().stop().destroy();

        // Stop is absent because RecordingManager does not override it; destroying b also clears
        // the watched activity, as the next assertion checks.
        assertEquals(Arrays.asList("resume a", "pause a", "resume b", "pause b", "destroy b"), manager.events);
        assertNull(manager.getActivity());
    }

    /** LocationManager: the first fix and each walk of over 50 m reach the listeners; a listener may leave while it is told; clients don't outlive init or the screen. */
    @Test
    public void locationManagerTellsTheFirstFixAndEachMoveOver50m() throws Exception {
        MealTest.forgetFix();
        MealTest.grantPermissions(RuntimeEnvironment.getApplication());
        android.location.LocationManager device = (android.location.LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        final LocationManager manager = LocationManager.with(screen.get()).init(true);
        final List<Double> heard = new ArrayList<>();
        // This listener removes itself during its first call; the other listener still hears that
        // same fix, so removal while listeners are being told does not skip the next one.
        manager.addOnLocationChangeListener(new LocationManager.OnLocationChangeListener() {
            @Override
            public void onLocationChange(Location location) {
                manager.removeOnLocationChangeListener(this);
            }
        });
        manager.addOnLocationChangeListener(new LocationManager.OnLocationChangeListener() {
            @Override
            public void onLocationChange(Location location) {
                heard.add(location.getLatitude());
            }
        });
        // Lets the manager connect before any fix exists, so the first simulated fix is the first
        // one it can report.
        shadowOf(Looper.getMainLooper()).idle();
        // no fix yet at connect; then a walk north, 30 m a fix every 10 s
        for (int step = 0; step < 4; step++) {
            Location fix = new Location(android.location.LocationManager.GPS_PROVIDER);
            // 0.00027 degrees of latitude is about 30 m, so the four fixes sit about 0, 30, 60 and
            // 90 m north of the start.
            fix.setLatitude(-8.7 + step * 0.00027);
            fix.setLongitude(115.17);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(device).simulateLocation(fix);
            // Advances the main looper clock by 10 s, so each fix arrives 10 s after the one
            // before.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        }
        // Distance is measured from the last fix reported, not from the previous fix: step 1 is 30
        // m from step 0 and is not reported; step 2 is 60 m from step 0 and is reported; step 3 is
        // again only 30 m from step 2.
        assertEquals(Arrays.asList(-8.7, -8.7 + 2 * 0.00027), heard);

        // The client is private, so it is read by reflection to check that a second init replaces
        // it and disconnects the old one.
        Field client = LocationManager.class.getDeclaredField("googleApiClient");
        client.setAccessible(true);
        GoogleApiClient first = (GoogleApiClient) client.get(manager);
        manager.init(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.isConnected());
        assertTrue(((GoogleApiClient) client.get(manager)).isConnected());
        // Destroying the screen disconnects the client that the last init made.
        screen.pause().stop().destroy();
        assertFalse(((GoogleApiClient) client.get(manager)).isConnected());
    }

    @Test
    public void slidingTabLayoutShowsTitlesAndFollowsThePager() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final String[] titles = {"One", "Two", "Three"};
        ViewPager pager = new ViewPager(activity);
        pager.setId(View.generateViewId());
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                TextView page = new TextView(container.getContext());
                page.setText(titles[position]);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        SlidingTabLayout tabs = new SlidingTabLayout(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // Fixed heights of 100 and 300 give both the tabs and the pager a size once the content
        // view is laid out.
        root.addView(tabs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        root.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
        activity.setContentView(root);
        // Even distribution and a fixed red indicator are set before setViewPager; the assertions
        // below check only titles and selection.
        tabs.setDistributeEvenly(true);
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return 0xFFFF0000;
            }
        });
        tabs.setViewPager(pager);

        // The tab strip is the layout's first child, holding one title view per pager page.
        ViewGroup strip = (ViewGroup) tabs.getChildAt(0);
        assertEquals(3, strip.getChildCount());
        assertEquals("Two", ((TextView) strip.getChildAt(1)).getText().toString());
        // Before any page change the first tab is the selected one, matching the pager's initial
        // page 0.
        assertTrue(strip.getChildAt(0).isSelected());

        // Changing the page in code moves the selection to the new tab and clears it from the old
        // one.
        pager.setCurrentItem(2);
        assertTrue(strip.getChildAt(2).isSelected());
        assertFalse(strip.getChildAt(0).isSelected());

        // A click on a tab drives the pager: tab 1 becomes the current page and the selected tab.
        strip.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(strip.getChildAt(1).isSelected());
    }

    @Test
    public void drawerAdapterReportsClickedRowPosition() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<DrawerRow> rows = new ArrayList<>();
        for (String title : new String[]{"Eat", "Cook", "Help"}) {
            DrawerRow row = new DrawerRow();
            row.title = title;
            // All rows share one icon; the assertions read only titles, selection and the clicked
            // position.
            row.iconId = R.drawable.menu_eat_selector;
            rows.add(row);
        }
        DrawerRecyclerViewAdapter adapter = new DrawerRecyclerViewAdapter(activity, rows);
        final List<Integer> clicked = new ArrayList<>();
        adapter.setClickListener(new DrawerRecyclerViewAdapter.ClickListener() {
            @Override
            public void itemClicked(View view, int position) {
                clicked.add(position);
            }
        });
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        activity.setContentView(recyclerView);
        // Selection is set before any layout, so row 1 must already show as selected when it is
        // first bound.
        adapter.selectItem(1);
        // Exact measure specs of 320 by 470 leave room for every row, so all three rows become
        // children and getChildAt matches the adapter position.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 320, 470);

        assertEquals(3, recyclerView.getChildCount());
        assertEquals("Help", ((TextView) recyclerView.getChildAt(2).findViewById(R.id.title)).getText().toString());
        assertTrue(recyclerView.getChildAt(1).isSelected());
        recyclerView.getChildAt(2).performClick();
        // The listener gets the adapter position of the clicked row, here 2 for "Help", and is
        // called once per click.
        assertEquals(Arrays.asList(2), clicked);
    }
}
