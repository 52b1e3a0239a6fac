/*
 * Robolectric tests for becoming a host (drawer routing, BecomeAHost, GetVerified, the
 * verification meal, cancelling a request) and for the cook's active meal screen, with its tabs,
 * answers to requests, countdowns, portions and chat. The static helpers set up users through the
 * API as the app would: staff logs in or registers, verifiedCook has staff take over and approve a
 * cook request, guestWithCard adds a card, and book and accept move an order on. Answer turns a
 * Retrofit callback into a wait that returns the result or throws the error. Popup helpers act on
 * the latest dialog. The thread helpers count live threads by class name, to check that background
 * countdowns and refreshes stop with their screens. Many tests log different users in one after
 * another, so a login must come before the screen it is meant for.
 */
package hr.valviro.appetit;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.joda.time.DateTimeUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import hr.valviro.appetit.activities.BecomeAHost;
import hr.valviro.appetit.activities.Chat;
import hr.valviro.appetit.activities.Cook;
import hr.valviro.appetit.activities.CookActiveV2;
import hr.valviro.appetit.activities.CreateNewMeal;
import hr.valviro.appetit.activities.CreateNewMealVerification;
import hr.valviro.appetit.activities.FollowFriendsV2;
import hr.valviro.appetit.activities.GetVerified;
import hr.valviro.appetit.activities.GuestInfoV2;
import hr.valviro.appetit.activities.InVerificationProcess;
import hr.valviro.appetit.activities.MainActivity;
import hr.valviro.appetit.activities.MealPlaced;
import hr.valviro.appetit.activities.MyBookingsV2;
import hr.valviro.appetit.activities.Profile;
import hr.valviro.appetit.activities.PromotionalCode;
import hr.valviro.appetit.api.APIManager;
import hr.valviro.appetit.fragments.CookActiveRequestsTabV2;
import hr.valviro.appetit.helper.Constants;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.models.CookRequestTakeoverResponse;
import hr.valviro.appetit.models.KeyMessageResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Becoming a host, the drawer's cook routing and the active meal. */
public class CookTest extends ScreenTest {

    @Test
    public void drawerCookRowRoutesByTheUsersFlags() throws Exception {
        logIn(registerUser("guest@appetit.test", "secret", "Gina"), "guest@appetit.test");
        // PromotionalCode is used only as a screen that has the drawer; a guest with no cook
        // request is sent to BecomeAHost.
        drawerCook(start(PromotionalCode.class), BecomeAHost.class);

        JsonObject applicant = registerUser("applicant@appetit.test", "secret", "Ada");
        // A pending cook request routes its sender to InVerificationProcess.
        api("POST", "v1/cook-request", applicant, "title", "Risotto", "verification_time", "Monday");
        logIn(applicant, "applicant@appetit.test");
        drawerCook(start(PromotionalCode.class), InVerificationProcess.class);

        logIn(staff(this), "staff@appetit.test");
        // The staff user, though used to approve others, is routed like a guest.
        drawerCook(start(PromotionalCode.class), BecomeAHost.class);

        JsonObject cook = verifiedCook(this, "cook@appetit.test");
        logIn(cook, "cook@appetit.test");
        // A verified cook with no active meal goes to Cook; once a meal is placed, the same row
        // opens CookActiveV2.
        drawerCook(start(PromotionalCode.class), Cook.class);
        CookMealTest.placeMeal(this, cook, "Fish stew", "eat-out", 2, 12.5);
        drawerCook(start(PromotionalCode.class), CookActiveV2.class);
    }

    @Test
    public void cookActiveShowsTabsByTypeAndRefreshesOnPushes() throws Exception {
        JsonObject cook = verifiedCook(this, "cook@appetit.test");
        String mealId = CookMealTest.placeMeal(this, cook, "Fish stew", "eat-out", 4, 12.5);
        logIn(cook, "cook@appetit.test");
        // Refresh threads may still be running from earlier screens, so later counts are measured
        // against this starting number.
        int threads = refreshThreads();
        CookActiveV2 active = start(CookActiveV2.class);
        // An eat-out meal shows both tabs, each counting its entries.
        tabs(active, "Requests (0)", "Guests (0)");

        JsonObject guest = guestWithCard(this, "guest@appetit.test", "Gina");
        // A booking made while the screen is open shows up in the request tab's count without a
        // new start.
        String orderId = book(this, guest, mealId, 2);
        tabs(active, "Requests (1)", "Guests (0)");
        // each rebuild of the tabs ends the old requests tab's one-second refresh
        refreshThreads(threads + 1);
        // The guest withdraws the request with the reason "user_declined", and the count goes back
        // to zero.
        Answer<KeyMessageResponse> withdrawn = new Answer<>();
        APIManager.getAPIService(app).orderDecline(guest.get("accessToken").getAsString(), guest.get("userID").getAsString(),
                orderId, "user_declined", withdrawn);
        withdrawn.await(this);
        tabs(active, "Requests (0)", "Guests (0)");
        // With no request left, the number of refresh threads returns to the starting count.
        refreshThreads(threads);

        // A second cook, with a take-out meal, to show the other set of tabs.
        JsonObject takeOutCook = verifiedCook(this, "wok@appetit.test");
        String takeOutId = CookMealTest.placeMeal(this, takeOutCook, "Noodle box", "take-out", 5, 7.5);
        logIn(takeOutCook, "wok@appetit.test");
        CookActiveV2 takeOut = start(CookActiveV2.class);
        // A take-out meal has only the Guests tab, and a booking appears there directly.
        tabs(takeOut, "Guests (0)");
        book(this, guest, takeOutId, 1);
        tabs(takeOut, "Guests (1)");
    }

