/*
 * Robolectric tests that drive the rating, problem-report, guest-thumbs, cook-review and follow
 * screens against the in-process backend, then check both what the screens show and what the
 * backend stored. Set-up goes through the same API calls the app makes: verifiedCook, placeMeal
 * and bookedMeal fill the shared fields staff, cook, guest, mealId and orderId, which later
 * helpers and assertions read. The rating tests log in before endMeal, then tapNotification waits
 * for the notification that follows and opens its screen. Because answers arrive asynchronously,
 * each check polls through waitUntil with a Callable such as ShownText or follows.
 */
package hr.valviro.appetit;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;

import hr.valviro.appetit.activities.CookReviews;
import hr.valviro.appetit.activities.FollowFriends;
import hr.valviro.appetit.activities.GuestRating;
import hr.valviro.appetit.activities.MainActivity;
import hr.valviro.appetit.activities.Meal;
import hr.valviro.appetit.activities.Profile;
import hr.valviro.appetit.activities.RateAndReview;
import hr.valviro.appetit.activities.ReportAProblem;
import hr.valviro.appetit.activities.SplashConnect;
import hr.valviro.appetit.fragments.MainEatOutV2;
import hr.valviro.appetit.fragments.ProfileCookTab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rating the cook, reporting a problem, rating the guests, the cook's reviews and rating, following cooks. */
public class RatingTest extends ScreenTest {

    /**
     * The staff user who approves cooks and whose 5-star approval counts toward the cook's
     * average.
     */
    private JsonObject staff;
    /**
     * Read by approveCook, fbUid and the review calls, so the Facebook test reassigns it to each
     * user that approveCook should approve.
     */
    private JsonObject cook;
    /**
     * The guest who booked; follows, rateAsGuest and thumbs(guest) all read this session.
     */
    private JsonObject guest;
    /**
     * Set by each placeMeal, so after two calls it holds the newer meal.
     */
    private String mealId;
    /**
     * Only bookedMeal sets it; orders made by anotherGuest are not kept.
     */
    private String orderId;

    @Test
    public void rateCookFromPush() throws Exception {
        // Leaves a take-out meal in progress with one booking by Eva.
        bookedMeal();
        logIn(guest, "eva@appetit.test");
        endMeal();
        RateAndReview rating = start(RateAndReview.class, tapNotification());
        waitUntil("the booking", new ShownText(rating, R.id.tv_rating_name, "Ivo Tester"));
        // Done with no star chosen is refused with the mandatory-rating popup.
        click(rating, R.id.btn_rating_done);
        assertEquals(app.getString(R.string.rating_mandatory), popup());
        ShadowDialog.getLatestDialog().dismiss();

        // Three stars selects the third child of the star holder (see star).
        star(rating, 3);
        type(rating, R.id.et_rating_description, "Tasty, but a bit late.");
        // the backend out of reach: the network popup, no crash while the error's text is read
        backend.stop();
        click(rating, R.id.btn_rating_done);
        assertEquals(app.getString(R.string.internet_not_available), popup());
        ShadowDialog.getLatestDialog().dismiss();
        // The backend is back up before the same click is retried, so the second attempt reaches
        // it.
        backend.start();
        click(rating, R.id.btn_rating_done);
        assertEquals("Thank you for rating your cook.", popup());
        StaffTest.clickDialog(R.id.btn_dialog_ok);
        // The dialog's OK leads to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(rating).getNextStartedActivity().getComponent().getClassName());

        JsonObject review = guestReview();
        assertEquals(3, review.get("rate").getAsInt());
        assertEquals(orderId, review.get("order_id").getAsString());
        assertEquals("Tasty, but a bit late.", review.get("feedback_message").getAsString());
        // The order is flagged as having had its cook rated.
        assertEquals(1, backend.orders.get(orderId).get("is_cook_rated").getAsInt());
        // The average comes from staff's 5 at approval and the guest's 3: (5 + 3) / 2 = 4.0.
        assertEquals("4.0", api("GET", "v1/cooks/" + cook.get("userID").getAsString() + "/reviews", guest)
                .get("cookAverageRate").getAsString());
    }

