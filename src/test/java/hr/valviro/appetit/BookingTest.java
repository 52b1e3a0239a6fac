/*
 * Drives the booking screens end to end against the stub backend. Setup goes partly through its
 * API (registering, placing meals, ordering, answering) and partly by tapping views. Each test
 * then checks both what the screens show and what the backend recorded. Robolectric only records
 * the intents a screen launches, so next() takes that intent and the test builds the following
 * activity from it. Sticky events on the default EventBus are cleared after each test, and
 * MealTest's static geocoder place and fix are reset before each one.
 */
package hr.valviro.appetit;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.braintreepayments.api.Braintree;
import com.braintreepayments.api.models.CardBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;
import hr.valviro.appetit.activities.AddChangeCardActivity;
import hr.valviro.appetit.activities.BookingRequest;
import hr.valviro.appetit.activities.Chat;
import hr.valviro.appetit.activities.MainActivity;
import hr.valviro.appetit.activities.Meal;
import hr.valviro.appetit.activities.MyBookingsV2;
import hr.valviro.appetit.activities.PromotionalCode;
import hr.valviro.appetit.activities.RequestAccepted;
import hr.valviro.appetit.activities.RequestSent;
import hr.valviro.appetit.fragments.MainEatOutV2;
import hr.valviro.appetit.fragments.MainTakeOutV2;
import hr.valviro.appetit.other.AppetitPopupDialog;
import hr.valviro.stubserver.Backend;

import static hr.valviro.appetit.MealTest.TOMORROW;
import static hr.valviro.appetit.MealTest.form;
import static hr.valviro.appetit.MealTest.placeMeal;
import static hr.valviro.appetit.MealTest.registerCook;
import static hr.valviro.appetit.MealTest.row;
import static hr.valviro.appetit.MealTest.rows;
import static hr.valviro.appetit.MealTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Booking: request to book, my bookings, waiting for the cook's answer, an accepted booking. */
@Config(shadows = MealTest.DeviceGeocoder.class)
public class BookingTest extends ScreenTest {

    /**
     * Email of the guest every test registers; myBookings logs in with it.
     */
    private static final String GUEST = "ketut@appetit.test";

    @Before
    public void resetDevice() throws Exception {
        // MealTest keeps its geocoder place and location fix in static state, so each test starts
        // from none rather than from what an earlier test left.
        MealTest.DeviceGeocoder.place = null;
        MealTest.forgetFix();
    }

    @After
    public void forgetPushes() {
        // EventBus keeps sticky events until they are removed. Clearing them stops a push from one
        // test reaching a screen built in the next.
        EventBus.getDefault().removeAllStickyEvents();
    }

    /** Taps request to book on the meal's screen; the booking screen opens as the app starts it. */
    private ActivityController<BookingRequest> book(MainActivity main, Class<? extends android.support.v4.app.Fragment> tab) throws Exception {
        // Opens the first meal listed in the given tab.
        Meal meal = MealTest.openMeal(this, main, tab, 0);
        click(meal, R.id.btn_meal_request_to_book);
        // The booking screen is built from the intent the meal screen recorded, then taken through
        // create, start and resume.
        return Robolectric.buildActivity(BookingRequest.class, next(meal)).setup();
    }

