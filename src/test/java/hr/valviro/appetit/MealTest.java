/*
 * Exercises the meal screens end to end against the local backend. Each test first seeds data
 * through HTTP calls shaped like the app's own: registration, cook approval, placed meals, orders
 * and follows. It then fakes the device's permissions, location and geocoder and drives the
 * activities. The geocoder shadow's place and the location manager's static instance hold state
 * across tests, so resetDevice clears both before each one. Lists are read by binding rows
 * straight through their adapters, and waitUntil polls until the asynchronous loads have finished.
 */
package hr.valviro.appetit;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import hr.valviro.appetit.activities.CookReviews;
import hr.valviro.appetit.activities.FollowFriendsV2;
import hr.valviro.appetit.activities.MainActivity;
import hr.valviro.appetit.activities.Meal;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.googlemapsmanager.widget.GoogleMapLayout;
import hr.valviro.appetit.fragments.MainEatOutV2;
import hr.valviro.appetit.fragments.MainTakeOutV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Meals: browsing the eat-out and take-out lists, a meal's details, followed cooks, reviews, mutual friends. */
@Config(shadows = MealTest.DeviceGeocoder.class)
public class MealTest extends ScreenTest {

    /**
     * becomeCook logs in as this staff account to approve cook requests, or registers it on first
     * use.
     */
    static final String STAFF = "staff@appetit.test";
    /**
     * The device fix for runs inside the service area, and the origin of the distance check in the
     * details test.
     */
    static final double[] KUTA = {-8.7200, 115.1700};
    /**
     * Set once when the class loads, to 19:00 on the next day. Tests shift it by hours or days to
     * order the lists, and every shift used keeps the meals in the future: minus two hours is
     * still 17:00 tomorrow.
     */
    static final DateTime TOMORROW = DateTime.now().plusDays(1).withTime(19, 0, 0, 0);
    /** A 1x1 PNG, the meal photo the cook uploads. */
    static final byte[] PHOTO = android.util.Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC", 0);

