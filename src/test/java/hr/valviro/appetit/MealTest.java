package hr.valviro.appetit;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import hr.valviro.appetit.activities.MainActivity;
import hr.valviro.appetit.fragments.MainEatOutV2;
import hr.valviro.appetit.fragments.MainTakeOutV2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Meal jobs B1-B5: browsing the eat-out and take-out lists, a meal's details, followed cooks, reviews, mutual friends. */
@Config(shadows = MealTest.DeviceGeocoder.class)
public class MealTest extends ScreenTest {

    static final String STAFF = "staff@appetit.test";
    /** A 1x1 PNG, the meal photo the cook uploads. */
    static final byte[] PHOTO = android.util.Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC", 0);

    /** The device's geocoder: what it finds for a place name (null: nothing). */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        static Address place;

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            return place == null ? new ArrayList<Address>() : Collections.singletonList(place);
        }
    }

    @Before
    public void resetDevice() throws Exception {
        DeviceGeocoder.place = null;
        // The app's location manager is one per process; each test starts from a device without a fix.
        Field instance = hr.valviro.locationmanager.LocationManager.class.getDeclaredField("defaultInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    // --- Set-up through the backend's API, as the app calls it ---

    /** Sends a call as the app's Retrofit client does (also PATCH and multipart); returns the answer. */
    static JsonElement send(String method, String path, JsonObject session, RequestBody body) throws Exception {
        Request.Builder request = new Request.Builder().url("http://127.0.0.1:8089/api/" + path).method(method, body);
        if (session != null) {
            request.header("Access-Token", session.get("accessToken").getAsString())
                    .header("User-ID", session.get("userID").getAsString());
        }
        return new JsonParser().parse(new OkHttpClient().newCall(request.build()).execute().body().string());
    }

    static RequestBody form(String... fields) {
        if (fields.length == 0) {
            return RequestBody.create(null, new byte[0]);
        }
        FormEncodingBuilder form = new FormEncodingBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            form.add(fields[i], fields[i + 1]);
        }
        return form.build();
    }

    static String id(JsonObject session) {
        return session.get("userID").getAsString();
    }

    /**
     * Registers a user who becomes a cook the app's way: a cook request with the address, then a
     * staff member takes it over and approves it with a rating.
     */
    static JsonObject registerCook(ScreenTest test, String email, String firstName, String postalCode) throws Exception {
        JsonObject cook = test.registerUser(email, "secret", firstName);
        test.api("POST", "v1/cook-request", cook, "address", "Jalan " + firstName + " 7", "postal_code", postalCode,
                "address_note", "The blue gate", "phone", "81234567", "cook_description", firstName + " cooks at home.",
                "title", "Nasi campur", "type", "eat-out", "meal_description", "Rice with sides", "verification_time", "Monday 10:00");
        JsonObject staff = test.api("POST", "v1/user/login", null, "email", STAFF, "password", "secret");
        if (!staff.has("accessToken")) {
            staff = test.registerUser(STAFF, "secret", "Staff");
        } else {
            staff.add("userID", staff.get("id"));
        }
        send("PATCH", "v1/takeover/" + id(cook), staff, form());
        send("POST", "v1/cook-request/" + id(cook), staff, form("status", "approved", "rate", "4",
                "feedback_message", "Clean kitchen, " + firstName + " cooks well."));
        return cook;
    }

    /** Places a meal as CreateNewMeal posts it (query fields, diet and photo parts); returns its id. */
    static String placeMeal(JsonObject cook, String title, String type, DateTime start, int servings, double price) throws Exception {
        String format = "yyyy-MM-dd HH:mm:00";
        String query = "v1/meal?title=" + title.replace(" ", "%20") + "&type=" + type + "&meal_description=Home%20made"
                + "&number_of_servings=" + servings + "&meal_price=" + price
                + "&meal_start_at=" + start.toString(format).replace(" ", "%20")
                + "&takeout_ends=" + start.plusHours(2).toString(format).replace(" ", "%20")
                + "&booking_ends=" + start.minusHours(1).toString(format).replace(" ", "%20");
        RequestBody parts = new MultipartBuilder().type(MultipartBuilder.FORM)
                .addFormDataPart("meal_diets[0]", "1")
                .addFormDataPart("meal_pictures[0]", "meal.png", RequestBody.create(MediaType.parse("image/*"), PHOTO))
                .build();
        return send("POST", query, cook, parts).getAsJsonObject().getAsJsonObject("meal").get("id").getAsString();
    }

    // --- The device ---

    static void grantLocation(Context app) {
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Location services on or off; on, with a GPS fix at the given place. */
    static void deviceAt(Context app, boolean enabled, double latitude, double longitude) {
        android.location.LocationManager locationManager =
                (android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(enabled);
        if (enabled) {
            shadowOf(locationManager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
            Location fix = new Location(android.location.LocationManager.GPS_PROVIDER);
            fix.setLatitude(latitude);
            fix.setLongitude(longitude);
            fix.setTime(System.currentTimeMillis());
            shadowOf(locationManager).simulateLocation(fix);
        }
    }

    static Address bali() {
        Address address = new Address(Locale.US);
        address.setLatitude(-8.4095);
        address.setLongitude(115.1889);
        return address;
    }

    // --- What the screen shows ---

    static RecyclerView list(MainActivity main, Class<? extends Fragment> tab) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment)) {
                return (RecyclerView) fragment.getView().findViewById(R.id.rv_meals);
            }
        }
        throw new AssertionError("no tab " + tab.getSimpleName());
    }

    /** The row at the position, bound by the list's adapter as the screen shows it. */
    @SuppressWarnings("unchecked")
    static View row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** The shown text of one view in each row of the list; empty when the list shows nothing. */
    static List<String> rows(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        if (list.getAdapter() != null && list.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                texts.add(((TextView) row(list, i).findViewById(textId)).getText().toString());
            }
        }
        return texts;
    }

    // --- Tests ---

    @Test
    public void mealsSplitByTypeAndSortByDayThenNearerCookWithSoldOutLast() throws Exception {
        JsonObject near = registerCook(this, "wayan@appetit.test", "Wayan", "80361");
        JsonObject far = registerCook(this, "made@appetit.test", "Made", "80571");
        DateTime tomorrow = DateTime.now().plusDays(1).withTime(19, 0, 0, 0);
        placeMeal(far, "Babi guling", "eat-out", tomorrow, 4, 10);
        placeMeal(near, "Nasi goreng", "eat-out", tomorrow.plusHours(1), 4, 7.5);
        placeMeal(near, "Sate lilit", "eat-out", tomorrow.plusDays(1).withTime(12, 0, 0, 0), 4, 5);
        String soldOut = placeMeal(far, "Pisang goreng", "take-out", tomorrow.minusHours(2), 1, 3);
        placeMeal(near, "Mie goreng", "take-out", tomorrow.minusHours(1), 3, 5);
        JsonObject other = registerUser("putu@appetit.test", "secret", "Putu");
        api("POST", "v1/payment/payment-method", other, "payment_method_nonce", "fake-valid-nonce");
        api("POST", "v1/order", other, "meal_id", soldOut, "number_of_servings", "1");

        JsonObject guest = registerUser("ketut@appetit.test", "secret", "Ketut");
        logIn(guest, "ketut@appetit.test");
        grantLocation(app);
        deviceAt(app, true, -8.7200, 115.1700);
        DeviceGeocoder.place = bali();
        final MainActivity main = start(MainActivity.class);
        waitUntil("the eat-out list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(list(main, MainEatOutV2.class), R.id.meal_name).size() == 3;
            }
        });
        assertEquals(Arrays.asList("Nasi goreng", "Babi guling", "Sate lilit"), rows(list(main, MainEatOutV2.class), R.id.meal_name));
        assertEquals(Arrays.asList("Mie goreng", "Pisang goreng"), rows(list(main, MainTakeOutV2.class), R.id.meal_name));
        assertEquals(Arrays.asList("3/3 left", "0/1 left"), rows(list(main, MainTakeOutV2.class), R.id.meal_left));
    }
}