    /** The intent of the screen the activity starts next. */
    private Intent next(final Activity from) throws Exception {
        // A one-slot array lets the anonymous callable hand back the intent it finds.
        final Intent[] next = new Intent[1];
        waitUntil("a screen started from " + from.getClass().getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity takes the intent off the activity's queue, so each call
                // of next() yields a launch not already taken.
                next[0] = shadowOf(from).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** A guest with a card: the payment-method nonce posted as AddChangeCardActivity posts it. */
    private JsonObject guestWithCard() throws Exception {
        JsonObject guest = registerUser(GUEST, "secret", "Ketut");
        // Registering the nonce over the API skips the card screen, which only the test that adds
        // a card in the app drives by hand.
        api("POST", "v1/payment/payment-method", guest, "payment_method_nonce", "fake-valid-nonce");
        return guest;
    }

    static void withoutPhotos(Backend backend, String mealId) {
        // The edit is made under the backend object's lock, so it does not interleave with other
        // code that synchronizes on the same object.
        synchronized (backend) {
            // JsonObject.add replaces the meal's existing gallery_photos value with an empty
            // array.
            backend.meals.get(mealId).add("gallery_photos", new JsonArray());
        }
    }

    /** Requests servings of the meal as BookingRequest sends it; returns the order id. */
    private String order(JsonObject guest, String mealId) throws Exception {
        // Every order asks for exactly one serving; the response's orderID addresses the order for
        // answer and the backend lookups.
        return api("POST", "v1/order", guest, "meal_id", mealId, "number_of_servings", "1").get("orderID").getAsString();
    }

    /** The cook answers the request as CookActiveV2 does. */
    private void answer(JsonObject cook, String orderId, String state) throws Exception {
        // The state, such as cook_approved or cook_declined, goes out as a form field next to the
        // order id.
        send("PATCH", "v1/order", cook, form("order_id", orderId, "state", state));
    }

    private MyBookingsV2 myBookings(JsonObject guest, int count) throws Exception {
        // Logs the guest in first, then opens the screen through its own newInstance intent.
        logIn(guest, GUEST);
        return waitForBookings(start(MyBookingsV2.class, MyBookingsV2.newInstance(app)), count);
    }

    private MyBookingsV2 waitForBookings(final MyBookingsV2 bookings, final int count) throws Exception {
        waitUntil("the bookings", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = bookingList(bookings);
                // The adapter may still be null. Requiring the exact count keeps the wait going
                // while fewer rows are present.
                return list.getAdapter() != null && list.getAdapter().getItemCount() == count;
            }
        });
        return bookings;
    }

    private static RecyclerView bookingList(MyBookingsV2 bookings) {
        return (RecyclerView) bookings.findViewById(R.id.rv_my_bookings);
    }