    @Test
    public void reportAProblemHidesTheReportButton() throws Exception {
        bookedMeal();
        logIn(guest, "eva@appetit.test");
        endMeal();
        // Built through a controller rather than start so the test can pause, stop, restart and
        // recreate this screen later.
        ActivityController<RateAndReview> controller = Robolectric.buildActivity(RateAndReview.class, tapNotification()).setup();
        RateAndReview rating = controller.get();
        waitUntil("the booking", new ShownText(rating, R.id.tv_rating_name, "Ivo Tester"));
        click(rating, R.id.btn_rating_report_a_problem);
        ReportAProblem report = follow(rating, ReportAProblem.class);
        assertEquals("Fish stew", text(report, R.id.tv_report_a_problem_meal_name));
        assertEquals("Ivo Tester", text(report, R.id.tv_report_a_problem_name));
        // The order id is checked as the last space-separated word, after whatever label the
        // screen puts before it.
        assertTrue(text(report, R.id.tv_report_a_problem_order_id).endsWith(" " + orderId));
        click(report, R.id.btn_report_a_problem_submit);
        assertEquals(app.getString(R.string.explanation_required), popup());
        ShadowDialog.getLatestDialog().dismiss();

        type(report, R.id.et_report_a_problem_description, "The portion was cold.");
        click(report, R.id.btn_report_a_problem_submit);
        assertEquals(app.getString(R.string.thank_you_feedback), popup());
        // The rating screen is stopped before the dialog's OK, as it would be while the report
        // screen covers it, and resumed afterwards.
        controller.pause().stop();
        StaffTest.clickDialog(R.id.btn_dialog_ok);
        assertTrue(report.isFinishing());
        controller.restart().resume();
        // Once a report is sent the button is hidden as INVISIBLE.
        assertEquals(View.INVISIBLE, rating.findViewById(R.id.btn_rating_report_a_problem).getVisibility());

        // The guest rates and leaves before the answer comes: it shows when the guest is back.
        star(rating, 3);
        // Clicked directly on the view, then the screen is stopped straight away so the rating's
        // answer arrives while it is stopped.
        rating.findViewById(R.id.btn_rating_done).performClick();
        controller.pause().stop();
        // Holds the clock time when the stored rating was first seen; an array so the anonymous
        // Callable can write it.
        final long[] rated = {0};
        waitUntil("the rating's answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Reads the backend's orders under the backend object's own monitor.
                synchronized (backend) {
                    if (rated[0] == 0 && backend.orders.get(orderId).get("is_cook_rated").getAsInt() == 1) {
                        rated[0] = System.currentTimeMillis();
                    }
                }
                // the answer reaches the stopped screen soon after the rating is stored
                return rated[0] != 0 && System.currentTimeMillis() > rated[0] + 1000;
            }
        });
        // Only after restart and resume does the answer show as the thank-you popup.
        controller.restart().resume();
        assertEquals("Thank you for rating your cook.", popup());

        // One report was sent, so the first stored value is it.
        JsonObject stored = backend.reports.values().iterator().next();
        assertEquals("The portion was cold.", stored.get("message").getAsString());
        assertEquals(orderId, stored.get("order_id").getAsString());
        assertEquals(mealId, stored.get("meal_id").getAsString());

        // made again (e.g. turned), the screen has no booking left to report on: the button starts nothing
        controller.recreate();
        click(controller.get(), R.id.btn_rating_report_a_problem);
        // With no booking left, the click starts no activity at all.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void rateGuestsFromPush() throws Exception {
        bookedMeal();
        logIn(cook, "ivo@appetit.test");
        endMeal();
        GuestRating rating = start(GuestRating.class, tapNotification());
        final RecyclerView guests = (RecyclerView) rating.findViewById(R.id.rv_guest_rating);
        waitUntil("the guests", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Two children, with Eva's row at index 1.
                return guests.getChildCount() == 2;
            }
        });
        View row = guests.getChildAt(1);
        assertEquals("Eva Tester", ((TextView) row.findViewById(R.id.item_tv_guest_rating_name)).getText().toString());
        // A thumbs down with no feedback typed is refused with input_fields_required.
        row.findViewById(R.id.item_ib_guest_rating_thumbs_down).performClick();
        click(rating, R.id.btn_guest_rating_submit);
        assertEquals(app.getString(R.string.input_fields_required), popup());
        ShadowDialog.getLatestDialog().dismiss();

        // Switching the same row to thumbs up lets the submit pass.
        row.findViewById(R.id.item_ib_guest_rating_thumbs_up).performClick();
        click(rating, R.id.btn_guest_rating_submit);
        assertEquals(app.getString(R.string.reviews_created), popup());
        StaffTest.clickDialog(R.id.btn_dialog_ok);
        assertEquals(MainActivity.class.getName(), shadowOf(rating).getNextStartedActivity().getComponent().getClassName());

        // The guest's own profile counts one thumbs up and no thumbs down.
        JsonObject thumbs = api("GET", "v1/me", guest).getAsJsonObject("thumbs_rate");
        assertEquals(1, thumbs.get("thumbs_up").getAsInt());
        assertEquals(0, thumbs.get("thumbs_down").getAsInt());
        // The meal is flagged as having had its guests rated.
        assertEquals(1, backend.meals.get(mealId).get("is_guests_rated").getAsInt());
    }

    /** On a small screen the list shows one row at a time and reuses a row that leaves it for the next guest. */
    @Test
    public void rateGuestsInAListThatReusesItsRows() throws Exception {
        bookedMeal();
        JsonObject mia = anotherGuest("mia@appetit.test", "Mia");
        JsonObject ana = anotherGuest("ana@appetit.test", "Ana");
        logIn(cook, "ivo@appetit.test");
        endMeal();
        // Only created, so the list's height and cache can be set before start and resume lay it
        // out.
        ActivityController<GuestRating> controller = Robolectric.buildActivity(GuestRating.class, tapNotification()).create();
        GuestRating rating = controller.get();
        final RecyclerView guests = (RecyclerView) rating.findViewById(R.id.rv_guest_rating);
        // one pixel high, and a row that leaves it is reused at once
        guests.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        guests.setItemViewCacheSize(0);
        controller.start().postCreate(null).resume().visible();
        waitUntil("the guests", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // With the list one pixel high, a single row is shown at a time.
                return guests.getAdapter() != null && guests.getChildCount() == 1;
            }
        });

        // Eva gets a thumbs down without feedback; Mia and Ana, not yet shown, keep their thumbs up.
        View eva = scrollTo(guests, 1);
        eva.findViewById(R.id.item_ib_guest_rating_thumbs_down).performClick();
        click(rating, R.id.btn_guest_rating_submit);
        assertEquals(app.getString(R.string.input_fields_required), popup());
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) eva.findViewById(R.id.item_et_guest_rating_description)).setText("Came late.");

        // Ana's row is the one that showed Eva: it shows Ana's thumbs up, with no feedback field.
        View anasRow = scrollTo(guests, 3);
        assertEquals("Ana Tester", ((TextView) anasRow.findViewById(R.id.item_tv_guest_rating_name)).getText().toString());
        EditText anasFeedback = (EditText) anasRow.findViewById(R.id.item_et_guest_rating_description);
        assertEquals(View.GONE, anasFeedback.getVisibility());
        // The recycled row must not carry over Eva's typed feedback.
        assertEquals("", anasFeedback.getText().toString());
        // Ana gets a thumbs down with feedback of her own, in a row reached by scrolling.
        anasRow.findViewById(R.id.item_ib_guest_rating_thumbs_down).performClick();
        anasFeedback.setText("Left early.");

        // Back at Eva: her thumbs down and feedback are as she got them.
        EditText evasFeedback = (EditText) scrollTo(guests, 1).findViewById(R.id.item_et_guest_rating_description);
        assertEquals(View.VISIBLE, evasFeedback.getVisibility());
        assertEquals("Came late.", evasFeedback.getText().toString());
        // Mia's row was never shown, so her thumbs up is the one the adapter started with.
        click(rating, R.id.btn_guest_rating_submit);
        assertEquals(app.getString(R.string.reviews_created), popup());
        // Each result is rate, space, feedback: Eva 0 with her text, Mia 1 with no feedback giving
        // "1 ", Ana 0 with hers.
        assertEquals("0 Came late.", thumbs(guest));
        assertEquals("1 ", thumbs(mia));
        assertEquals("0 Left early.", thumbs(ana));
    }

    @Test
    public void cookReadsOwnReviews() throws Exception {
        bookedMeal();
        // Ends the meal and stores a 2-star review from Eva through the API, without the rating
        // screen.
        rateAsGuest(2, "Too salty.");
        logIn(cook, "ivo@appetit.test");
        ProfileCookTab tab = openCookTab();
        tab.getView().findViewById(R.id.btn_profile_edit_reviews).performClick();
        CookReviews reviews = follow(tab.getActivity(), CookReviews.class);
        final RecyclerView list = (RecyclerView) reviews.findViewById(R.id.rv_reviews);
        waitUntil("the reviews", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Three children: the newest review at index 1 and staff's approval review at
                // index 2.
                return list.getAdapter() != null && list.getChildCount() == 3;
            }
        });
        View newest = list.getChildAt(1);
        assertEquals("Eva Tester", ((TextView) newest.findViewById(R.id.item_tv_review_reviewer_name)).getText().toString());
        assertEquals("Fish stew", ((TextView) newest.findViewById(R.id.item_tv_review_meal_name)).getText().toString());
        assertEquals("Too salty.", ((TextView) newest.findViewById(R.id.item_tv_review_content)).getText().toString());
        // The older review is the one staff wrote when approving the cook.
        assertEquals("Sara Tester", ((TextView) list.getChildAt(2).findViewById(R.id.item_tv_review_reviewer_name)).getText().toString());
    }

    @Test
    public void guestReviewChangesCookRating() throws Exception {
        bookedMeal();
        logIn(cook, "ivo@appetit.test");
        final TextView rate = (TextView) openCookTab().getView().findViewById(R.id.tv_profile_edit_average_rate);
        // Only staff's 5-star approval review counts yet, so the average is 5.0.
        waitUntil("the staff's rating", new ShownText(rate, "5.0"));

        rateAsGuest(2, "");
        // A fresh cook tab is opened so it loads the rating again.
        final TextView after = (TextView) openCookTab().getView().findViewById(R.id.tv_profile_edit_average_rate);
        // After Eva's 2 stars the average is (5 + 2) / 2 = 3.5.
        waitUntil("the new average", new ShownText(after, "3.5"));
    }

    @Test
    public void followFromMealFeedsTheHeartFilter() throws Exception {
        verifiedCook();
        long now = System.currentTimeMillis();
        // An eat-out meal starting two hours from now (7,200,000 ms).
        placeMeal("eat-out", now + 7200000, now + 7200000);
        guest = registerUser("eva@appetit.test", "secret", "Eva");
        logIn(guest, "eva@appetit.test");
        MainActivity main = mainWithMeals();
        // With no cook followed, the heart filter button is hidden.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.btn_heart_holder).getVisibility());

        Meal meal = openFirstMeal(main);
        click(meal, R.id.btn_meal_follow);
        assertTrue(meal.findViewById(R.id.btn_meal_unfollow).isShown());
        // Waits until the backend lists exactly one followed cook for the guest.
        waitUntil("the follow", follows(1));
        // A new main screen is started so it reads the follow.
        main = mainWithMeals();
        waitUntil("the heart", InfoTest.shown(main, R.id.btn_heart_holder));
        click(main, R.id.btn_heart_holder);
        // The heart filter leaves the one meal from the followed cook.
        assertEquals(1, eatOutList(main).getChildCount());

        // the followed cook's next meal reaches the follower as a push that opens the main screen
        placeMeal("eat-out", now + 9000000, now + 9000000);
        final NotificationManager tray = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil("the meal placed push", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Exactly one notification: the new-meal push.
                return shadowOf(tray).getAllNotifications().size() == 1;
            }
        });
        Notification placed = shadowOf(tray).getAllNotifications().get(0);
        assertEquals("Ivo placed a new meal: Fish stew", placed.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the push would open MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(placed.contentIntent).getSavedIntent().getComponent().getClassName());

        meal = openFirstMeal(mainWithMeals());
        click(meal, R.id.btn_meal_unfollow);
        assertTrue(meal.findViewById(R.id.btn_meal_follow).isShown());
        // Waits until the guest follows no one.
        waitUntil("the unfollow", follows(0));
        main = mainWithMeals();
        main.findViewById(R.id.btn_toolbar_profile).performClick();
        // Runs what the profile button posted to the main looper before counting rows.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, eatOutList(main).getChildCount());
    }

    @Test
    public void facebookLoginListsFriendsWhoCookToFollow() throws Exception {
        // Staff must exist because approveCook sends the approval as staff.
        staff = registerUser("staff@appetit.test", "secret", "Sara");
        JsonObject ana = facebookUser("facebook-token-ana");
        // approveCook works on the cook field, so Ana is put there to be approved first, then Ivo.
        cook = ana;
        approveCook();
        cook = facebookUser("facebook-token-ivo");
        approveCook();
        JsonObject eva = facebookUser("facebook-token-eva");
        // Each cook lists Eva as a friend, and Eva lists both cooks.
        backend.facebookFriends.put(fbUid(cook), Arrays.asList(fbUid(eva)));
        backend.facebookFriends.put(fbUid(ana), Arrays.asList(fbUid(eva)));
        backend.facebookFriends.put(fbUid(eva), Arrays.asList(fbUid(cook), fbUid(ana)));

        SplashConnect splash = start(SplashConnect.class);
        click(splash, R.id.btn_splash_connect_login_with_facebook);
        Intent login = shadowOf(splash).getNextStartedActivity();
        // The login screen's result is faked as OK, carrying Eva's token in the "token" extra.
        shadowOf(splash).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("token", "facebook-token-eva"));
        final FollowFriends friends = follow(splash, FollowFriends.class);
        // A Facebook login stores the userFb preference as "true".
        assertEquals("true", pref("userFb"));
        final RecyclerView cooks = (RecyclerView) friends.findViewById(R.id.rv_follow_friends);
        waitUntil("the friends who cook", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cooks.getChildCount() == 2;
            }
        });
        // both are followed before the first answer comes; each answer marks its own row as followed
        cooks.getChildAt(0).findViewById(R.id.btn_item_cook_follow).performClick();
        cooks.getChildAt(1).findViewById(R.id.btn_item_cook_follow).performClick();
        final String evaId = eva.get("userID").getAsString();
        waitUntil("the follows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the backend stores two follows for Eva.
                return backend.users.get(evaId).getAsJsonArray("follows").size() == 2;
            }
        });
        String follows = backend.users.get(evaId).getAsJsonArray("follows").toString();
        // The two follows are the two cooks, in any order.
        assertTrue(follows.contains(cook.get("userID").getAsString()) && follows.contains(ana.get("userID").getAsString()));
        // Both rows must end up with their follow button INVISIBLE, whichever answer comes first.
        waitUntil("both rows bound as followed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MealTest.row(cooks, 0).findViewById(R.id.btn_item_cook_follow).getVisibility() == View.INVISIBLE
                        && MealTest.row(cooks, 1).findViewById(R.id.btn_item_cook_follow).getVisibility() == View.INVISIBLE;
            }
        });
        click(friends, R.id.btn_done_follow);
        // Done leads to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(friends).getNextStartedActivity().getComponent().getClassName());
    }

    /** A user who connected with Facebook, as the app's facebook-connect call makes one. */
    private JsonObject facebookUser(String token) throws Exception {
        // Called with no session; the answer's id is copied to userID, the key the other helpers
        // read.
        JsonObject session = api("POST", "v1/user/facebook-connect", null, "facebook_access_token", token);
        session.addProperty("userID", session.get("id").getAsString());
        return session;
    }

    private String fbUid(JsonObject session) {
        // Looks up the Facebook uid the backend stored for this user.
        return backend.users.get(session.get("userID").getAsString()).get("fb_uid").getAsString();
    }

    // --- set-up through the API, as the app calls it ---

    /**
     * A cook verified by staff (who rated 5 stars), a take-out meal that has begun, and a guest with a
     * card who booked one portion.
     */
    private void bookedMeal() throws Exception {
        verifiedCook();
        long now = System.currentTimeMillis();
        // Began a minute ago (60,000 ms) and takes orders out for two more hours, so the meal is
        // under way when endMeal runs.
        placeMeal("take-out", now - 60000, now + 7200000);
        guest = registerUser("eva@appetit.test", "secret", "Eva");
        // Adds a card to the guest's account with the nonce "fake-valid-nonce".
        api("POST", "v1/payment/payment-method", guest, "payment_method_nonce", "fake-valid-nonce");
        // One portion, whose order id later requests and assertions use.
        orderId = api("POST", "v1/order", guest, "meal_id", mealId, "number_of_servings", "1").get("orderID").getAsString();
    }

    /** One more guest with a card, who booked one portion of the meal. */
    private JsonObject anotherGuest(String email, String firstName) throws Exception {
        JsonObject other = registerUser(email, "secret", firstName);
        api("POST", "v1/payment/payment-method", other, "payment_method_nonce", "fake-valid-nonce");
        // The order id is not kept; thumbs finds this guest by user id.
        api("POST", "v1/order", other, "meal_id", mealId, "number_of_servings", "1");
        return other;
    }

    private void verifiedCook() throws Exception {
        staff = registerUser("staff@appetit.test", "secret", "Sara");
        cook = registerUser("ivo@appetit.test", "secret", "Ivo");
        // Approval uses the staff and cook fields just set.
        approveCook();
    }

    private void approveCook() throws Exception {
        // The cook asks, and staff takes the request over before deciding on it.
        StaffTest.sendCookRequest(this, cook);
        StaffTest.takeOver(staff, cook);
        String requestMeal = null; // the newest request's, the cook's own
        // The loop keeps the meal id of the last request in the map's iteration order.
        for (JsonObject request : backend.cookRequests.values()) {
            requestMeal = request.get("meal_id").getAsString();
        }
        // Approves with a 5-star rating and feedback; that rating is what the cook's averages
        // start from.
        api("POST", "v1/cook-request/" + cook.get("userID").getAsString(), staff, "status", "approved", "meal_id",
                requestMeal, "rate", "5", "feedback_message", "Clean kitchen.");
    }

    /** POST /meal as CreateNewMeal sends it; booking stays open for an hour. */
    private void placeMeal(String type, long start, long takeOutEnds) throws Exception {
        // Booking closes an hour after now (3,600,000 ms), whatever start is given.
        long now = System.currentTimeMillis();
        JsonObject meal = StaffTest.multipart("v1/meal", cook, new String[]{"title", "Fish stew", "type", type,
                "meal_description", "Fish stew with polenta.", "number_of_servings", "4", "meal_price", "10",
                "meal_start_at", at(start), "takeout_ends", at(takeOutEnds), "booking_ends", at(now + 3600000)},
                "meal_pictures[0]");
        // The id sits in the answer's "meal" object.
        mealId = meal.getAsJsonObject("meal").get("id").getAsString();
    }

    /** The cook ends the meal (PATCH /meal as Meal's end button sends it); the server pushes the ratings. */
    private void endMeal() throws Exception {
        // The form body is encoded by hand as meal_id=<id> in UTF-8.
        JsonObject answer = StaffTest.send("PATCH", "v1/meal", cook, "application/x-www-form-urlencoded",
                ("meal_id=" + mealId).getBytes("UTF-8"));
        // The backend answers with the key "meal_ended".
        assertEquals("meal_ended", answer.get("key").getAsString());
    }

    /** POST /cooks/reviews as RateAndReview sends it. */
    private void rateAsGuest(int stars, String feedback) throws Exception {
        endMeal();
        // Posts the guest's review of the cook for the booked order with the given stars and
        // feedback.
        api("POST", "v1/cooks/reviews", guest, "user_id", cook.get("userID").getAsString(), "meal_id", mealId,
                "order_id", orderId, "rate", String.valueOf(stars), "feedback_message", feedback);
    }

    /** Waits for the push's notification that opens a screen and returns that screen's intent. */
    private Intent tapNotification() throws Exception {
        // Polls the app's notification manager as seen through its Robolectric shadow.
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        final Intent[] tapped = new Intent[1];
        waitUntil("a notification", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The last notification with a content intent wins; ones without are skipped.
                for (Notification notification : shadowOf(manager).getAllNotifications()) {
                    if (notification.contentIntent != null) {
                        tapped[0] = shadowOf(notification.contentIntent).getSavedIntent();
                    }
                }
                // Done once any notification carries an intent to open.
                return tapped[0] != null;
            }
        });
        return tapped[0];
    }

    /** Main for a user outside staff: with location on but no fix, the meals come after 5 s. */
    private MainActivity mainWithMeals() throws Exception {
        // Location is switched to high accuracy before main starts.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        final MainActivity main = start(MainActivity.class);
        // Moves the main looper five seconds ahead so the wait for a fix runs out and the meals
        // load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitUntil("the meals", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Done once the eat-out list shows at least one meal.
                return eatOutList(main).getChildCount() > 0;
            }
        });
        return main;
    }

    private static RecyclerView eatOutList(MainActivity main) {
        // Finds the list inside main's MainEatOutV2 fragment.
        return (RecyclerView) InfoTest.fragment(main, MainEatOutV2.class).getView().findViewById(R.id.rv_meals);
    }

    private Meal openFirstMeal(MainActivity main) throws Exception {
        // Empties the queue of started activities so follow then finds the Meal screen.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the permission request
        }
        // Taps the first meal row.
        eatOutList(main).getChildAt(0).performClick();
        return follow(main, Meal.class);
    }

    private Callable<Boolean> follows(final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Compares the guest's follows stored by the backend with the expected count.
                return backend.users.get(guest.get("userID").getAsString()).getAsJsonArray("follows").size() == count;
            }
        };
    }

    /** Main › drawer header › Profile, cook tab (Main first, as after login, so the drawer stores isCook). */
    private ProfileCookTab openCookTab() throws Exception {
        MainActivity main = start(MainActivity.class);
        waitUntil("the user data", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The drawer has stored isCook as "1" once main has loaded the user data.
                return pref("isCook").equals("1");
            }
        });
        main.findViewById(R.id.drawer_profile_top).performClick();
        // Moves the main looper 300 ms on before looking for the started Profile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Profile profile = follow(main, Profile.class);
        return InfoTest.fragment(profile, ProfileCookTab.class);
    }

    private JsonObject guestReview() {
        // Returns the first stored review whose rate_type is "guest", or fails the test if none
        // exists.
        for (JsonObject review : backend.reviews.values()) {
            if (review.get("rate_type").getAsString().equals("guest")) {
                return review;
            }
        }
        throw new AssertionError("no guest review");
    }

    /** The cook's thumbs for the guest as the server stored them: the rate, a space and the feedback. */
    private String thumbs(JsonObject user) {
        for (JsonObject review : backend.guestReviews.values()) {
            if (review.get("user_id").getAsString().equals(user.get("userID").getAsString())) {
                // A JSON null feedback becomes an empty string, so a bare thumbs up reads "1 ".
                return review.get("rate").getAsInt() + " " + (review.get("feedback_message").isJsonNull() ? "" : review.get("feedback_message").getAsString());
            }
        }
        throw new AssertionError("no thumbs");
    }

    /** Scrolls the list as a finger does, a frame at a time, until the row at the position is at its top; returns the row. */
    private static View scrollTo(RecyclerView list, int position) {
        while (true) {
            // Lets one 20 ms frame run before each step so the list lays out again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            View top = list.getChildAt(0);
            int at = list.getChildAdapterPosition(top);
            // Returns only when the target row is at the top with no offset.
            if (at == position && top.getTop() == 0) {
                return top;
            }
            // Before the target, scroll by the top row's bottom to push it out; past it, scroll
            // back by top - 1, at least a pixel; on it but offset, scroll by its top to line it
            // up.
            list.scrollBy(0, at < position ? top.getBottom() : at > position ? top.getTop() - 1 : top.getTop());
        }
    }

    /**
     * Stars are children of the holder, so 3 stars clicks the child at index 2.
     */
    private static void star(Activity rating, int stars) {
        ((LinearLayout) rating.findViewById(R.id.rating_stars_holder)).getChildAt(stars - 1).performClick();
    }

    private static String at(long millis) {
        // Formats the time as "yyyy-MM-dd HH:mm:ss" in the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    /** Holds when the view shows exactly this text. */
    private static class ShownText implements Callable<Boolean> {
        private final TextView view;
        private final String expected;

        /**
         * Looks the view up once, when the condition is made.
         */
        ShownText(Activity screen, int id, String expected) {
            this((TextView) screen.findViewById(id), expected);
        }

        ShownText(TextView view, String expected) {
            this.view = view;
            this.expected = expected;
        }

        @Override
        public Boolean call() {
            // Polled repeatedly; holds only for an exact match of the shown text.
            return view.getText().toString().equals(expected);
        }
    }
}
