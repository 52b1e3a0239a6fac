/*
 * Robolectric tests of how the app handles notifications: pushes sent through the test backend,
 * the notifications list, a message's detail screen and the drawer's unread badge. Every screen
 * goes through the overridden start, which records its controller in opened, so closeScreens can
 * pause, stop and destroy each one after the test. forgetEvents clears sticky EventBus events
 * before each test, so a sticky event from one test cannot satisfy another's assertion. The tests
 * set up state with registerUser, logIn, api and the backend's maps. They then drive screens with
 * tap and row and check results with waitForBadge, text and the backend's stored notifications.
 */
package hr.valviro.appetit;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import hr.valviro.appetit.activities.Chat;
import hr.valviro.appetit.activities.GuestRating;
import hr.valviro.appetit.activities.MainActivity;
import hr.valviro.appetit.activities.NotificationMessageDetails;
import hr.valviro.appetit.activities.Notifications;
import hr.valviro.appetit.activities.RateAndReview;
import hr.valviro.appetit.activities.RequestAccepted;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.models.CookAcceptedEvent;
import hr.valviro.appetit.models.CookRejectedEvent;
import hr.valviro.appetit.models.NewGuestEvent;
import hr.valviro.appetit.models.NewRequestEvent;
import hr.valviro.appetit.models.PaymentFailedEvent;
import hr.valviro.appetit.models.TimeOutEvent;
import hr.valviro.appetit.models.UserRejectEvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Pushes, the notifications list, a message's details and the drawer's unread badge. */
public class NotificationTest extends ScreenTest {