    /** The device's geocoder: what it finds for a place name (null: nothing). */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static, so tests set it without holding the shadow; resetDevice clears it to null before
         * every test.
         */
        static Address place;

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            // No place gives an empty list; otherwise it gives the one address, whatever the name
            // and maxResults.
            return place == null ? new ArrayList<Address>() : Collections.singletonList(place);
        }
    }

    /**
     * Runs before every test, so neither a geocoded place nor a remembered fix carries over from
     * an earlier test in the same JVM.
     */
    @Before
    public void resetDevice() throws Exception {
        DeviceGeocoder.place = null;
        forgetFix();
    }

    /** The app's location manager is one per process and keeps the last fix; a new start begins without one. */
    static void forgetFix() throws Exception {
        // The static field is reached by reflection and set to null; a null receiver is what set
        // takes for a static field.
        Field instance = hr.valviro.locationmanager.LocationManager.class.getDeclaredField("defaultInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    // --- Set-up through the backend's API, as the app calls it ---

    /** Sends a call as the app's Retrofit client does (also PATCH and multipart); returns the answer. */
    static JsonElement send(String method, String path, JsonObject session, RequestBody body) throws Exception {
        // Every path sits under the fixed local base URL. OkHttp requires a body for POST and
        // PATCH, which is why form() always returns one.
        Request.Builder request = new Request.Builder().url("http://127.0.0.1:8089/api/" + path).method(method, body);
        if (session != null) {
            // The session's accessToken and userID become the two headers; a null session sends
            // the call without them.
            request.header("Access-Token", session.get("accessToken").getAsString())
                    .header("User-ID", session.get("userID").getAsString());
        }
        // The body is read whole and parsed as JSON whatever the HTTP status, and callers pick
        // fields from it themselves.
        return new JsonParser().parse(new OkHttpClient().newCall(request.build()).execute().body().string());
    }

    /**
     * Takes names and values in turn. For example, form("status", "approved", "rate", "4") adds
     * two pairs. An odd count makes the last name read past the array.
     */
    static RequestBody form(String... fields) {
        if (fields.length == 0) {
            // No fields gives an empty body with no media type, as the takeover PATCH sends.
            return RequestBody.create(null, new byte[0]);
        }
        FormEncodingBuilder form = new FormEncodingBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            form.add(fields[i], fields[i + 1]);
        }
        return form.build();
    }

    /**
     * Login answers lack userID until it is copied from id, as becomeCook and facebookUser do for
     * the sessions they build.
     */
    static String id(JsonObject session) {
        return session.get("userID").getAsString();
    }

    /**
     * Registers a user who becomes a cook the app's way: a cook request with the address, then a
     * staff member takes it over and approves it with a rating.
     */
    static JsonObject registerCook(ScreenTest test, String email, String firstName, String postalCode) throws Exception {
        return becomeCook(test, test.registerUser(email, "secret", firstName), firstName, postalCode);
    }

    /**
     * Takes three calls. The user files a cook request, the staff account takes it over, and then
     * approves it with rate 4 and a feedback message. That message later shows as the cook's
     * review text.
     */
    static JsonObject becomeCook(ScreenTest test, JsonObject cook, String firstName, String postalCode) throws Exception {
        test.api("POST", "v1/cook-request", cook, "address", "Jalan " + firstName + " 7", "postal_code", postalCode,
                "address_note", "The blue gate", "phone", "81234567", "cook_description", firstName + " cooks at home.",
                "title", "Nasi campur", "type", "eat-out", "meal_description", "Rice with sides", "verification_time", "Monday 10:00");
        // The first call in a run finds no account, so the login answer has no accessToken and the
        // staff user is registered; later calls log in.
        JsonObject staff = test.api("POST", "v1/user/login", null, "email", STAFF, "password", "secret");
        if (!staff.has("accessToken")) {
            staff = test.registerUser(STAFF, "secret", "Staff");
        } else {
            // A login answer carries the user's id under id, so it is copied to userID for send's
            // User-ID header.
            staff.add("userID", staff.get("id"));
        }
        // The takeover must come before the approval; form() supplies the empty body the PATCH
        // needs.
        send("PATCH", "v1/takeover/" + id(cook), staff, form());
        send("POST", "v1/cook-request/" + id(cook), staff, form("status", "approved", "rate", "4",
                "feedback_message", "Clean kitchen, " + firstName + " cooks well."));
        return cook;
    }

    /** Places a meal as CreateNewMeal posts it (query fields, diet and photo parts); returns its id. */
    static String placeMeal(JsonObject cook, String title, String type, DateTime start, int servings, double price) throws Exception {
        // The pattern keeps minutes and forces seconds to 00.
        String format = "yyyy-MM-dd HH:mm:00";
        // Booking ends one hour before the start and take-out ends two hours after it. A 19:00
        // start gives booking_ends 18:00 and takeout_ends 21:00. Only spaces are escaped, as %20,
        // so titles must stay plain words.
        String query = "v1/meal?title=" + title.replace(" ", "%20") + "&type=" + type + "&meal_description=Home%20made"
                + "&number_of_servings=" + servings + "&meal_price=" + price
                + "&meal_start_at=" + start.toString(format).replace(" ", "%20")
                + "&takeout_ends=" + start.plusHours(2).toString(format).replace(" ", "%20")
                + "&booking_ends=" + start.minusHours(1).toString(format).replace(" ", "%20");
        // One diet id and one picture go as multipart form parts, while the other fields travel in
        // the query.
        RequestBody parts = new MultipartBuilder().type(MultipartBuilder.FORM)
                .addFormDataPart("meal_diets[0]", "1")
                .addFormDataPart("meal_pictures[0]", "meal.png", RequestBody.create(MediaType.parse("image/*"), PHOTO))
                .build();
        // The new meal's id is read from the meal object in the answer.
        return send("POST", query, cook, parts).getAsJsonObject().getAsJsonObject("meal").get("id").getAsString();
    }

    // --- The device ---

    /** The user has granted the permissions the app asks for (location, storage). */
    static void grantPermissions(Context app) {
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Location services on or off; on, with a GPS fix at the given place. */
    static void deviceAt(Context app, boolean enabled, double latitude, double longitude) {
        android.location.LocationManager locationManager =
                (android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(enabled);
        shadowOf(locationManager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, enabled);
        // The last known GPS location is cleared first, so a disabled device reports none and an
        // enabled one reports only the fix simulated below.
        shadowOf(locationManager).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, null);
        if (enabled) {
            Location fix = new Location(android.location.LocationManager.GPS_PROVIDER);
            fix.setLatitude(latitude);
            fix.setLongitude(longitude);
            fix.setTime(System.currentTimeMillis());
            // The fix, stamped with the current time, is handed to the shadow manager as a new
            // location.
            shadowOf(locationManager).simulateLocation(fix);
        }
    }

    /**
     * The place the shadow geocoder returns for any name; tests set it when the service area must
     * resolve to an address.
     */
    static Address bali() {
        Address address = new Address(Locale.US);
        address.setLatitude(-8.4095);
        address.setLongitude(115.1889);
        return address;
    }

    // --- What the screen shows ---

    static View tab(MainActivity main, Class<? extends Fragment> tab) {
        // Returns the view of the first attached fragment of the tab class. Unlike
        // InfoTest.fragment, it does not idle the looper before searching.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no tab " + tab.getSimpleName());
    }

    static RecyclerView list(MainActivity main, Class<? extends Fragment> tab) {
        // Both meal tabs use the rv_meals id, so the tab class decides which list is read.
        return (RecyclerView) tab(main, tab).findViewById(R.id.rv_meals);
    }

    /** Pulls the tab's list down: the swipe gesture ends by calling the layout's refresh listener. */
    static void pullToRefresh(MainActivity main, Class<? extends Fragment> tab) throws Exception {
        // The layout's refresh listener is not public, so it is read by reflection and onRefresh
        // is called directly, running the tab's refresh without a gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(tab(main, tab).findViewById(R.id.swipe_refresh_layout))).onRefresh();
    }

    /** The row at the position, bound by the list's adapter as the screen shows it. */
    @SuppressWarnings("unchecked")
    static View row(RecyclerView list, int position) {
        // A fresh holder is created and bound for the position, whatever rows the RecyclerView has
        // laid out, so rows off screen can be read too. A click on it runs whatever listener the
        // bind attached.
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** The shown text of one view in each row of the list; empty when the list shows nothing. */
    static List<String> rows(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        // A missing adapter, or a list that is not VISIBLE, counts as empty; the outside-area case
        // asserts zero meals this way.
        if (list.getAdapter() != null && list.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                texts.add(((TextView) row(list, i).findViewById(textId)).getText().toString());
            }
        }
        return texts;
    }

    /** Logs the user in on a device in Kuta, inside the service area, and opens the meals screen once it lists the meals. */
    static MainActivity openMeals(final ScreenTest test, JsonObject user, String email, final int eatOutRows) throws Exception {
        test.logIn(user, email);
        grantPermissions(test.app);
        deviceAt(test.app, true, KUTA[0], KUTA[1]);
        // With the service area geocoded, the location check can run and passes for the fix set
        // above.
        DeviceGeocoder.place = bali();
        final MainActivity main = test.start(MainActivity.class);
        // Waits until the eat-out tab binds exactly eatOutRows meals; the take-out tab is not
        // waited for.
        test.waitUntil("the eat-out list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(list(main, MainEatOutV2.class), R.id.meal_name).size() == eatOutRows;
            }
        });
        return main;
    }

    /** Taps the meal's row and opens its details once the price has loaded. */
    static Meal openMeal(ScreenTest test, MainActivity main, Class<? extends Fragment> tab, int position) throws Exception {
        // The click runs on a freshly bound row, then follow picks up the Meal activity the tap
        // started.
        row(list(main, tab), position).performClick();
        final Meal meal = test.follow(main, Meal.class);
        // The price view turning VISIBLE marks the meal's details as loaded.
        test.waitUntil("the price", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return meal.findViewById(R.id.tv_meal_price).getVisibility() == View.VISIBLE;
            }
        });
        return meal;
    }

    /** The map the meal screen shows, once it is ready. */
    static GoogleMap map(ScreenTest test, Meal meal) throws Exception {
        // A one-slot array lets the anonymous callback hand the map back to this method.
        final GoogleMap[] map = new GoogleMap[1];
        ((GoogleMapLayout) meal.findViewById(R.id.google_map_layout)).getMapFragment(meal.getSupportFragmentManager())
                .getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map[0] = googleMap;
                    }
                });
        // Waits until the callback has run and the map reports a camera update.
        test.waitUntil("the map", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return map[0] != null && map[0].getCameraUpdate() != null;
            }
        });
        return map[0];
    }

    // --- Tests ---

    @Test
    public void mealsSplitByTypeAndSortByDayThenNearerCookWithSoldOutLast() throws Exception {
        // The test treats the first cook as nearer the device fix than the second; the postal
        // codes are all that tells the two apart.
        JsonObject near = registerCook(this, "wayan@appetit.test", "Wayan", "80361");
        JsonObject far = registerCook(this, "made@appetit.test", "Made", "80571");
        placeMeal(far, "Babi guling", "eat-out", TOMORROW, 4, 10);
        placeMeal(near, "Nasi goreng", "eat-out", TOMORROW.plusHours(1), 4, 7.5);
        placeMeal(near, "Sate lilit", "eat-out", TOMORROW.plusDays(1).withTime(12, 0, 0, 0), 4, 5);
        String soldOut = placeMeal(far, "Pisang goreng", "take-out", TOMORROW.minusHours(2), 1, 3);
        placeMeal(near, "Mie goreng", "take-out", TOMORROW.minusHours(1), 3, 5);
        JsonObject other = registerUser("putu@appetit.test", "secret", "Putu");
        // The ordering user needs a payment method before ordering; the one order takes the only
        // serving of the 17:00 take-out meal.
        api("POST", "v1/payment/payment-method", other, "payment_method_nonce", "fake-valid-nonce");
        api("POST", "v1/order", other, "meal_id", soldOut, "number_of_servings", "1");

        MainActivity main = openMeals(this, registerUser("ketut@appetit.test", "secret", "Ketut"), "ketut@appetit.test", 3);
        // Tomorrow's meals come first, and among them the near cook's 20:00 meal leads the far
        // cook's 19:00 one; the next day's meal comes after. So within a day, distance outranks
        // time.
        assertEquals(Arrays.asList("Nasi goreng", "Babi guling", "Sate lilit"), rows(list(main, MainEatOutV2.class), R.id.meal_name));
        // The sold-out 17:00 meal sorts after the 18:00 one, and its row shows 0/1 left after the
        // order.
        assertEquals(Arrays.asList("Mie goreng", "Pisang goreng"), rows(list(main, MainTakeOutV2.class), R.id.meal_name));
        assertEquals(Arrays.asList("3/3 left", "0/1 left"), rows(list(main, MainTakeOutV2.class), R.id.meal_left));

        // A meal placed meanwhile shows after a pull to refresh; on its day too the nearer cook comes first.
        placeMeal(far, "Lawar", "eat-out", TOMORROW.plusDays(1).withTime(11, 0, 0, 0), 4, 5);
        pullToRefresh(main, MainEatOutV2.class);
        waitForMeals(main, 4);
        // The far cook's 11:00 meal lands after the near cook's 12:00 one on the same day.
        assertEquals(Arrays.asList("Nasi goreng", "Babi guling", "Sate lilit", "Lawar"), rows(list(main, MainEatOutV2.class), R.id.meal_name));
    }

    @Test
    public void locationGateOnlyLetsStaffAndTheServiceAreaSeeMeals() throws Exception {
        placeMeal(registerCook(this, "wayan@appetit.test", "Wayan", "80361"), "Nasi goreng", "eat-out", TOMORROW, 4, 7.5);
        logIn(registerUser("ketut@appetit.test", "secret", "Ketut"), "ketut@appetit.test");
        grantPermissions(app);

        // No address found for the service area within 5 s: the meals show without the check.
        deviceAt(app, true, KUTA[0], KUTA[1]);
        // No place is geocoded (resetDevice left it null). idleFor moves the paused main looper's
        // clock 5 seconds ahead, so tasks delayed for that span run.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        waitForMeals(controller.get(), 1);
        // Each phase destroys its screen before the next one builds a new MainActivity.
        controller.pause().stop().destroy();

        // Staff see the meals with location services off.
        deviceAt(app, false, 0, 0);
        // Staff status is the isStaff preference holding 1. forgetFix makes the new screen start
        // with no remembered fix.
        Prefs.save(app, "isStaff", "1");
        forgetFix();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitForMeals(controller.get(), 1);
        // No location-services dialog was made, so the staff path skipped the location check.
        assertNull(controller.get().dialogLocationServices);
        controller.pause().stop().destroy();

        // Outside the service area: the sorry popup, and no meals are loaded.
        Prefs.save(app, "isStaff", "0");
        DeviceGeocoder.place = bali();
        // These coordinates lie far outside the geocoded area.
        deviceAt(app, true, 45.8150, 15.9819);
        forgetFix();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(app.getString(R.string.location_popup_description), popup());
        assertTrue(controller.get().distancePopup.isShowing());
        assertNull(controller.get().dialogLocationServices);
        // No meals were loaded, so the list reads as empty.
        assertEquals(0, rows(list(controller.get(), MainEatOutV2.class), R.id.meal_name).size());
        controller.pause().stop().destroy();

        // Location services off: the popup sends to the settings; on return with location on, inside the area, the meals show.
        deviceAt(app, false, 0, 0);
        forgetFix();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        assertEquals(app.getString(R.string.please_enable_your_location_services), popup());
        assertNull(main.distancePopup);
        // OK on the dialog starts the location settings for a result.
        main.dialogLocationServices.getOkButton().performClick();
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        deviceAt(app, true, KUTA[0], KUTA[1]);
        // Even a cancelled result brings the screen back to check location again. The device is
        // now enabled at the fix, and the geocoded place from the previous phase still applies.
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        waitForMeals(main, 1);
    }

    /** Turned (recreated), the pager takes back its two saved pages, and the meals fill those, not pages of their own. */
    @Test
    public void turnedMealsScreenFillsThePagesItShows() throws Exception {
        placeMeal(registerCook(this, "wayan@appetit.test", "Wayan", "80361"), "Nasi goreng", "eat-out", TOMORROW, 4, 7.5);
        logIn(registerUser("ketut@appetit.test", "secret", "Ketut"), "ketut@appetit.test");
        grantPermissions(app);
        deviceAt(app, true, KUTA[0], KUTA[1]);
        DeviceGeocoder.place = bali();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitForMeals(controller.get(), 1);

        // recreate saves the activity's state and builds a new one; the fragment manager restores
        // the pager's pages from that state.
        controller.recreate();
        waitForMeals(controller.get(), 1);
        // One restored page per tab type makes 2; a meal load that added pages of its own would
        // raise the count.
        int pages = 0;
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            pages += fragment instanceof MainEatOutV2 || fragment instanceof MainTakeOutV2 ? 1 : 0;
        }
        assertEquals(2, pages);
    }

    /**
     * The same poll openMeals uses, for a screen that is already open.
     */
    private void waitForMeals(final MainActivity main, final int rows) throws Exception {
        waitUntil("the meals", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(list(main, MainEatOutV2.class), R.id.meal_name).size() == rows;
            }
        });
    }

    @Test
    public void mealShowsItsDetailsAndAVagueMapUnlessItIsTheCooksOwn() throws Exception {
        JsonObject cook = registerCook(this, "made@appetit.test", "Made", "80571");
        placeMeal(cook, "Babi guling", "eat-out", TOMORROW, 4, 12.35);
        MainActivity main = openMeals(this, registerUser("ketut@appetit.test", "secret", "Ketut"), "ketut@appetit.test", 1);
        // The price is formatted with %.2f in the default locale, so the expectation uses the same
        // format rather than a literal.
        assertEquals(Arrays.asList(String.format("%.2f", 12.35)), rows(list(main, MainEatOutV2.class), R.id.meal_price));
        Meal meal = openMeal(this, main, MainEatOutV2.class, 0);
        assertEquals("Babi guling", text(meal, R.id.tv_meal_details_name));
        // The TOMORROW start shows as the localized word for tomorrow followed by 19:00.
        assertEquals(app.getString(R.string.tomorrow) + " 19:00", text(meal, R.id.tv_meal_title));
        assertEquals(String.format("%.2f", 12.35), text(meal, R.id.tv_meal_price));
        assertEquals("4/4 " + app.getString(R.string.left), text(meal, R.id.tv_meal_left));
        assertEquals("Made Tester", text(meal, R.id.tv_meal_owner_name));
        assertEquals("Clean kitchen, Made cooks well.", text(meal, R.id.tv_meal_review_content));
        assertEquals(1, ((ViewPager) meal.findViewById(R.id.vp_image_slider)).getAdapter().getCount());
        float[] distance = new float[1];
        // The expected distance runs from the device fix to the meal's point and is formatted by
        // the location manager's own formatter, so both sides match.
        Location.distanceBetween(KUTA[0], KUTA[1], -8.5069, 115.2625, distance);
        assertEquals(hr.valviro.locationmanager.LocationManager.formatDistance(distance[0]), text(meal, R.id.tv_meal_distance));
        assertTrue(meal.findViewById(R.id.btn_meal_request_to_book).isShown());

        click(meal, R.id.toggle_map_button);
        GoogleMap map = map(this, meal);
        // A guest's map shows one circle and no marker.
        assertEquals(1, map.getCircles().size());
        assertEquals(0, map.getMarkers().size());

        // The cook's own meal: a precise marker, and no booking.
        main = openMeals(this, cook, "made@appetit.test", 1);
        meal = openMeal(this, main, MainEatOutV2.class, 0);
        assertFalse(meal.findViewById(R.id.btn_meal_request_to_book).isShown());
        click(meal, R.id.toggle_map_button);
        map = map(this, meal);
        assertEquals(0, map.getCircles().size());
        // The cook's marker sits on the meal's latitude, within 0.0001.
        assertEquals(-8.5069, map.getMarkers().get(0).getPosition().latitude, 0.0001);
    }

    @Test
    public void heartShowsOnlyFollowedCooksMealsAndAgainAll() throws Exception {
        JsonObject followed = registerCook(this, "made@appetit.test", "Made", "80571");
        placeMeal(followed, "Babi guling", "eat-out", TOMORROW, 4, 10);
        placeMeal(registerCook(this, "wayan@appetit.test", "Wayan", "80361"), "Nasi goreng", "eat-out", TOMORROW, 4, 7.5);
        placeMeal(registerCook(this, "nyoman@appetit.test", "Nyoman", "80228"), "Mie goreng", "take-out", TOMORROW, 4, 5);
        JsonObject guest = registerUser("ketut@appetit.test", "secret", "Ketut");
        // The guest follows only the first cook, before the screen opens.
        api("POST", "v1/me/follow-cook", guest, "cook_id", id(followed));
        // Two eat-out meals are expected; the third cook's meal is take-out.
        final MainActivity main = openMeals(this, guest, "ketut@appetit.test", 2);
        // The heart shows only after loading, so it is awaited before the click.
        waitUntil("the heart", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.findViewById(R.id.btn_heart_holder).getVisibility() == View.VISIBLE;
            }
        });

        // The first click filters both tabs to the followed cook. The take-out tab, whose only
        // meal is another cook's, becomes empty.
        click(main, R.id.btn_heart_holder);
        assertEquals(Arrays.asList("Babi guling"), rows(list(main, MainEatOutV2.class), R.id.meal_name));
        assertEquals(0, rows(list(main, MainTakeOutV2.class), R.id.meal_name).size());
        // A second click brings back all meals, in the usual order.
        click(main, R.id.btn_heart_holder);
        assertEquals(Arrays.asList("Nasi goreng", "Babi guling"), rows(list(main, MainEatOutV2.class), R.id.meal_name));
        assertEquals(Arrays.asList("Mie goreng"), rows(list(main, MainTakeOutV2.class), R.id.meal_name));
    }

    @Test
    public void readAllReviewsListsTheCooksReviews() throws Exception {
        placeMeal(registerCook(this, "made@appetit.test", "Made", "80571"), "Babi guling", "eat-out", TOMORROW, 4, 10);
        Meal meal = openMeal(this, openMeals(this, registerUser("ketut@appetit.test", "secret", "Ketut"), "ketut@appetit.test", 1),
                MainEatOutV2.class, 0);
        // The button's count, 1, is the single review the approval feedback created.
        assertEquals(app.getString(R.string.read_all_reviews) + " (1)", text(meal, R.id.btn_meal_read_all_reviews));
        click(meal, R.id.btn_meal_read_all_reviews);
        CookReviews reviews = follow(meal, CookReviews.class);
        RecyclerView list = (RecyclerView) reviews.findViewById(R.id.rv_reviews);
        // The list counts two items, and the review sits at position 1.
        assertEquals(2, list.getAdapter().getItemCount());
        View review = row(list, 1);
        assertEquals("Clean kitchen, Made cooks well.", ((TextView) review.findViewById(R.id.item_tv_review_content)).getText().toString());
        // The reviewer is the staff account that approved the cook.
        assertEquals("Staff Tester", ((TextView) review.findViewById(R.id.item_tv_review_reviewer_name)).getText().toString());
    }

    @Test
    public void mutualFriendsAndInterestsOfFacebookUsersAreListed() throws Exception {
        // All three users sign in with Facebook tokens; each one's Facebook uid is read back
        // through v1/me.
        JsonObject guest = facebookUser("token-ketut");
        JsonObject cook = facebookUser("token-made");
        JsonObject friend = facebookUser("token-putu");
        placeMeal(becomeCook(this, cook, "Made", "80571"), "Babi guling", "eat-out", TOMORROW, 4, 10);
        String guestUid = fbUid(guest);
        String cookUid = fbUid(cook);
        String friendUid = fbUid(friend);
        // The backend's friend and like maps are filled while holding the backend's monitor.
        synchronized (backend) {
            // The friends overlap in one uid, the third user, so the mutual friend count is 1. The
            // guest also appears in the cook's friends but is not counted. The likes overlap only
            // in Yoga, so the interest count is 1.
            backend.facebookFriends.put(guestUid, Arrays.asList(friendUid));
            backend.facebookFriends.put(cookUid, Arrays.asList(friendUid, guestUid));
            backend.facebookLikes.put(guestUid, Arrays.asList("Surfing", "Yoga"));
            backend.facebookLikes.put(cookUid, Arrays.asList("Yoga", "Cooking"));
        }

        // An empty email is passed to logIn for this Facebook session.
        MainActivity main = openMeals(this, guest, "", 1);
        // userFb is saved after the main screen opens and before the meal screen opens.
        Prefs.save(app, "userFb", "true");
        Meal meal = openMeal(this, main, MainEatOutV2.class, 0);
        assertEquals("1", text(meal, R.id.tv_meal_mutual_friends_count));
        assertEquals("1", text(meal, R.id.tv_meal_mutual_interests_count));
        click(meal, R.id.btn_meal_mutual_friends);
        FollowFriendsV2 friends = follow(meal, FollowFriendsV2.class);
        assertEquals("1 " + app.getString(R.string.mutual_friends), text(friends, R.id.follow_friends_title));
        assertEquals(1, ((RecyclerView) friends.findViewById(R.id.rv_follow_friends)).getAdapter().getItemCount());
        // The meal screen starts the second list too, so follow reads the next activity it
        // started.
        click(meal, R.id.btn_meal_mutual_interests);
        FollowFriendsV2 interests = follow(meal, FollowFriendsV2.class);
        assertEquals("1 " + app.getString(R.string.mutual_interests), text(interests, R.id.follow_friends_title));
        assertEquals(Arrays.asList("Yoga"), rows((RecyclerView) interests.findViewById(R.id.rv_follow_friends), R.id.item_tv_facebook_friend_name));
    }

    /** A user signed in with Facebook, as the app's Facebook login registers one. */
    private JsonObject facebookUser(String facebookToken) throws Exception {
        // The connect answer carries the user's id under id, and it is copied to userID for send's
        // headers.
        JsonObject session = api("POST", "v1/user/facebook-connect", null, "facebook_access_token", facebookToken);
        session.add("userID", session.get("id"));
        return session;
    }

    private String fbUid(JsonObject session) throws Exception {
        return api("GET", "v1/me", session).get("fb_uid").getAsString();
    }
}
