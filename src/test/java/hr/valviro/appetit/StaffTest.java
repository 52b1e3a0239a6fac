/*
 * Robolectric tests that walk the staff cook-request flow through the app's screens and then check
 * both what the screens show and what the in-test backend has stored in its cookRequests, users
 * and reviews maps. Each test first seeds state over HTTP with the static helpers
 * (sendCookRequest, takeOver, multipart and send). Only then does it log in and open screens,
 * because the list screen loads its counts once when it opens. The static helpers clickDialog,
 * tabTitles, rows and drawerRow drive dialogs and the navigation drawer by running the main looper
 * by hand. send and multipart call the backend synchronously and parse its JSON answer.
 */
package hr.valviro.appetit;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

import hr.valviro.appetit.activities.BecomeAHost;
import hr.valviro.appetit.activities.Cook;
import hr.valviro.appetit.activities.CookRequest;
import hr.valviro.appetit.activities.CookRequestDetails;
import hr.valviro.appetit.activities.InVerificationProcess;
import hr.valviro.appetit.activities.MainActivity;
import hr.valviro.appetit.activities.RateAndReview;
import hr.valviro.appetit.fragments.CookRequestInReviewTab;
import hr.valviro.appetit.fragments.CookRequestRequestsTab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The staff-only drawer row, cook requests, take-over, verification and decline, and what the applicant sees. */
public class StaffTest extends ScreenTest {

    /** A 1x1 PNG, the picture the tests upload. */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");

    @Test
    public void cookRequestRowShowsForStaffOnly() throws Exception {
        // An ordinary account gets six drawer rows. The account registered under the staff address
        // gets one more, at index 6, which is the row checked below.
        logIn(registerUser("ana@appetit.test", "secret", "Ana"), "ana@appetit.test");
        assertEquals(6, rows(start(MainActivity.class)));

        logIn(registerUser("staff@appetit.test", "secret", "Sara"), "staff@appetit.test");
        MainActivity main = start(MainActivity.class);
        assertEquals(7, rows(main));
        // each row's icon is its title's
        assertEquals(R.drawable.menu_help_selector, drawerIcon(main, 5));
        assertEquals(R.drawable.menu_cook_request_selector, drawerIcon(main, 6));
        // drawerRow clicks the row and returns the Intent it started, so this checks where the
        // staff-only row leads.
        assertEquals(CookRequest.class.getName(), drawerRow(main, 6).getComponent().getClassName());
    }

    @Test
    public void cookRequestListsPendingAndInReviewWithDistances() throws Exception {
        JsonObject ivo = registerUser("ivo@appetit.test", "secret", "Ivo");
        sendCookRequest(this, ivo);
        JsonObject eva = registerUser("eva@appetit.test", "secret", "Eva");
        sendCookRequest(this, eva);
        JsonObject staff = registerUser("staff@appetit.test", "secret", "Sara");
        // Only the second request is taken over, so each tab ends up with one entry and the titles
        // read (1) and (1).
        takeOver(staff, eva);
        logIn(staff, "staff@appetit.test");
        // The fix is simulated before the list opens, so the rows can measure a distance instead
        // of showing N/A.
        locate(45.81, 15.98);

        CookRequest requests = openCookRequests();
        // tabTitles gathers every TextView under the tab strip in tree order, so printing the list
        // shows both labels with their counts.
        assertEquals("[Requests (1), In review (1)]", tabTitles(requests).toString());
        View pending = firstRow(requests, CookRequestRequestsTab.class, R.id.rv_cook_requests);
        assertEquals("Ivo Tester", ((TextView) pending.findViewById(R.id.item_tv_cook_request_name)).getText().toString());
        assertEquals("Ilica 1", ((TextView) pending.findViewById(R.id.item_tv_cook_request_address)).getText().toString());
        // measured from the device's fix once it is known; N/A before
        assertNotEquals("N/A", ((TextView) pending.findViewById(R.id.item_tv_cook_request_distance)).getText().toString());
        View inReview = firstRow(requests, CookRequestInReviewTab.class, R.id.rv_cook_requests);
        assertEquals("Eva Tester", ((TextView) inReview.findViewById(R.id.item_tv_cook_request_name)).getText().toString());
    }