    private static AppetitPopupDialog shownPopup() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when the latest dialog is of another kind or already dismissed, so
        // assertNull(shownPopup()) means no app popup is on screen.
        return dialog instanceof AppetitPopupDialog && dialog.isShowing() ? (AppetitPopupDialog) dialog : null;
    }

    @Test
    public void bookingClampsServingsTotalsWithPromoCodeAndStopsWithoutACard() throws Exception {
        // placeMeal gets 3 and 7.5 here, and the totals below follow from them: 3 × 7.5 = 22.50,
        // and 22.50 less 10% = 20.25.
        placeMeal(registerCook(this, "made@appetit.test", "Made", "80571"), "Babi guling", "eat-out", TOMORROW, 3, 7.5);
        MainActivity main = MealTest.openMeals(this, registerUser(GUEST, "secret", "Ketut"), GUEST, 1);
        BookingRequest booking = book(main, MainEatOutV2.class).get();
        assertEquals("Babi guling", text(booking, R.id.tv_booking_request_meal_name));
        // The meal is placed for TOMORROW, so the date shows the tomorrow string rather than a
        // calendar date.
        assertEquals(app.getString(R.string.tomorrow) + ", 19:00h", text(booking, R.id.tv_booking_request_date_time));

        // Subtracting at one guest leaves the count at one, which is the lower bound.
        click(booking, R.id.btn_booking_request_subtract_guests);
        assertEquals("1", text(booking, R.id.tv_num_of_guests));
        // Three adds from one would reach four, but the count stops at three, the number placeMeal
        // was given.
        for (int i = 0; i < 3; i++) {
            click(booking, R.id.btn_booking_request_add_guests);
        }
        assertEquals("3", text(booking, R.id.tv_num_of_guests));
        // Formatting with the default locale makes the expected text follow the run's locale.
        assertEquals(String.format("%.2f", new BigDecimal("22.50")), text(booking, R.id.tv_booking_request_final_price));

        click(booking, R.id.ll_booking_request_promo_code_holder);
        // The promo screen is started for a result, so its intent comes from the for-result queue
        // and the screen is built by hand.
        Intent forResult = shadowOf(booking).getNextStartedActivityForResult().intent;
        PromotionalCode promo = start(PromotionalCode.class, forResult);
        type(promo, R.id.et_promotional_code, "WELCOME10");
        click(promo, R.id.btn_promotional_code_save);
        assertEquals("10% off your first booking.", popup());
        shownPopup().getOkButton().performClick();
        // Hands the promo screen's result code and intent back to the booking screen, as the
        // framework would when the promo screen finishes.
        shadowOf(booking).receiveResult(forResult, shadowOf(promo).getResultCode(), shadowOf(promo).getResultIntent());
        assertEquals("WELCOME10 - 10% OFF", text(booking, R.id.tv_booking_request_promo_code));
        final BookingRequest screen = booking;
        // The discounted total is waited for rather than read at once.
        waitUntil("the discounted total", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(screen, R.id.tv_booking_request_final_price).equals(String.format("%.2f", new BigDecimal("20.25")));
            }
        });

        click(booking, R.id.btn_booking_request_send);
        // Sending with no card on file stops at the card prompt, and the backend records no order.
        assertEquals(app.getString(R.string.enter_your_credit_card), popup());
        assertTrue(backend.orders.isEmpty());

        // a meal on tomorrow's day number a month on is not tomorrow's
        DateTime later = TOMORROW.plusMonths(1);
        // A copy of the booking intent with only mealStartDateTime replaced, written in the same
        // pattern the screen reads.
        booking = start(BookingRequest.class, new Intent(booking.getIntent()).putExtra("mealStartDateTime", later.toString("yyyy-MM-dd HH:mm:ss")));
        assertEquals(later.toString("MMMM d (EEE), HH:mm") + "h", text(booking, R.id.tv_booking_request_date_time));
    }

    @Test
    public void aCardAddedInTheAppLetsTheGuestBookEatOutAndTakeOut() throws Exception {
        // The static tokenizer is swapped, so the card screen obtains this fixed nonce without
        // real tokenizing. The card type checked below is what the backend stored for it.
        Braintree.tokenizer = new Braintree.Tokenizer() {
            @Override
            public String nonceFor(CardBuilder card) {
                return "fake-valid-visa-nonce";
            }
        };
        JsonObject cook = registerCook(this, "made@appetit.test", "Made", "80571");
        // One eat-out and one take-out meal, so that both booking paths run against the same
        // guest.
        placeMeal(cook, "Babi guling", "eat-out", TOMORROW, 4, 10);
        placeMeal(cook, "Mie goreng", "take-out", TOMORROW, 4, 5);
        JsonObject guest = registerUser(GUEST, "secret", "Ketut");
        MainActivity main = MealTest.openMeals(this, guest, GUEST, 1);
        ActivityController<BookingRequest> booking = book(main, MainEatOutV2.class);

        click(booking.get(), R.id.btn_booking_request_add_card);
        AddChangeCardActivity card = start(AddChangeCardActivity.class, next(booking.get()));
        // The booking screen is paused while the card screen covers it, and the resume below is
        // what shows the new card on it.
        booking.pause();
        type(card, R.id.et_add_card_credit_card, "4111111111111111");
        type(card, R.id.et_add_card_cvv, "123");
        ((Spinner) card.findViewById(R.id.spinner_expiration_month)).setSelection(12);
        ((Spinner) card.findViewById(R.id.spinner_expiration_year)).setSelection(3);
        // Runs pending main-looper work, so the spinner selections are delivered before Done is
        // tapped.
        shadowOf(Looper.getMainLooper()).idle();
        click(card, R.id.btn_add_card_done);
        assertEquals(app.getString(R.string.card_added), popup());
        assertEquals("Visa", backend.cards.get(guest.get("userID").getAsString()).getAsJsonObject("cardData").get("card_type").getAsString());
        shownPopup().getOkButton().performClick();
        assertTrue(card.isFinishing());

        booking.resume();
        assertEquals("Visa", text(booking.get(), R.id.tv_profile_card_name));
        // Eat-out: sending leads to RequestSent, the booking screen finishes, and the order waits
        // for the cook.
        click(booking.get(), R.id.btn_booking_request_send);
        assertEquals(RequestSent.class.getName(), next(booking.get()).getComponent().getClassName());
        assertTrue(booking.get().isFinishing());
        assertEquals("pending_cook_approval", backend.orders.values().iterator().next().get("status").getAsString());

        // Take-out: the same tap pays at once, shows the payment popup and leads to my bookings,
        // leaving a second order in paid status.
        booking = book(main, MainTakeOutV2.class);
        click(booking.get(), R.id.btn_booking_request_send);
        assertEquals(app.getString(R.string.order_payment_accepted), popup());
        shownPopup().getOkButton().performClick();
        assertEquals(MyBookingsV2.class.getName(), next(booking.get()).getComponent().getClassName());
        List<JsonObject> orders = new ArrayList<>(backend.orders.values());
        assertEquals(2, orders.size());
        assertEquals("paid", orders.get(1).get("status").getAsString());
    }

    @Test
    public void myBookingsListsTheBookingsWithTheirStatusAndOpensTheirScreens() throws Exception {
        JsonObject made = registerCook(this, "made@appetit.test", "Made", "80571");
        JsonObject wayan = registerCook(this, "wayan@appetit.test", "Wayan", "80361");
        String pending = placeMeal(made, "Babi guling", "eat-out", TOMORROW, 4, 10);
        String accepted = placeMeal(wayan, "Nasi goreng", "eat-out", TOMORROW, 4, 7.5);
        // its photos are gone: the server sends an empty list, which the list, the row and its screen pass over
        withoutPhotos(backend, accepted);
        JsonObject nyoman = registerCook(this, "nyoman@appetit.test", "Nyoman", "80228");
        String ended = placeMeal(nyoman, "Mie goreng", "take-out", TOMORROW, 4, 5);
        JsonObject guest = guestWithCard();
        // The first request is declined and a second one is placed for the same meal, so that meal
        // appears in two rows.
        answer(made, order(guest, pending), "cook_declined");
        order(guest, pending);
        answer(wayan, order(guest, accepted), "cook_approved");
        order(guest, ended);
        send("PATCH", "v1/meal", nyoman, form("meal_id", ended));

        // Drawer › my bookings.
        MainActivity main = MealTest.openMeals(this, guest, GUEST, 2);
        RecyclerView drawer = (RecyclerView) main.findViewById(R.id.drawer_list);
        // The 300 ms idle lets delayed work from the drawer click run before the launch is read.
        drawer.findViewHolderForAdapterPosition(2).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        MyBookingsV2 bookings = waitForBookings(start(MyBookingsV2.class, next(main)), 4);
        RecyclerView list = bookingList(bookings);
        // Four rows: the take-out meal, the accepted booking, then both requests for the first
        // meal.
        assertEquals(Arrays.asList("Mie goreng", "Nasi goreng", "Babi guling", "Babi guling"), rows(list, R.id.item_tv_my_bookings_meal_name));
        int[] icons = {R.drawable.meal_status_take_out, R.drawable.meal_status_approved, R.drawable.meal_status_history};
        for (int i = 0; i < 3; i++) {
            ImageView status = (ImageView) row(list, i).findViewById(R.id.item_iv_my_bookings_meal_status);
            assertEquals(icons[i], shadowOf(status.getDrawable()).getCreatedFromResId());
        }
        // the declined request shows no status, also in a row that showed the paid booking before
        RecyclerView.ViewHolder reused = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(reused, 1);
        list.getAdapter().bindViewHolder(reused, 3);
        assertNull(((ImageView) reused.itemView.findViewById(R.id.item_iv_my_bookings_meal_status)).getDrawable());

        Class<?>[] screens = {Meal.class, RequestAccepted.class, RequestSent.class};
        // Row 0 opens Meal, row 1 RequestAccepted and row 2 RequestSent. bookedMeal is true for
        // the first two and false for RequestSent.
        for (int i = 0; i < 3; i++) {
            row(list, i).performClick();
            Intent screen = next(bookings);
            assertEquals(screens[i].getName(), screen.getComponent().getClassName());
            assertEquals(i != 2, screen.getBooleanExtra("bookedMeal", false));
        }
    }

    @Test
    public void requestSentCountsDownAndShowsTheCooksAnswerForThisOrderOnly() throws Exception {
        JsonObject made = registerCook(this, "made@appetit.test", "Made", "80571");
        JsonObject wayan = registerCook(this, "wayan@appetit.test", "Wayan", "80361");
        JsonObject guest = guestWithCard();
        // Two orders from different cooks, so an answer to one can be told apart from the screen
        // showing the other.
        String mine = order(guest, placeMeal(made, "Babi guling", "eat-out", TOMORROW, 4, 10));
        String other = order(guest, placeMeal(wayan, "Nasi goreng", "eat-out", TOMORROW, 4, 7.5));
        MyBookingsV2 bookings = myBookings(guest, 2);
        // Row 1 opens the RequestSent of the first order placed; the answers below rely on that
        // mapping.
        row(bookingList(bookings), 1).performClick();
        final RequestSent sent = start(RequestSent.class, next(bookings));
        waitUntil("the countdown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A timer beginning with 29: shows that the countdown has started.
                return text(sent, R.id.tv_request_timer).startsWith("29:");
            }
        });

        // The other order's answer is expected to become exactly one system notification instead
        // of a popup here.
        answer(wayan, other, "cook_declined");
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil("the push for the other order", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(notifications).size() == 1;
            }
        });
        // A further 1.5 s of wall-clock time gives the screen time to tick before the test checks
        // that no popup appeared.
        final long ticked = System.currentTimeMillis() + 1500;
        waitUntil("a tick", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() > ticked;
            }
        });
        assertNull(shownPopup());

        // Answering this screen's own order does show a popup, titled with the info string. OK
        // then leads to my bookings and finishes RequestSent.
        answer(made, mine, "cook_approved");
        assertEquals("Made Tester accepted your request for Babi guling.", popup());
        assertEquals(app.getString(R.string.info), ((TextView) shownPopup().findViewById(R.id.tv_dialog_title)).getText().toString());
        shownPopup().getOkButton().performClick();
        assertEquals(MyBookingsV2.class.getName(), next(sent).getComponent().getClassName());
        assertTrue(sent.isFinishing());
    }

    /** The server's time-out push (sent when the answer window has passed) warns and leads home; a failed payment leads to bookings. */
    @Test
    public void timeOutAndPaymentFailurePushesWarnForThisOrder() throws Exception {
        JsonObject guest = guestWithCard();
        String guestId = guest.get("userID").getAsString();
        String[] orders = {order(guest, placeMeal(registerCook(this, "made@appetit.test", "Made", "80571"), "Babi guling", "eat-out", TOMORROW, 4, 10)),
                order(guest, placeMeal(registerCook(this, "wayan@appetit.test", "Wayan", "80361"), "Nasi goreng", "eat-out", TOMORROW, 4, 7.5))};
        // Each entry holds a push message, its push type and the screen that OK leads to: time_out
        // goes home and payment_failed goes to my bookings.
        String[][] pushes = {{"time_out", "Made did not answer in time.", MainActivity.class.getName()},
                {"payment_failed", "The payment for Nasi goreng did not go through.", MyBookingsV2.class.getName()}};
        for (int i = 0; i < 2; i++) {
            // The bookings screen is reopened each round to reach row i.
            MyBookingsV2 bookings = myBookings(guest, 2);
            row(bookingList(bookings), i).performClick();
            RequestSent sent = start(RequestSent.class, next(bookings));
            // The push carries the orderId the screen was started with, so it counts as an answer
            // to this order.
            backend.push(guestId, pushes[i][1], pushes[i][0], sent.getIntent().getStringExtra("orderId"));
            assertEquals(pushes[i][1], popup());
            assertEquals(app.getString(R.string.warning), ((TextView) shownPopup().findViewById(R.id.tv_dialog_title)).getText().toString());
            shownPopup().getOkButton().performClick();
            assertEquals(pushes[i][2], next(sent).getComponent().getClassName());
        }
    }

    @Test
    public void cancellingAPendingRequestWithdrawsItAndGoesHome() throws Exception {
        JsonObject guest = guestWithCard();
        String orderId = order(guest, placeMeal(registerCook(this, "made@appetit.test", "Made", "80571"), "Babi guling", "eat-out", TOMORROW, 4, 10));
        MyBookingsV2 bookings = myBookings(guest, 1);
        row(bookingList(bookings), 0).performClick();
        RequestSent sent = start(RequestSent.class, next(bookings));
        // Cancelling asks for confirmation first; only the positive button withdraws the request.
        click(sent, R.id.btn_request_sent_cancel_booking);
        assertEquals(app.getString(R.string.are_you_sure_cancel_booking), popup());
        shownPopup().getPositiveButton().performClick();
        assertEquals("Your request has been cancelled.", popup());
        shownPopup().getOkButton().performClick();
        assertEquals(MainActivity.class.getName(), next(sent).getComponent().getClassName());
        // The backend records the guest's withdrawal as user_declined.
        assertEquals("user_declined", backend.orders.get(orderId).get("status").getAsString());
    }

    @Test
    public void acceptedBookingShowsWhenAndWhereAndLeadsToDirectionsMealAndChat() throws Exception {
        JsonObject made = registerCook(this, "made@appetit.test", "Made", "80571");
        String mealId = placeMeal(made, "Babi guling", "eat-out", TOMORROW, 4, 10);
        JsonObject guest = guestWithCard();
        answer(made, order(guest, mealId), "cook_approved");
        MyBookingsV2 bookings = myBookings(guest, 1);
        row(bookingList(bookings), 0).performClick();
        RequestAccepted accepted = start(RequestAccepted.class, next(bookings));
        assertEquals(app.getString(R.string.tomorrow) + ", 19:00h", text(accepted, R.id.tv_request_accepted_date));
        assertEquals("Jalan Made 7", text(accepted, R.id.tv_request_accepted_address));
        assertEquals("The blue gate", text(accepted, R.id.tv_request_accepted_address_note));

        click(accepted, R.id.btn_request_accepted_directions);
        Intent directions = next(accepted);
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // Directions leave the app as a view intent with the address in a navigation URI.
        assertEquals("google.navigation:q=Jalan Made 7", directions.getData().toString());
        click(accepted, R.id.btn_request_accepted_see_meal_details);
        Meal meal = start(Meal.class, next(accepted));
        assertEquals("Babi guling", text(meal, R.id.tv_meal_details_name));
        click(accepted, R.id.btn_request_accepted_chat);
        Intent chat = next(accepted);
        assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
        // The chat intent carries the booking as a key_object string extra that holds the meal
        // name.
        assertTrue(chat.getStringExtra("key_object").contains("Babi guling"));
        // Opening chat finishes the accepted screen, unlike opening directions or the meal.
        assertTrue(accepted.isFinishing());

        // on tomorrow's day number a month later, the date shows, not "Tomorrow"
        DateTime later = TOMORROW.plusMonths(1);
        JsonObject wayan = registerCook(this, "wayan@appetit.test", "Wayan", "80361");
        answer(wayan, order(guest, placeMeal(wayan, "Nasi goreng", "eat-out", later, 4, 7.5)), "cook_approved");
        bookings = myBookings(guest, 2);
        RecyclerView list = bookingList(bookings);
        // The row is found by meal name, so the check does not depend on the list's order.
        row(list, rows(list, R.id.item_tv_my_bookings_meal_name).indexOf("Nasi goreng")).performClick();
        accepted = start(RequestAccepted.class, next(bookings));
        assertEquals(later.toString("MMMM d (EEE), HH:mm") + "h", text(accepted, R.id.tv_request_accepted_date));
    }

    /** A deadline that passes while the guest is away shows when RequestSent is back; its countdown ends with the screen. */
    @Test
    public void requestSentShowsADeadlinePassedWhileAwayAndEndsItsCountdown() throws Exception {
        JsonObject guest = guestWithCard();
        order(guest, placeMeal(registerCook(this, "made@appetit.test", "Made", "80571"), "Babi guling", "eat-out", TOMORROW, 4, 10));
        MyBookingsV2 bookings = myBookings(guest, 1);
        row(bookingList(bookings), 0).performClick();
        // Kept as a controller, so the test can drive pause, stop, restart and destroy itself.
        ActivityController<RequestSent> controller = Robolectric.buildActivity(RequestSent.class, next(bookings)).setup();
        final RequestSent sent = controller.get();
        waitUntil("the countdown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(sent, R.id.tv_request_timer).startsWith("29:");
            }
        });
        controller.pause().stop();
        // the half hour passes on the device's clock while the screen is away, ticking on
        DateTimeUtils.setCurrentMillisOffset(1860000);
        try {
            // Real time passes while the screen is stopped, and idling then runs whatever its
            // countdown posted.
            Thread.sleep(1500);
            shadowOf(Looper.getMainLooper()).idle();
            controller.restart().resume();
            assertEquals(app.getString(R.string.timeout), popup());
        } finally {
            // Restores Joda-Time's system clock even if the assertion fails, so later tests see
            // real time.
            DateTimeUtils.setCurrentMillisSystem();
        }
        controller.pause().stop().destroy();
        // Destroying the screen must also end its countdown, so the test waits until threadsOf
        // reports no thread for RequestSent.
        waitUntil("the countdown ended", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return threadsOf(RequestSent.class).isEmpty();
            }
        });
    }
}