    @Test
    public void becomeAHostShowsStaffHostsMailsAndLeadsToGetVerified() throws Exception {
        final JsonObject staff = staff(this);
        Answer<KeyMessageResponse> added = new Answer<>();
        // One gallery picture for the staff user, so BecomeAHost has an image to show for the
        // first host.
        APIManager.getAPIService(app).userAddGalleryPictures(staff.get("accessToken").getAsString(),
                staff.get("userID").getAsString(), Collections.singletonMap("gallery_pictures[0]", new TypedFile("image/png", png("kitchen"))), added);
        added.await(this);
        logIn(registerUser("guest@appetit.test", "secret", "Gina"), "guest@appetit.test");

        final BecomeAHost screen = start(BecomeAHost.class);
        waitUntil("the hosts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The staff holder shows once the hosts' answer has been handled.
                return screen.findViewById(R.id.become_a_host_staff_holder).isShown();
            }
        });
        // The first host slot shows the staff user's first name with "Tester" added by the
        // registration in ScreenTest.
        assertEquals("Stella Tester", text(screen, R.id.tv_become_a_host_cook_name_1));
        waitUntil("the host's first gallery photo", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The image view holds a BitmapDrawable only after the picture has loaded.
                return ((ImageView) screen.findViewById(R.id.iv_become_a_host_cook_image_1)).getDrawable() instanceof BitmapDrawable;
            }
        });

        click(screen, R.id.btn_become_a_host_send_email);
        // The mail button starts a chooser that wraps a mailto intent to the app's configured
        // address and subject.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(app.getString(R.string.email_address), mail.getData().getSchemeSpecificPart());
        assertEquals(app.getString(R.string.email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        click(screen, R.id.btn_become_a_host_get_verified);
        // The second button leads on to GetVerified.
        follow(screen, GetVerified.class);
    }

    @Test
    public void getVerifiedChecksAddressFieldsAndPhotoCount() throws Exception {
        logIn(registerUser("ada@appetit.test", "secret", "Ada"), "ada@appetit.test");
        GetVerified screen = start(GetVerified.class);

        click(screen, R.id.btn_get_verified_next);
        // With everything empty, only the address and postal code messages are shown, one per
        // line.
        assertEquals("Enter your address.\nEnter your postal code.", closePopup(this));

        type(screen, R.id.et_get_verified_address, "Main Street 1");
        type(screen, R.id.et_get_verified_postal, "80361");
        type(screen, R.id.et_get_verified_address_note, "Second floor");
        type(screen, R.id.et_get_verified_about_you, "I cook every day");
        click(screen, R.id.btn_get_verified_next);
        // Address details without a phone number are refused with input_fields_required.
        assertEquals(app.getString(R.string.input_fields_required), closePopup(this));

        type(screen, R.id.et_get_verified_phone, "912345678");
        click(screen, R.id.btn_get_verified_upload_photo);
        // Without storage permission the photo button asks for it, using the app's storage request
        // code.
        assertEquals(Constants.REQUEST_CODE_ASK_STORAGE_PERMISSION, shadowOf(screen).getLastRequestedPermission().requestCode);
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(app).grantPermissions(storage);
        // The permissions are granted in the shadow and the result is delivered by a direct call,
        // so the screen goes on to its photo dialog.
        screen.onRequestPermissionsResult(Constants.REQUEST_CODE_ASK_STORAGE_PERMISSION, storage, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        galleryPhoto(this, screen, "imgCookCount");
        click(screen, R.id.btn_get_verified_next);
        // A single photo is below the screen's minimum, so it shows upload_at_least.
        assertEquals(app.getString(R.string.upload_at_least), closePopup(this));

    }

    @Test
    public void verificationMealSendsTheCookRequestWithItsPhotos() throws Exception {
        JsonObject ada = registerUser("ada@appetit.test", "secret", "Ada");
        logIn(ada, "ada@appetit.test");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GetVerified details = start(GetVerified.class);
        type(details, R.id.et_get_verified_address, "Main Street 1");
        type(details, R.id.et_get_verified_postal, "99999");
        type(details, R.id.et_get_verified_address_note, "Second floor");
        type(details, R.id.et_get_verified_about_you, "I cook every day");
        type(details, R.id.et_get_verified_phone, "912345678");
        click(details, R.id.btn_get_verified_upload_photo);
        // Each round adds a photo and then presses the plus button, which opens the photo dialog
        // for the next round; that ends with three photos.
        for (int i = 0; i < 3; i++) {
            galleryPhoto(this, details, "imgCookCount");
            click(details, R.id.btn_get_verified_upload_photo_plus);
        }
        click(details, R.id.btn_get_verified_next);
        // The postal code 99999 is refused before anything is sent: no screen starts and no cook
        // request exists.
        assertEquals("We can't place this postal code.", closePopup(this));
        assertNull(shadowOf(details).getNextStartedActivity());
        assertTrue(backend.cookRequests.isEmpty());
        type(details, R.id.et_get_verified_postal, "80361");
        click(details, R.id.btn_get_verified_next);

        CreateNewMeal meal = follow(details, CreateNewMeal.class);
        // The verification meal form hides the take-out choice and the date and time controls.
        assertEquals(View.GONE, meal.findViewById(R.id.btn_layout_take_out).getVisibility());
        assertEquals(View.GONE, meal.findViewById(R.id.new_meal_date_time_big_holder).getVisibility());
        click(meal, R.id.btn_new_meal_place_meal);
        assertEquals(app.getString(R.string.marked_required), closePopup(this));
        type(meal, R.id.et_new_meal_name, "Black risotto");
        type(meal, R.id.et_new_meal_description, "Cuttlefish ink and rice");
        click(meal, R.id.btn_new_meal_place_meal);
        // Name and description are not enough here; without a photo upload_photo is shown.
        assertEquals(app.getString(R.string.upload_photo), closePopup(this));
        click(meal, R.id.btn_new_meal_upload_photo);
        galleryPhoto(this, meal, "imgMealCount");
        click(meal, R.id.btn_new_meal_place_meal);

        CreateNewMealVerification time = follow(meal, CreateNewMealVerification.class);
        click(time, R.id.btn_new_meal_verification_place_meal);
        // The verification time is required before the meal can be placed.
        assertEquals(app.getString(R.string.date_time_mandatory), closePopup(this));
        // the screen is left while the request is out; the answer that comes meanwhile leads on once it is back
        ActivityController<CreateNewMealVerification> away = Robolectric.buildActivity(CreateNewMealVerification.class, time.getIntent()).setup();
        type(away.get(), R.id.et_new_meal_verification, "Monday after 10:00");
        // The click and the stop happen inside one synchronized block on backend, the same monitor
        // the test holds when it reads cookRequests, so the answer can only land after the screen
        // has been stopped.
        synchronized (backend) {
            click(away.get(), R.id.btn_new_meal_verification_place_meal);
            away.pause().stop();
        }
        waitUntil("the answer while away", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (backend) {
                    return !backend.cookRequests.isEmpty();
                }
            }
        });
        // About one second of main-looper idling, in 20 ms sleeps, lets the answer's callback run
        // while the screen is stopped.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // When the screen is back, the answer that came while it was away takes it on to
        // MealPlaced.
        away.restart().resume();

        MealPlaced placed = follow(away.get(), MealPlaced.class);
        assertEquals(app.getString(R.string.meal_placed_verification), text(placed, R.id.tv_meal_placed_title));
        assertTrue(placed.findViewById(R.id.tv_meal_placed_our_team).isShown());
        // The inVerificationProcess preference is set, and the backend user has
        // is_cook_request_sent set to 1 and the typed phone.
        assertEquals("1", pref("inVerificationProcess"));
        JsonObject user = backend.users.get(ada.get("userID").getAsString());
        assertEquals(1, user.get("is_cook_request_sent").getAsInt());
        assertEquals("912345678", user.get("phone").getAsString());
        // The three GetVerified photos go to the user's gallery; the meal has its one photo.
        assertEquals(3, user.getAsJsonArray("gallery_photos").size());
        JsonObject request = backend.cookRequests.values().iterator().next();
        assertEquals("Monday after 10:00", request.get("verification_time").getAsString());
        JsonObject sent = backend.meals.get(request.get("meal_id").getAsString());
        assertEquals("Black risotto", sent.get("title").getAsString());
        assertEquals("eat-out", sent.get("type").getAsString());
        assertEquals(1, sent.getAsJsonArray("gallery_photos").size());

        click(placed, R.id.btn_meal_placed_close);
        assertEquals(MainActivity.class.getName(), shadowOf(placed).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pendingRequestIsCancelledFromInVerificationProcessAndProfile() throws Exception {
        JsonObject ada = registerUser("ada@appetit.test", "secret", "Ada");
        // This is the backend's own user object, so later reads see the changes the requests make.
        JsonObject user = backend.users.get(ada.get("userID").getAsString());
        api("POST", "v1/cook-request", ada, "title", "Risotto", "verification_time", "Monday");
        logIn(ada, "ada@appetit.test");

        InVerificationProcess waiting = start(InVerificationProcess.class);
        click(waiting, R.id.btn_in_verification_process_cancel);
        // The cancel asks first; after the yes and the OK, MainActivity starts as a new task with
        // the old task cleared.
        assertEquals(app.getString(R.string.are_you_sure_cancel_verification), confirm(this));
        assertEquals(app.getString(R.string.verification_canceled), ok(this));
        Intent main = shadowOf(waiting).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
        assertEquals(0, user.get("is_cook_request_sent").getAsInt());
        assertTrue(backend.cookRequests.isEmpty());

        // A second request is made so the same cancel can be tested from Profile.
        api("POST", "v1/cook-request", ada, "title", "Risotto", "verification_time", "Tuesday");
        // Starting a screen with the drawer loads the user data, which writes isCookRequestSent to
        // the preferences; Profile reads it to show the pending request.
        start(PromotionalCode.class);
        waitUntil("the drawer's user data", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pref("isCookRequestSent").equals("1");
            }
        });
        Profile profile = start(Profile.class);
        assertTrue(profile.findViewById(R.id.in_verification_process_holder).isShown());
        click(profile, R.id.btn_in_verification_process_cancel);
        confirm(this);
        assertEquals(app.getString(R.string.verification_canceled), ok(this));
        assertEquals(MainActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, user.get("is_cook_request_sent").getAsInt());
        assertTrue(backend.cookRequests.isEmpty());
    }

    @Test
    public void requestIsAcceptedOrDeclinedAndTheGuestSeesTheAnswer() throws Exception {
        JsonObject cook = verifiedCook(this, "cook@appetit.test");
        String mealId = CookMealTest.placeMeal(this, cook, "Fish stew", "eat-out", 4, 12.5);
        JsonObject gina = guestWithCard(this, "gina@appetit.test", "Gina");
        JsonObject hugo = guestWithCard(this, "hugo@appetit.test", "Hugo");
        logIn(cook, "cook@appetit.test");
        String ginasOrder = book(this, gina, mealId, 2);
        // Each booking's push to the cook is awaited before going on, so the requests tab already
        // counts both.
        waitForPush("Gina Tester asked for 2 portions of Fish stew.");
        String hugosOrder = book(this, hugo, mealId, 1);
        waitForPush("Hugo Tester asked for 1 portion of Fish stew.");
        // Six shared friends feed both the requests row's mutual line and GuestInfoV2's friends
        // grid.
        commonFacebookFriends(cook, gina, 6);
        Prefs.save(app, "userFb", "true"); // the cook logged in with Facebook
        CookActiveV2 active = start(CookActiveV2.class);
        GuestInfoV2 info = requestRow(active, "Requests (2)", "Guests (0)");
        // a requests row that showed Hugo, who has no Facebook id, and is reused for Gina shows her mutual line
        RecyclerView requests = (RecyclerView) active.findViewById(R.id.rv_cook_active_requests);
        // A holder is made and bound to position 1 and then to position 0: the same row first
        // shows the second guest, who has no Facebook id, and is then reused for the first guest.
        RecyclerView.ViewHolder row = requests.getAdapter().createViewHolder(requests, 0);
        requests.getAdapter().bindViewHolder(row, 1);
        requests.getAdapter().bindViewHolder(row, 0);
        TextView mutual = (TextView) row.itemView.findViewById(R.id.item_tv_cook_active_request_mutual);
        assertEquals(View.VISIBLE, mutual.getVisibility());
        // The row reads "6 mutual friends • 0 mutual interests", with a bullet between the counts.
        assertEquals("6 " + app.getString(R.string.mutual_friends) + " \u2022 0 " + app.getString(R.string.mutual_interests), mutual.getText().toString());
        assertEquals("Gina Tester", text(info, R.id.tv_guest_info_name));
        assertEquals("2 " + app.getString(R.string.portions), text(info, R.id.tv_guest_info_portions));
        // five of the six mutual friends show; the fifth cell is "see more", which lists all six
        assertEquals("6 " + app.getString(R.string.mutual_friends), text(info, R.id.tv_guest_info_number_mutual_friends));
        ((GridLayout) info.findViewById(R.id.gl_mutual_friends)).getChildAt(4).performClick();
        FollowFriendsV2 friends = follow(info, FollowFriendsV2.class);
        assertEquals("6 " + app.getString(R.string.mutual_friends), text(friends, R.id.follow_friends_title));
        assertEquals(6, ((RecyclerView) friends.findViewById(R.id.rv_follow_friends)).getAdapter().getItemCount());
        // Accepting asks for confirmation first.
        click(info, R.id.btn_guest_info_accept);
        assertEquals(app.getString(R.string.are_you_sure_accept_request), confirm(this));
        // from here the device is Gina's, whom the push reaches
        switchTo(gina, "gina@appetit.test");
        assertEquals("The request has been accepted.", ok(this));
        assertTrue(info.isFinishing());
        assertEquals("paid", backend.orders.get(ginasOrder).get("status").getAsString());
        // Accepting the first guest's two of the four portions leaves 2 available, and the order's
        // status becomes "paid".
        assertEquals(2, backend.meals.get(mealId).get("available_number_of_servings").getAsInt());
        waitForPush("Carla Tester accepted your request for Fish stew.");
        // The accepted booking shows the approved icon in the guest's My bookings.
        assertEquals(R.drawable.meal_status_approved, myBookingStatusIcon());

        switchTo(cook, "cook@appetit.test");
        // After the acceptance, one request and one guest are left.
        info = requestRow(start(CookActiveV2.class), "Requests (1)", "Guests (1)");
        assertEquals("Hugo Tester", text(info, R.id.tv_guest_info_name));
        // made again seconds later (e.g. turned), the screen counts down the server's window, not the one in its intent
        int window = new JsonParser().parse(info.getIntent().getStringExtra("key_object")).getAsJsonObject()
                .get("cook_can_respond_in_seconds").getAsInt();
        Thread.sleep(3000);
        // The same intent is started three seconds later, as a screen made again would be.
        final GuestInfoV2 again = start(GuestInfoV2.class, info.getIntent());
        waitUntil("the countdown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(again, R.id.tv_guest_info_time).matches("\\d\\d:\\d\\d");
            }
        });
        String[] left = text(again, R.id.tv_guest_info_time).split(":");
        // The time shown must be at least 4 s below the window in the intent. For a 600 s window
        // the screen may show at most 09:56, which holds only if it counts from a fresh server
        // answer.
        assertTrue(Integer.parseInt(left[0]) * 60 + Integer.parseInt(left[1]) <= window - 4);
        // The decline goes through the first screen, which is still open.
        click(info, R.id.btn_guest_info_reject);
        assertEquals(app.getString(R.string.are_you_sure_decline_request), confirm(this));
        switchTo(hugo, "hugo@appetit.test");
        assertEquals("The request has been declined.", ok(this));
        assertEquals("cook_declined", backend.orders.get(hugosOrder).get("status").getAsString());
        // A declined order takes no portions: after the second guest's single portion is declined,
        // the count stays at 2.
        assertEquals(2, backend.meals.get(mealId).get("available_number_of_servings").getAsInt());
        waitForPush("Carla Tester declined your request for Fish stew.");
        assertTrue(R.drawable.meal_status_approved != myBookingStatusIcon());
    }

    @Test
    public void guestsTabOpensAConfirmedGuestWithoutAnswerButtons() throws Exception {
        JsonObject cook = verifiedCook(this, "cook@appetit.test");
        String mealId = CookMealTest.placeMeal(this, cook, "Fish stew", "eat-out", 4, 12.5);
        JsonObject gina = guestWithCard(this, "gina@appetit.test", "Gina");
        // The two portions are booked and accepted before the cook opens the screen, so the guest
        // is already confirmed.
        accept(this, cook, book(this, gina, mealId, 2), 2);
        logIn(cook, "cook@appetit.test");
        CookActiveV2 active = start(CookActiveV2.class);
        tabs(active, "Requests (0)", "Guests (1)");
        RecyclerView guests = (RecyclerView) active.findViewById(R.id.rv_cook_active_guests);
        guests.getChildAt(0).performClick();
        GuestInfoV2 info = follow(active, GuestInfoV2.class);
        // Opened from the guests tab, GuestInfoV2 gets isGuest set to true.
        assertTrue(info.getIntent().getBooleanExtra("isGuest", false));
        assertEquals("Gina Tester", text(info, R.id.tv_guest_info_name));
        // For a confirmed guest there are no accept or decline buttons, and the timer is invisible
        // but still takes its space.
        assertEquals(View.GONE, info.findViewById(R.id.guest_info_bottom_buttons_holder).getVisibility());
        assertEquals(View.INVISIBLE, info.findViewById(R.id.tv_guest_info_time).getVisibility());
    }

    /** The active meal's countdown: one ticking thread however often the screen resumes, counted from the latest answer, ended with the screen. */
    @Test
    public void cookActiveCountdownRunsOnceFromTheLatestAnswer() throws Exception {
        JsonObject cook = verifiedCook(this, "cook@appetit.test");
        CookMealTest.placeMeal(this, cook, "Fish stew", "eat-out", 2, 12.5);
        logIn(cook, "cook@appetit.test");
        // Threads from earlier screens may still be alive, so counts are taken against this
        // starting number.
        int others = threadsOf(CookActiveV2.class).size();
        ActivityController<CookActiveV2> controller = Robolectric.buildActivity(CookActiveV2.class).setup();
        final CookActiveV2 active = controller.get();
        waitUntil("the countdown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The timer shows days:hours:minutes:seconds; once it matches that form, the first
                // answer has been shown.
                return text(active, R.id.tv_cook_requests_timer).matches("\\d+:\\d\\d:\\d\\d:\\d\\d");
            }
        });
        final int before = countdown(active);
        controller.pause().stop();
        // the cook is away ten minutes (the device's clock moves on); the answer on return is fresh
        DateTimeUtils.setCurrentMillisOffset(600000);
        try {
            // Resuming fetches a fresh answer; the 1.5 s sleep gives it time to arrive.
            controller.restart().resume();
            Thread.sleep(1500);
            waitUntil("the countdown from the fresh answer", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // A fresh answer keeps the countdown within a minute of its earlier value. One
                    // still counting from the old answer on the shifted clock would be about 600 s
                    // lower, for example 85400 instead of 86000.
                    return Math.abs(countdown(active) - before) < 60;
                }
            });
        } finally {
            // Putting the real clock back in the finally block keeps the shift out of the checks
            // below and out of later tests.
            DateTimeUtils.setCurrentMillisSystem();
        }
        // However often the screen resumed, exactly one countdown thread more than at the start is
        // running.
        assertEquals(others + 1, threadsOf(CookActiveV2.class).size());
        controller.pause().stop().destroy();
        waitUntil("the countdown ended", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Destroying the screen ends its countdown thread.
                return threadsOf(CookActiveV2.class).size() == others;
            }
        });
    }

    /** The seconds CookActiveV2's timer (days:hours:minutes:seconds) shows. */
    private int countdown(CookActiveV2 active) {
        // Converts the timer to seconds. For "1:02:03:04": ((1×24+2)×60+3)×60+4 = 93784.
        String[] shown = text(active, R.id.tv_cook_requests_timer).split(":");
        return ((Integer.parseInt(shown[0]) * 24 + Integer.parseInt(shown[1])) * 60 + Integer.parseInt(shown[2])) * 60 + Integer.parseInt(shown[3]);
    }

    @Test
    public void guestInfosCountdownEndsWithTheScreen() throws Exception {
        JsonObject cook = verifiedCook(this, "cook@appetit.test");
        String mealId = CookMealTest.placeMeal(this, cook, "Fish stew", "eat-out", 4, 12.5);
        JsonObject gina = guestWithCard(this, "gina@appetit.test", "Gina");
        logIn(cook, "cook@appetit.test");
        // One pending request gives the requests tab a first row to tap.
        book(this, gina, mealId, 2);
        // the request's push has come, so that its refresh doesn't rebuild the tabs under the tap
        waitForPush("Gina Tester asked for 2 portions of Fish stew.");
        final CookActiveV2 active = start(CookActiveV2.class);
        tabs(active, "Requests (1)", "Guests (0)");
        ((RecyclerView) active.findViewById(R.id.rv_cook_active_requests)).getChildAt(0).performClick();
        // A one-slot array, because the anonymous condition cannot assign a local variable.
        final Intent[] opened = new Intent[1];
        waitUntil("the guest's details", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity removes the intent from the queue, so it is kept here
                // once it appears.
                opened[0] = shadowOf(active).getNextStartedActivity();
                return opened[0] != null;
            }
        });
        final Set<Thread> ticking = new HashSet<>();
        // Countdown threads of guest details screens that were already running, left out of the
        // check below.
        final Set<Thread> before = countdowns();
        ActivityController<GuestInfoV2> info = Robolectric.buildActivity(GuestInfoV2.class, opened[0]).setup();
        waitUntil("the countdown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // New threads are collected across polls, so a thread seen once is kept even if a
                // later poll misses it.
                ticking.addAll(countdowns());
                ticking.removeAll(before);
                return !ticking.isEmpty();
            }
        });
        info.pause().stop().destroy();
        waitUntil("the countdown's end", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Keeps only the collected threads that are still alive; the set becomes empty
                // once the screen's countdown has ended.
                ticking.retainAll(countdowns());
                return ticking.isEmpty();
            }
        });
    }

    @Test
    public void guestsTabRemovesAPortionButKeepsTheLast() throws Exception {
        JsonObject cook = verifiedCook(this, "cook@appetit.test");
        String mealId = CookMealTest.placeMeal(this, cook, "Fish stew", "eat-out", 2, 12.5);
        logIn(cook, "cook@appetit.test");
        CookActiveV2 active = start(CookActiveV2.class);
        tabs(active, "Requests (0)", "Guests (0)");
        // The meal was placed with 2 servings, so 2 are left before any removal.
        assertEquals("2 " + app.getString(R.string.meals_left), text(active, R.id.tv_cook_active_meals_left));
        click(active, R.id.btn_cook_active_remove_portion);
        assertEquals(app.getString(R.string.are_you_sure_remove_portion), confirm(this));
        // After the yes, one portion is removed: the screen and the backend both show 1.
        assertEquals(app.getString(R.string.portion_deleted), ok(this));
        assertEquals("1 " + app.getString(R.string.meals_left), text(active, R.id.tv_cook_active_meals_left));
        assertEquals(1, backend.meals.get(mealId).get("available_number_of_servings").getAsInt());
        // the same screen counts the portion removed
        click(active, R.id.btn_cook_active_remove_portion);
        assertEquals(app.getString(R.string.at_least_one_active_portion), ok(this));

        // A new screen, which knows the count only from the backend, also refuses to remove the
        // last portion.
        CookActiveV2 again = start(CookActiveV2.class);
        tabs(again, "Requests (0)", "Guests (0)");
        click(again, R.id.btn_cook_active_remove_portion);
        assertEquals(app.getString(R.string.at_least_one_active_portion), ok(this));
        // The refused removals leave the backend at 1.
        assertEquals(1, backend.meals.get(mealId).get("available_number_of_servings").getAsInt());
    }

    @Test
    public void guestsTabOpensTheMealsChat() throws Exception {
        JsonObject cook = verifiedCook(this, "cook@appetit.test");
        String mealId = CookMealTest.placeMeal(this, cook, "Fish stew", "eat-out", 4, 12.5);
        logIn(cook, "cook@appetit.test");
        CookActiveV2 empty = start(CookActiveV2.class);
        tabs(empty, "Requests (0)", "Guests (0)");
        // With no confirmed guest, the guests tab's chat button is not shown.
        assertTrue(!empty.findViewById(R.id.btn_cook_guests_chat).isShown());

        accept(this, cook, book(this, guestWithCard(this, "gina@appetit.test", "Gina"), mealId, 1), 1);
        CookActiveV2 active = start(CookActiveV2.class);
        tabs(active, "Requests (0)", "Guests (1)");
        click(active, R.id.btn_cook_guests_chat);
        Chat chat = follow(active, Chat.class);
        // The chat gets the meal as JSON in key_object, which holds the title in quotes.
        assertTrue(chat.getIntent().getStringExtra("key_object").contains("\"Fish stew\""));
        // The chat's toolbar shows the cook's first name as registered.
        assertEquals("Carla", text(chat, R.id.toolbar_title));
    }

    // --- Steps and set-up (the static ones serve CookMealTest too) ---

    /** The device passes to another user, who logs in after a log-out as the app's does. */
    private void switchTo(JsonObject session, String email) {
        // All preferences are cleared before the new login, so none of the previous user's flags
        // stay behind.
        Prefs.clearAllPreferences(app);
        logIn(session, email);
    }

    /** Both users become Facebook users with this many friends in common in the backend's graph stand-in. */
    private void commonFacebookFriends(JsonObject one, JsonObject other, int count) throws Exception {
        // Each friend is a newly registered user given a Facebook id; the test expects six more
        // users.
        List<String> friends = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            friends.add(facebookId(registerUser("friend" + i + "@appetit.test", "secret", "Friend" + i)));
        }
        // The backend's maps are written under its monitor, as elsewhere in these tests.
        synchronized (backend) {
            // Both users map to the same list, so all count friends are shared.
            backend.facebookFriends.put(facebookId(one), friends);
            backend.facebookFriends.put(facebookId(other), friends);
        }
    }

    /** Gives the user a Facebook id, as a Facebook login would; returns it. */
    private String facebookId(JsonObject session) {
        // The Facebook id is "fb" followed by the user id: user 7 gets "fb7".
        String id = session.get("userID").getAsString();
        synchronized (backend) {
            backend.users.get(id).addProperty("fb_uid", "fb" + id);
        }
        return "fb" + id;
    }

    /** The running countdown threads of guest details screens. */
    private static Set<Thread> countdowns() {
        // Matches by class-name prefix, so nested and anonymous thread classes, whose names start
        // with "GuestInfoV2$", are caught too.
        Set<Thread> threads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith(GuestInfoV2.class.getName())) {
                threads.add(thread);
            }
        }
        return threads;
    }

    /** Opens the first row of the requests tab, once the tabs show the title. */
    private GuestInfoV2 requestRow(CookActiveV2 active, String... titles) throws Exception {
        // Waiting for the tab titles first makes sure the request list has been rebuilt and has a
        // first row to click.
        tabs(active, titles);
        ((RecyclerView) active.findViewById(R.id.rv_cook_active_requests)).getChildAt(0).performClick();
        return follow(active, GuestInfoV2.class);
    }

    /** The drawable the logged-in guest's only booking shows as its status in My bookings. */
    private int myBookingStatusIcon() throws Exception {
        MyBookingsV2 bookings = start(MyBookingsV2.class);
        final RecyclerView rows = (RecyclerView) bookings.findViewById(R.id.rv_my_bookings);
        waitUntil("the booking", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The guest has one booking, so the list must hold exactly one row.
                return rows.getChildCount() == 1;
            }
        });
        ImageView status = (ImageView) rows.getChildAt(0).findViewById(R.id.item_iv_my_bookings_meal_status);
        // Returns the resource id the status drawable came from, or 0 when there is none, so it
        // can be compared with R.drawable ids.
        return status.getDrawable() == null ? 0 : shadowOf(status.getDrawable()).getCreatedFromResId();
    }

    /** The live one-second refresh threads of requests tabs. */
    private static int refreshThreads() {
        // Counts live threads whose class name starts with the requests tab's class name, which
        // covers its nested thread classes.
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith(CookActiveRequestsTabV2.class.getName())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Waits until the number of refresh threads equals count exactly, neither more nor fewer.
     */
    private void refreshThreads(final int count) throws Exception {
        waitUntil(count + " refresh threads", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return refreshThreads() == count;
            }
        });
    }

    /** Waits until CookActiveV2 shows exactly these tabs. */
    private void tabs(CookActiveV2 active, final String... titles) throws Exception {
        final ViewPager pager = (ViewPager) active.findViewById(R.id.pager);
        waitUntil("the tabs " + Arrays.toString(titles), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // An adapter that is not set yet, or has a different number of pages, fails the
                // check; the titles must then match in order.
                if (pager.getAdapter() == null || pager.getAdapter().getCount() != titles.length) {
                    return false;
                }
                for (int i = 0; i < titles.length; i++) {
                    if (!titles[i].equals(pager.getAdapter().getPageTitle(i).toString())) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /** The text of the popup shown last, which is then closed, so that the next one can be told apart. */
    static String closePopup(ScreenTest test) throws Exception {
        // The latest dialog is dismissed after its text is read, so a later call cannot read it
        // again.
        String text = test.popup();
        ShadowDialog.getLatestDialog().dismiss();
        return text;
    }

    /** Confirms the yes/no popup shown last and returns its question; what follows comes on the next idle. */
    static String confirm(ScreenTest test) throws Exception {
        String text = test.popup();
        // Only the positive button is pressed; the main looper is not idled, so its effects come
        // with the caller's next idle.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_positive).performClick();
        return text;
    }

    /** Presses OK on the popup shown last and returns its text. */
    static String ok(ScreenTest test) throws Exception {
        String text = test.popup();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick();
        // Unlike confirm, this idles the main looper, so whatever the OK starts has run before the
        // caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return text;
    }

    /** A small PNG picture in the app's files, of a colour its name gives. */
    static File png(String name) throws Exception {
        // The same name writes the same file again, so each name gives exactly one file.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name + ".png");
        // A 16×9 RGB picture filled with one colour taken from the name's hashCode; Color(int)
        // keeps the low 24 bits, so different names nearly always give different bytes.
        BufferedImage image = new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB);
        Graphics2D paint = image.createGraphics();
        paint.setColor(new Color(name.hashCode()));
        paint.fillRect(0, 0, 16, 9);
        ImageIO.write(image, "png", file);
        return file;
    }

    /**
     * The host's part of a gallery pick: in the photo dialog the screen shows, choose "select",
     * answer the ACTION_PICK with a new picture's file address, for which the device's content
     * resolver gives no cursor, and wait until the screen has stored it under countKey.
     */
    static void galleryPhoto(ScreenTest test, Activity screen, final String countKey) throws Exception {
        // The count is read before the pick, so the wait below knows what value to expect.
        final int before = Integer.parseInt(Prefs.readFromPreferences(test.app, countKey, "0"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_photo_select).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Also removes the pick intent from the started-activities queue, so a later
        // getNextStartedActivity returns the next screen and not this pick.
        shadowOf(screen).getNextStartedActivity();
        // The file name comes from the current count, for example "picked0.png" for the first
        // photo.
        Uri uri = Uri.fromFile(png("picked" + before));
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        test.waitUntil("the picked photo", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Reads the preference from the application again on every poll until the count
                // has gone up by exactly one.
                return Integer.parseInt(Prefs.readFromPreferences(RuntimeEnvironment.getApplication(), countKey, "0")) == before + 1;
            }
        });
    }

    /** Clicks the drawer's cook row and opens the screen it routes to after GET /me. */
    static <T extends Activity> T drawerCook(Activity from, Class<T> screen) throws Exception {
        RecyclerView rows = (RecyclerView) from.findViewById(R.id.drawer_list);
        // Row 1 of the drawer list is the cook row, which routes after the user data arrives.
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent next = null;
        // Polls for up to ten seconds, idling 100 ms of main-looper time each round.
        long end = System.currentTimeMillis() + 10000;
        while (next == null && System.currentTimeMillis() < end) {
            // the drawer starts the screen 230 ms after the answer
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(from).getNextStartedActivity();
            Thread.sleep(20);
        }
        // Fails when nothing started in time, or when the wrong screen started, before building
        // the screen from the intent.
        assertNotNull("no screen started from the drawer", next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** The staff user of settings.properties, registered on first use. */
    static JsonObject staff(ScreenTest test) throws Exception {
        // Tries to log in first, so the staff user is registered only once per backend.
        JsonObject login = test.api("POST", "v1/user/login", null, "email", "staff@appetit.test", "password", "secret");
        if (login.has("accessToken")) {
            // The login answer has no userID, so its id is copied there to give it the same shape
            // as registerUser's session.
            login.addProperty("userID", login.get("id").getAsString());
            return login;
        }
        // If the login had no access token, the staff user is registered instead.
        return test.registerUser("staff@appetit.test", "secret", "Stella");
    }

    /** A user whose cook request staff took over and approved, as the staff screens call it. */
    static JsonObject verifiedCook(ScreenTest test, String email) throws Exception {
        JsonObject cook = test.registerUser(email, "secret", "Carla");
        // The request goes out with a title, a description, a time and an address, as the
        // verification screens send them.
        test.api("POST", "v1/cook-request", cook, "title", "Risotto", "meal_description", "Creamy rice",
                "verification_time", "Monday 10:00", "address", "Main Street 1", "postal_code", "10000");
        String id = cook.get("userID").getAsString();
        JsonObject staff = staff(test);
        String token = staff.get("accessToken").getAsString();
        String staffId = staff.get("userID").getAsString();
        Answer<CookRequestTakeoverResponse> takeover = new Answer<>();
        // Staff takes over the request first; the empty string is passed as given.
        APIManager.getAPIService(test.app).takeoverCookRequest(token, staffId, id, "", takeover);
        takeover.await(test);
        String mealId = null;
        // The request's meal_id is needed for the approval; if the user has several requests, the
        // last one found wins.
        for (JsonObject request : test.backend.cookRequests.values()) {
            if (request.get("user_id").getAsString().equals(id)) {
                mealId = request.get("meal_id").getAsString();
            }
        }
        Answer<CookRequestTakeoverResponse> approve = new Answer<>();
        // Approving with "approved" makes the user a verified cook; the 5 and the note are passed
        // as given.
        APIManager.getAPIService(test.app).completeCookRequest(token, staffId, id, "approved", mealId, 5, "Clean kitchen", approve);
        approve.await(test);
        return cook;
    }

    /** A user with a card, which the test stores with the billing sandbox's test nonce. */
    static JsonObject guestWithCard(ScreenTest test, String email, String firstName) throws Exception {
        JsonObject guest = test.registerUser(email, "secret", firstName);
        // Stores a card for the guest through the payment-method call, with the nonce given in the
        // class comment.
        test.api("POST", "v1/payment/payment-method", guest, "payment_method_nonce", "fake-valid-nonce");
        return guest;
    }

    /** The guest books portions of the meal through the API as BookingRequest calls it; returns the order id. */
    static String book(ScreenTest test, JsonObject guest, String mealId, int portions) throws Exception {
        // The guest's booking; the order's id comes back as orderID.
        return test.api("POST", "v1/order", guest, "meal_id", mealId, "number_of_servings", String.valueOf(portions))
                .get("orderID").getAsString();
    }

    /** The cook accepts the order through the API as GuestInfoV2 calls it. */
    static void accept(ScreenTest test, JsonObject cook, String orderId, int portions) throws Exception {
        // Sends "cook_approved" with the number of portions accepted, then waits for the answer.
        Answer<KeyMessageResponse> accepted = new Answer<>();
        APIManager.getAPIService(test.app).orderAccept(cook.get("accessToken").getAsString(), cook.get("userID").getAsString(),
                orderId, "cook_approved", portions, accepted);
        accepted.await(test);
    }

    /** A Retrofit callback a test waits on. */
    static class Answer<T> implements Callback<T> {
        /**
         * The fields are volatile so the waiting thread sees what the callback thread wrote.
         */
        volatile T value;
        volatile RetrofitError error;
        volatile boolean done;

        @Override
        public void success(T t, Response response) {
            value = t;
            // done is written after value, so a reader that sees done also sees the result.
            done = true;
        }

        @Override
        public void failure(RetrofitError e) {
            error = e;
            // A failure also sets done, so await stops waiting and rethrows it.
            done = true;
        }

        /**
         * Waits until either callback has run; a failure is thrown as the RetrofitError, otherwise
         * the value is returned, which may be null.
         */
        T await(ScreenTest test) throws Exception {
            test.waitUntil("an answer", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return done;
                }
            });
            if (error != null) {
                throw error;
            }
            return value;
        }
    }
}