    @Test
    public void cookRequestTabsShowTheirEmptyStateWithoutRequests() throws Exception {
        logIn(registerUser("staff@appetit.test", "secret", "Sara"), "staff@appetit.test");
        CookRequest requests = openCookRequests();
        assertEquals("[Requests (0), In review (0)]", tabTitles(requests).toString());
        // Both tab fragments are checked the same way: each must show its no-content holder and
        // hide its list.
        for (Class<? extends android.support.v4.app.Fragment> tab : Arrays.asList(CookRequestRequestsTab.class, CookRequestInReviewTab.class)) {
            final View page = InfoTest.fragment(requests, tab).getView();
            // The empty state appears only after the load finishes, so the test polls for it
            // rather than asserting at once.
            waitUntil("the empty state", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return page.findViewById(R.id.no_content_holder).isShown();
                }
            });
            assertEquals(View.GONE, page.findViewById(R.id.rv_cook_requests).getVisibility());
        }
    }

    @Test
    public void reviewTheCookMovesTheRequestInReview() throws Exception {
        JsonObject ivo = registerUser("ivo@appetit.test", "secret", "Ivo");
        sendCookRequest(this, ivo);
        JsonObject staff = registerUser("staff@appetit.test", "secret", "Sara");
        logIn(staff, "staff@appetit.test");

        CookRequest requests = openCookRequests();
        // Clicking the first pending row starts the details screen, and follow picks up that
        // started activity.
        firstRow(requests, CookRequestRequestsTab.class, R.id.rv_cook_requests).performClick();
        CookRequestDetails details = follow(requests, CookRequestDetails.class);
        assertEquals("Ivo Tester", text(details, R.id.tv_cook_request_details_user_name));
        assertEquals("Sunday lunch", text(details, R.id.tv_cook_request_details_meal_name));
        // the city is the one of the postal area that places the address
        assertEquals("Ilica 1, 80361 Kuta", text(details, R.id.tv_cook_request_details_address));
        // Review asks for confirmation first. The positive button sends the take-over, an info
        // popup reports the result, and its OK returns to the list screen.
        click(details, R.id.btn_cook_request_details_review_the_cook);
        clickDialog(R.id.btn_dialog_positive);
        assertEquals("You are now reviewing this request.", popup());
        clickDialog(R.id.btn_dialog_ok);
        assertEquals(CookRequest.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        // The stored request must now be in_progress, with staff_id set to the reviewer's userID.
        JsonObject request = request(ivo);
        assertEquals("in_progress", request.get("status").getAsString());
        assertEquals(staff.get("userID").getAsString(), request.get("staff_id").getAsString());
    }

    @Test
    public void verifyRatesAndMakesTheApplicantACook() throws Exception {
        JsonObject ivo = registerUser("ivo@appetit.test", "secret", "Ivo");
        CookRequestDetails details = openInReview(ivo);
        click(details, R.id.btn_cook_request_details_verify);
        clickDialog(R.id.btn_dialog_positive);
        // Verify confirms and then opens the rating screen for the applicant instead of finishing
        // at once.
        RateAndReview rating = follow(details, RateAndReview.class);
        assertEquals("Ivo Tester", text(rating, R.id.tv_rating_name));
        assertEquals(View.GONE, rating.findViewById(R.id.btn_rating_report_a_problem).getVisibility());
        // Pressing done before any star is chosen is refused with the rating_mandatory popup,
        // which is closed before the real rating.
        click(rating, R.id.btn_rating_done);
        assertEquals(app.getString(R.string.rating_mandatory), popup());
        ShadowDialog.getLatestDialog().dismiss();

        ((LinearLayout) rating.findViewById(R.id.rating_stars_holder)).getChildAt(3).performClick();
        type(rating, R.id.et_rating_description, "Clean kitchen, tasty food.");
        click(rating, R.id.btn_rating_done);
        assertEquals("Ivo Tester is now a cook.", popup());
        clickDialog(R.id.btn_dialog_ok);
        assertEquals(MainActivity.class.getName(), shadowOf(rating).getNextStartedActivity().getComponent().getClassName());

        assertEquals("approved", request(ivo).get("status").getAsString());
        assertEquals(1, backend.users.get(ivo.get("userID").getAsString()).get("is_cook").getAsInt());
        // Only one review exists in this test, so the first value in the map is the one the rating
        // screen created.
        JsonObject review = backend.reviews.values().iterator().next();
        assertEquals(4, review.get("rate").getAsInt());
        assertEquals("staff", review.get("rate_type").getAsString());
        assertEquals("Clean kitchen, tasty food.", review.get("feedback_message").getAsString());
    }

    @Test
    public void declineRejectsTheRequest() throws Exception {
        JsonObject ivo = registerUser("ivo@appetit.test", "secret", "Ivo");
        CookRequestDetails details = openInReview(ivo);
        click(details, R.id.btn_cook_request_details_decline);
        clickDialog(R.id.btn_dialog_positive);
        assertEquals("The request of Ivo Tester has been declined.", popup());
        clickDialog(R.id.btn_dialog_ok);
        assertEquals(CookRequest.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        assertEquals("rejected", request(ivo).get("status").getAsString());
        // A declined applicant keeps is_cook at 0.
        assertEquals(0, backend.users.get(ivo.get("userID").getAsString()).get("is_cook").getAsInt());
    }

    @Test
    public void applicantSeesRequestStatesInTheCookRow() throws Exception {
        JsonObject ivo = registerUser("ivo@appetit.test", "secret", "Ivo");
        JsonObject staff = registerUser("staff@appetit.test", "secret", "Sara");
        String ivoId = ivo.get("userID").getAsString();
        logIn(ivo, "ivo@appetit.test");
        MainActivity main = start(MainActivity.class);
        // Row 1 of the applicant's drawer starts a different screen for each request state.
        // drawerRow clicks the row afresh each time, so every state is read anew.
        assertEquals(BecomeAHost.class.getName(), drawerRow(main, 1).getComponent().getClassName());

        sendCookRequest(this, ivo);
        assertEquals(InVerificationProcess.class.getName(), drawerRow(main, 1).getComponent().getClassName());

        // The state changes below go straight to the API as the staff account, skipping the staff
        // screens. A rejection with rate -1 turns the row back to BecomeAHost.
        api("POST", "v1/cook-request/" + ivoId, staff, "status", "rejected", "rate", "-1");
        assertEquals(BecomeAHost.class.getName(), drawerRow(main, 1).getComponent().getClassName());

        // The applicant can send a new request after the rejection. It shows as in verification
        // once taken over, and as Cook once approved.
        sendCookRequest(this, ivo);
        takeOver(staff, ivo);
        assertEquals(InVerificationProcess.class.getName(), drawerRow(main, 1).getComponent().getClassName());
        api("POST", "v1/cook-request/" + ivoId, staff, "status", "approved", "rate", "5");
        assertEquals(Cook.class.getName(), drawerRow(main, 1).getComponent().getClassName());
    }

    // --- helpers ---

    /** Drawer › cook request, then waits until both tabs have their counts. */
    private CookRequest openCookRequests() throws Exception {
        // A fresh MainActivity's drawer row 6 produces the Intent that starts the list. The wait
        // ends when the first tab title holds "(", meaning its count has been filled in.
        final CookRequest requests = start(CookRequest.class, drawerRow(start(MainActivity.class), 6));
        waitUntil("the request counts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tabTitles(requests).get(0).contains("(");
            }
        });
        return requests;
    }

    /** The applicant sends a cook request, staff takes it over and, logged in, opens it from the in-review tab. */
    private CookRequestDetails openInReview(JsonObject applicant) throws Exception {
        // The order matters: the request is sent and taken over before the staff account logs in
        // and opens the list, so it is already in the in-review tab when the counts load.
        sendCookRequest(this, applicant);
        JsonObject staff = registerUser("staff@appetit.test", "secret", "Sara");
        takeOver(staff, applicant);
        logIn(staff, "staff@appetit.test");
        CookRequest requests = openCookRequests();
        firstRow(requests, CookRequestInReviewTab.class, R.id.rv_cook_requests).performClick();
        return follow(requests, CookRequestDetails.class);
    }

    private View firstRow(CookRequest requests, Class<? extends android.support.v4.app.Fragment> tab, int listId) throws Exception {
        // InfoTest.fragment finds the tab's fragment, and the list is looked up inside that
        // fragment's view.
        final RecyclerView list = (RecyclerView) InfoTest.fragment(requests, tab).getView().findViewById(listId);
        waitUntil("a row", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The list needs both an adapter and at least one laid-out child before child 0,
                // the first visible row, can be returned.
                return list.getAdapter() != null && list.getChildCount() > 0;
            }
        });
        return list.getChildAt(0);
    }

    private static int drawerIcon(Activity screen, int position) {
        ImageView icon = (ImageView) ((RecyclerView) screen.findViewById(R.id.drawer_list)).findViewHolderForAdapterPosition(position)
                .itemView.findViewById(R.id.image);
        // getCreatedFromResId gives the resource id the drawable was loaded from, so it can be
        // compared with an R.drawable constant.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private JsonObject request(JsonObject applicant) {
        // Scans the stored requests for one whose user_id matches the applicant's userID. It
        // returns the first match and fails the test when there is none.
        for (JsonObject request : backend.cookRequests.values()) {
            if (request.get("user_id").getAsString().equals(applicant.get("userID").getAsString())) {
                return request;
            }
        }
        throw new AssertionError("no request");
    }

    private void locate(double latitude, double longitude) {
        // Both location permissions are granted first, so the app may read the position. The fix
        // is then fed through the shadow LocationManager as a GPS reading.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    static void clickDialog(int buttonId) {
        // The button acts on the most recently shown dialog. Idling the main looper then runs
        // whatever the click posted, such as the next popup or started screen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> tabTitles(Activity screen) {
        List<String> titles = new ArrayList<>();
        collectTexts((ViewGroup) screen.findViewById(R.id.tabs), titles);
        return titles;
    }

    /**
     * Walks the tree depth-first and keeps child order. Nested groups are searched, and views that
     * are neither TextView nor ViewGroup are skipped.
     */
    private static void collectTexts(ViewGroup group, List<String> texts) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                texts.add(((TextView) child).getText().toString());
            } else if (child instanceof ViewGroup) {
                collectTexts((ViewGroup) child, texts);
            }
        }
    }

    static int rows(Activity screen) {
        // The looper is idled first, so the drawer adapter has been filled before its items are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        return ((RecyclerView) screen.findViewById(R.id.drawer_list)).getAdapter().getItemCount();
    }

    /** Clicks the drawer row at this position and returns the screen it starts (some rows ask the server first). */
    static Intent drawerRow(Activity screen, int position) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Each call pops one queued started Intent. Draining them means the Intent returned below
        // comes from this click.
        while (shadowOf(screen).getNextStartedActivity() != null) {
            // screens started before, such as the permission requests
        }
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.drawer_list);
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Polls for up to 10 seconds. Each round advances the main looper by 50 ms, then sleeps 20
        // ms of real time so the backend's answer can arrive, which gives at most about 10000 / 20
        // = 500 rounds.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the drawer row started nothing");
    }

    /** The applicant's cook request, sent as CreateNewMealVerification sends it (multipart, with photos). */
    static void sendCookRequest(ScreenTest test, JsonObject applicant) throws Exception {
        // Fields are name/value pairs, here ten text parts, plus two file parts that each carry
        // the PNG. The backend must answer with the key cook_request_sent.
        JsonObject answer = multipart("v1/cook-request", applicant,
                new String[]{"address", "Ilica 1", "postal_code", "80361", "address_note", "Second floor",
                        "phone", "912345678", "cook_description", "I cook Dalmatian dishes.", "title", "Sunday lunch",
                        "type", "eat-out", "meal_diets[0]", "1", "meal_description", "Fish stew with polenta.",
                        "verification_time", "Monday at 10"},
                "gallery_pictures[0]", "meal_pictures[0]");
        assertEquals("cook_request_sent", answer.get("key").getAsString());
    }

    /** Calls the backend as Retrofit's multipart calls do: text parts, then one PNG per file part. */
    static JsonObject multipart(String path, JsonObject session, String[] fields, String... files) throws Exception {
        // The boundary is fixed, so it must not appear in any field value. fields must hold an
        // even count, or fields[i + 1] runs past the end.
        String boundary = "part-boundary";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < fields.length; i += 2) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i]
                    + "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + fields[i + 1] + "\r\n").getBytes("UTF-8"));
        }
        for (String file : files) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file
                    + "\"; filename=\"photo.png\"\r\nContent-Type: image/*\r\n\r\n").getBytes("UTF-8"));
            body.write(PNG);
            body.write("\r\n".getBytes("UTF-8"));
        }
        // The closing delimiter, the boundary followed by two dashes, ends the multipart body.
        body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        return send("POST", path, session, "multipart/form-data; boundary=" + boundary, body.toByteArray());
    }

    /** PATCH /takeover/{user_id} as the staff's CookRequestDetails sends it (HttpURLConnection knows no PATCH). */
    static void takeOver(JsonObject staff, JsonObject applicant) throws Exception {
        // OkHttp refuses a PATCH without a body, so a one-field form body is sent.
        JsonObject answer = send("PATCH", "v1/takeover/" + applicant.get("userID").getAsString(), staff,
                "application/x-www-form-urlencoded", "empty=".getBytes("UTF-8"));
        assertEquals("cook_request_taken", answer.get("key").getAsString());
    }

    static JsonObject send(String method, String path, JsonObject session, String type, byte[] body) throws Exception {
        // The session object must carry accessToken and userID. They are sent as the Access-Token
        // and User-ID headers.
        Request request = new Request.Builder().url("http://127.0.0.1:8089/api/" + path)
                .header("Access-Token", session.get("accessToken").getAsString())
                .header("User-ID", session.get("userID").getAsString())
                .method(method, RequestBody.create(MediaType.parse(type), body)).build();
        // The call runs synchronously on the test thread. An answer that is not a JSON object
        // makes getAsJsonObject throw.
        return new JsonParser().parse(new OkHttpClient().newCall(request).execute().body().string()).getAsJsonObject();
    }
}