    /**
     * Controllers of the screens started through start, in start order. JUnit makes a new instance
     * for each test, so the list holds only the current test's screens.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @Before
    public void forgetEvents() {
        // EventBus.getDefault is one shared instance for the whole process, so sticky events
        // outlive a test. Clearing them first means the assertNotNull checks in
        // pushesRouteByOpenLocation see only events posted by that test's own pushes.
        EventBus.getDefault().removeAllStickyEvents();
    }

    /** Pauses the screens; the app closes its socket a second later, so that none reconnects into the next test. */
    @After
    public void closeScreens() {
        // Reversed in place so screens are paused and stopped newest first, the reverse of the
        // order they were opened in.
        Collections.reverse(opened);
        for (ActivityController<? extends Activity> controller : opened) {
            controller.pause().stop();
        }
        // The main looper's clock advances by a second after every screen has stopped and before
        // any is destroyed. The app's delayed socket close therefore runs while the activities
        // still exist.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (ActivityController<? extends Activity> controller : opened) {
            controller.destroy();
        }
    }

    @Override
    protected <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup drives the activity through create, start, resume and visible before it is
        // returned, so callers get a screen that is already showing.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Pushes delivered to the receiver as GCM would reach GcmIntentService, which routes them by open_location. */
    @Test
    public void pushesRouteByOpenLocation() throws Exception {
        JsonObject user = registerUser("guest@appetit.test", "secret12", "Ivan");
        logIn(user, "guest@appetit.test");
        String me = user.get("userID").getAsString();
        // Set to "true" beforehand. The check after the loop expects "failed", which shows that
        // one of the pushes changed this value.
        Prefs.save(app, "reportSent", "true");

        // Each row holds the open_location, the id sent with it and the screen class the
        // notification's content intent must start. The null row checks that a push without a
        // location falls back to the notifications list.
        String[][] screens = {
                {"chat", "31", Chat.class.getName()},
                {"cook_rating", "32", RateAndReview.class.getName()},
                {"guest_rating", "33", GuestRating.class.getName()},
                {"meal_placed", "34", MainActivity.class.getName()},
                {"eat_out", "35", MainActivity.class.getName()},
                {null, null, Notifications.class.getName()},
        };
        for (String[] screen : screens) {
            backend.push(me, "Push to " + screen[0], screen[0], screen[1]);
            // Each push has its own title, so waitForPush can tell its notification apart from the
            // previous one.
            Notification shown = waitForPush("Push to " + screen[0]);
            assertEquals(screen[2], shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        }
        // The ids sent with three of the pushes land in one pref per location: chat 31 in
        // chatMealId, cook_rating 32 in orderId and guest_rating 33 in mealId.
        assertEquals("31", pref("chatMealId"));
        assertEquals("32", pref("orderId"));
        assertEquals("failed", pref("reportSent"));
        assertEquals("33", pref("mealId"));

        // These locations open no screen. Each must show a notification without a content intent
        // and leave a sticky event of the paired class on the bus.
        Object[][] events = {
                {"cook_accept_order", CookAcceptedEvent.class}, {"cook_reject_order", CookRejectedEvent.class},
                {"time_out", TimeOutEvent.class}, {"payment_failed", PaymentFailedEvent.class},
                {"user_reject_order", UserRejectEvent.class}, {"profile", NewRequestEvent.class},
                {"guests", NewGuestEvent.class},
        };
        for (Object[] event : events) {
            backend.push(me, "Push to " + event[0], (String) event[0], "41");
            assertNull(waitForPush("Push to " + event[0]).contentIntent);
            assertNotNull(EventBus.getDefault().getStickyEvent((Class<?>) event[1]));
        }
    }

    /** The drawer badge counts the unread notifications; it opens the list, where a new one comes in on top and a tapped older one is read and opens its screen. */
    @Test
    public void badgeCountsUnreadAndOpensTheListWhereATappedOneIsRead() throws Exception {
        // The cook asks twice. Staff rejects the first request and the second stays pending, so at
        // login the decline is the one unread notification and the badge starts at 1.
        JsonObject cook = registerUser("cook@appetit.test", "secret12", "Marta");
        String cookId = cook.get("userID").getAsString();
        JsonObject staff = registerUser("staff@appetit.test", "secret12", "Sara");
        api("POST", "v1/cook-request", cook, "address", "Ilica 1", "title", "Fish stew", "type", "eat-out");
        api("POST", "v1/cook-request/" + cookId, staff, "status", "rejected", "rate", "-1", "feedback_message", "No stove");
        api("POST", "v1/cook-request", cook, "address", "Ilica 1", "title", "Fish stew", "type", "eat-out");
        logIn(cook, "cook@appetit.test");
        // Storage and location access are granted before MainActivity starts, so it starts with
        // them already given.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        MainActivity main = start(MainActivity.class);
        waitForBadge(main, "1");
        click(main, R.id.notification_unread_count);
        // The drawer starts the list only after it has closed, 230 ms later. The clock moves that
        // far before follow looks for the started screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(230));
        Notifications list = follow(main, Notifications.class);
        row(list, "Cook request declined");
        // arrives over the socket while the list shows, at its top, and moves the older row down
        api("POST", "v1/cook-request/" + cookId, staff, "status", "approved", "rate", "5", "feedback_message", "Clean kitchen");
        row(list, "You are a cook");
        // The approval is the second unread notification, so the badge shown on the list rises to
        // 2.
        waitForBadge(list, "2");
        tap(list, "Cook request declined");

        NotificationMessageDetails details = follow(list, NotificationMessageDetails.class);
        assertEquals("Your request to become a cook has been declined.", text(details, R.id.tv_notification_message_title));
        assertEquals(app.getString(R.string.cook_request_declined_description), text(details, R.id.tv_notification_message_description));
        // Opening the decline marks it read, which drops the badge back to 1 for the approval that
        // is still unread.
        waitForBadge(list, "1");
        // The map is read under the backend's lock, as in every access in these tests. Only the
        // tapped CookDeclined entry may have is_read 1; every other entry, such as the approval,
        // must still be 0.
        synchronized (backend) {
            for (JsonObject notification : backend.notifications.values()) {
                assertEquals(notification.get("key").getAsString().equals("CookDeclined") ? 1 : 0, notification.get("is_read").getAsInt());
            }
        }
    }

    /** A plain message shows its title and text. Only the operator sends these (no app call makes one), so the test stores it. The socket's handshake still waits (its server busy): the tap opens it all the same. */
    @Test
    public void plainMessageShowsItsTitleAndText() throws Exception {
        JsonObject user = registerUser("guest@appetit.test", "secret12", "Ivan");
        logIn(user, "guest@appetit.test");
        // The message is stored straight into the backend's map under its own id. The key
        // Notification makes it a plain message, and is_read 0 keeps it unread.
        JsonObject message = new JsonObject();
        message.addProperty("id", "900");
        message.addProperty("user_id", user.get("userID").getAsString());
        message.addProperty("key", "Notification");
        message.addProperty("title", "New in town");
        message.addProperty("message", "Cooks now serve breakfast too.");
        message.addProperty("is_read", 0);
        message.addProperty("updated_at", "2026-01-10 09:00:00");
        synchronized (backend) {
            backend.notifications.put("900", message);
        }

        Notifications list;
        // The socket server's monitor is released only after the tap, so the list has to load and
        // open the message without a finished socket connection.
        synchronized (servers.socket) {
            list = start(Notifications.class);
            tap(list, "New in town");
        }
        NotificationMessageDetails details = follow(list, NotificationMessageDetails.class);
        assertEquals("New in town", text(details, R.id.tv_notification_message_title));
        assertEquals("Cooks now serve breakfast too.", text(details, R.id.tv_notification_message_description));
    }

    /** A tapped accepted request opens the booking, also for a meal whose photos are gone (an empty list). */
    @Test
    public void acceptedRequestOpensItsBooking() throws Exception {
        JsonObject cook = MealTest.registerCook(this, "made@appetit.test", "Made", "80571");
        String mealId = MealTest.placeMeal(cook, "Babi guling", "eat-out", MealTest.TOMORROW, 4, 10);
        // The photos are removed before the guest books, so RequestAccepted receives a meal with
        // an empty photo list.
        BookingTest.withoutPhotos(backend, mealId);
        JsonObject guest = registerUser("guest@appetit.test", "secret12", "Ivan");
        // A payment method is registered with a test nonce first. The order is for one serving,
        // and the cook's PATCH to cook_approved produces the accepted notification.
        api("POST", "v1/payment/payment-method", guest, "payment_method_nonce", "fake-valid-nonce");
        String orderId = api("POST", "v1/order", guest, "meal_id", mealId, "number_of_servings", "1").get("orderID").getAsString();
        MealTest.send("PATCH", "v1/order", cook, MealTest.form("order_id", orderId, "state", "cook_approved"));
        logIn(guest, "guest@appetit.test");

        Notifications list = start(Notifications.class);
        tap(list, "Request accepted");
        // The meal's name reaches RequestAccepted as the mealName extra.
        assertEquals("Babi guling", follow(list, RequestAccepted.class).getIntent().getStringExtra("mealName"));
    }

    /** With the backend out of reach the list says the network is missing, also when the last such popup is dated ahead of the clock (late the day before, now just after midnight). */
    @Test
    public void listWithTheBackendDownSaysTheNetworkIsMissing() throws Exception {
        logIn(registerUser("guest@appetit.test", "secret12", "Ivan"), "guest@appetit.test");
        // errorShownTime holds a second of the day. Adding 60 puts the last popup a minute ahead
        // of the clock: at 00:00:30, which is second 30, it stores 90, a value larger than now.
        Prefs.save(app, "errorShownTime", String.valueOf(DateTime.now().getSecondOfDay() + 60));
        backend.stop();
        start(Notifications.class);
        assertEquals(app.getString(R.string.internet_not_available), popup());
        // The backend is started again at the end of the test.
        backend.start();
    }

    /**
     * Hands waitUntil a check that the badge text on this screen is exactly count. The comparison
     * is on the whole string, so "2" does not match "12".
     */
    private void waitForBadge(final Activity screen, final String count) throws Exception {
        waitUntil("the badge at " + count, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(screen, R.id.notification_unread_count).equals(count);
            }
        });
    }

    /** Taps the row of the list with this title, once the list shows it. */
    private void tap(Notifications screen, String title) throws Exception {
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler_view);
        // The click goes to the item view that contains the title, not to the title view itself.
        // The main looper then runs, so work posted by the click, such as starting the next
        // screen, is done before this method returns.
        rows.findContainingItemView(row(screen, title)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The title view of the row with this title, once the list shows it. */
    private TextView row(final Notifications screen, final String title) throws Exception {
        final RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler_view);
        // A one-slot array lets the anonymous Callable pass the found view out, because it may
        // capture only final locals.
        final TextView[] found = new TextView[1];
        waitUntil("a row " + title, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each attempt measures the list and lays it out at 1080 by 1920, so rows bound
                // after new data arrive become children. Only laid-out rows are searched, so a row
                // beyond that height is not found.
                rows.measure(0, 0);
                rows.layout(0, 0, 1080, 1920);
                for (int i = 0; i < rows.getChildCount(); i++) {
                    // Every row is expected to hold a TextView with id title; the cast and getText
                    // depend on it.
                    TextView row = (TextView) rows.getChildAt(i).findViewById(R.id.title);
                    if (row.getText().toString().equals(title)) {
                        found[0] = row;
                        return true;
                    }
                }
                return false;
            }
        });
        // Holds the view found by the last successful check.
        return found[0];
    }
}
