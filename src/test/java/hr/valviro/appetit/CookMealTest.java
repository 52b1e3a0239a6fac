/*
 * Robolectric tests that drive a verified cook's meal screens and then check what reached the test
 * backend's meals, shares and pictures maps. Before every test a fresh verified cook is made and
 * logged in. Each test starts activities, types, clicks and follows the intents they start, then
 * reads preferences through pref() or backend entries keyed by the createdMealId extra. The
 * helpers at the end fill the new-meal form through its real date and time dialogs and spinners,
 * drag list rows with timed touch events, and place meals straight through the API service.
 * placeMeal and shows are static so CookTest reuses them. The form's price spinner is filled only
 * once settings arrive, so tests wait in settingsLoaded before choosing a price.
 */
package hr.valviro.appetit;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.Callable;

import hr.valviro.appetit.activities.Cook;
import hr.valviro.appetit.activities.CookActiveV2;
import hr.valviro.appetit.activities.CreateNewMeal;
import hr.valviro.appetit.activities.DietTags;
import hr.valviro.appetit.activities.GuestRating;
import hr.valviro.appetit.activities.MainActivity;
import hr.valviro.appetit.activities.Meal;
import hr.valviro.appetit.activities.MealEditPhotos;
import hr.valviro.appetit.activities.MealPlaced;
import hr.valviro.appetit.api.APIManager;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.models.MealCreatedResponse;
import hr.valviro.appetit.other.AppetitShareDialog;

import retrofit.mime.TypedFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A verified cook's meals: history, placing, diet tags, photos, re-use, sharing, ending. */
public class CookMealTest extends ScreenTest {

    /**
     * Session of the cook made in logInAsCook; its accessToken and userID are what placeMeal
     * sends, so it is rebuilt for every test.
     */
    private JsonObject cook;

    /**
     * Runs before each test: registers and verifies a cook through the staff API calls in
     * CookTest, logs that session in, then grants storage access.
     */
    @Before
    public void logInAsCook() throws Exception {
        cook = CookTest.verifiedCook(this, "cook@appetit.test");
        logIn(cook, "cook@appetit.test");
        // With both storage permissions granted, the photo buttons open the photo dialog straight
        // away, which is what CookTest.galleryPhoto expects, instead of first asking for
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void cookShowsTheCookingHistory() throws Exception {
        // Started before any meal exists, so the history answer is empty and the no-content holder
        // has to be shown.
        final Cook empty = start(Cook.class);
        waitUntil("the empty history", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return empty.findViewById(R.id.no_content_holder).isShown();
            }
        });

        // a meal whose photos are gone comes with an empty photo list
        BookingTest.withoutPhotos(backend, placeMeal(this, cook, "Fish stew", "eat-out", 2, 12.5));
        // A second Cook screen, started after the meal was placed, so it loads a history that has
        // one row.
        final Cook screen = start(Cook.class);
        final RecyclerView meals = (RecyclerView) screen.findViewById(R.id.rv_meals);
        waitUntil("the history", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The adapter is set only once the history answer is handled; the test then
                // expects exactly the one placed meal as a row.
                return meals.getAdapter() != null && meals.getChildCount() == 1;
            }
        });
        View row = meals.getChildAt(0);
        // The row shows the title and the price exactly as placed: the double 12.5 appears as
        // "12.5".
        assertEquals("Fish stew", ((TextView) row.findViewById(R.id.item_tv_cook_history_meal_name)).getText().toString());
        assertEquals("12.5", ((TextView) row.findViewById(R.id.item_tv_cook_history_meal_price)).getText().toString());
        // No guest booked the meal, so the sold-portions line starts with 0.
        assertEquals("0 " + app.getString(R.string.sold_portions),
                ((TextView) row.findViewById(R.id.item_tv_cook_history_portions)).getText().toString());
    }

    @Test
    public void createNewMealPostsTheMealAndGuestsSeeIt() throws Exception {
        // Full path: Cook home, new-meal form, MealPlaced, then a guest's main screen that lists
        // the meal.
        Cook home = start(Cook.class);
        click(home, R.id.btn_cook_create_new_meal);
        final CreateNewMeal form = follow(home, CreateNewMeal.class);
        // The price spinner has no adapter until settings are loaded; choosing a price before that
        // would select nothing.
        settingsLoaded(form);
        type(form, R.id.et_new_meal_name, "Fish stew");
        type(form, R.id.et_new_meal_description, "Catch of the day");
        // Three days ahead keeps the date inside the form's allowed range; the returned Calendar
        // is used later to build the expected date string.
        Calendar day = pickDate(form, 3);
        // The meal starts at 19:30 and booking closes at 18:00, before the meal starts.
        pickTime(form, R.id.btn_new_meal_time_of_meal_time_picker, 19, 30);
        pickTime(form, R.id.btn_new_meal_booking_ends_time_picker, 18, 0);
        // Spinners are chosen by position, not by value: position 4 gives the 4 servings checked
        // on the backend, and price position 2 gives the base price of 5.
        choose(form, R.id.spinner_new_meal_portions, 4);
        choose(form, R.id.spinner_new_meal_prices, 2);
        // The form shows the base price "5 €" and a final price of 5.5, but the backend receives
        // only the base, 5.0.
        assertEquals("5 €", text(form, R.id.tv_new_meal_price));
        assertEquals("5.5", text(form, R.id.tv_new_meal_final_price));
        click(form, R.id.btn_new_meal_upload_photo);
        // Answers the photo dialog and the gallery pick, then waits until imgMealCount goes up by
        // one.
        CookTest.galleryPhoto(this, form, "imgMealCount");
        click(form, R.id.btn_new_meal_place_meal);

        MealPlaced placed = follow(form, MealPlaced.class);
        // Placing the meal leaves "1" in the activeMeal preference.
        assertEquals("1", pref("activeMeal"));
        // MealPlaced gets the new meal's id as the createdMealId extra, which is also the key of
        // backend.meals.
        JsonObject meal = backend.meals.get(placed.getIntent().getStringExtra("createdMealId"));
        assertEquals("Fish stew", meal.get("title").getAsString());
        // The take-out button was never pressed, so the meal goes out with the type eat-out.
        assertEquals("eat-out", meal.get("type").getAsString());
        assertEquals(4, meal.get("number_of_servings").getAsInt());
        assertEquals(5.0, meal.get("meal_price").getAsDouble(), 0);
        // The backend stores each moment as "yyyy-MM-dd HH:mm:ss"; with the picked day the
        // expected strings end in 19:30:00 and 18:00:00.
        String date = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
        assertEquals(date + " 19:30:00", meal.get("meal_start_at").getAsString());
        assertEquals(date + " 18:00:00", meal.get("available_to_request_until").getAsString());
        assertEquals(1, meal.getAsJsonArray("gallery_photos").size());

        // From here the app runs as a newly registered guest, who should find the cook's meal.
        logIn(registerUser("guest@appetit.test", "secret", "Gina"), "guest@appetit.test");
        // Location is turned on in the shadow LocationManager, so MainActivity takes the location
        // path that needs the wait below.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        final MainActivity main = start(MainActivity.class);
        // without a location fix the meals come after 5 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // After the main looper has been moved six seconds on, the meals have been asked for; the
        // test then searches the whole window for the title.
        waitUntil("the meal on the guest's eat-out tab", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shows(main.getWindow().getDecorView(), "Fish stew");
            }
        });
    }

    @Test
    public void createNewMealRequiresItsFieldsOffersFifteenDaysAndSendsTheChosenType() throws Exception {
        // Starts the form directly, without the Cook home, to test its validation, its date range
        // and the take-out type.
        CreateNewMeal form = start(CreateNewMeal.class);
        settingsLoaded(form);
        click(form, R.id.btn_new_meal_place_meal);
        // An empty form is refused with the marked_required popup. closePopup dismisses it, so the
        // next check reads a new popup and not this one.
        assertEquals(app.getString(R.string.marked_required), CookTest.closePopup(this));
        type(form, R.id.et_new_meal_name, "Noodle box");
        type(form, R.id.et_new_meal_description, "Wok noodles to take home");
        click(form, R.id.btn_new_meal_upload_photo);
        CookTest.galleryPhoto(this, form, "imgMealCount");
        // Name, description and a photo are still not enough: with no date or times the same popup
        // comes back.
        click(form, R.id.btn_new_meal_place_meal);
        assertEquals(app.getString(R.string.marked_required), CookTest.closePopup(this));

        click(form, R.id.choose_date_button);
        // The date picker lives in a DialogFragment tagged "date_picker"; its dialog exposes the
        // DatePicker's limits.
        DatePickerDialog dates = (DatePickerDialog) ((DialogFragment) form.getSupportFragmentManager()
                .findFragmentByTag("date_picker")).getDialog();
        // Today at midnight, with all smaller fields cleared, is the earliest day the picker
        // allows.
        Calendar first = Calendar.getInstance();
        first.set(Calendar.HOUR_OF_DAY, 0);
        first.set(Calendar.MINUTE, 0);
        first.set(Calendar.SECOND, 0);
        first.set(Calendar.MILLISECOND, 0);
        Calendar last = (Calendar) first.clone();
        // The upper limit is one millisecond before midnight sixteen days ahead. If today is day
        // D, the last moment allowed is D+15 at 23:59:59.999, so fifteen days after today can be
        // picked.
        last.add(Calendar.DATE, 16);
        assertEquals(first.getTimeInMillis(), dates.getDatePicker().getMinDate());
        assertEquals(last.getTimeInMillis() - 1, dates.getDatePicker().getMaxDate());
        // Closing this dialog lets pickDate open and use a new one.
        dates.dismiss();

        // Switching to take-out shows the take-out end time row, which eat-out does not have.
        click(form, R.id.btn_layout_take_out);
        assertTrue(form.findViewById(R.id.new_meal_takeout_ends_holder).isShown());
        // In take-out mode the portions spinner offers 13 entries.
        assertEquals(13, ((Spinner) form.findViewById(R.id.spinner_new_meal_portions)).getAdapter().getCount());
        // Fifteen days ahead is the last day inside the range checked above.
        Calendar day = pickDate(form, 15);
        // Position 10 of the portions spinner gives the 10 servings checked on the backend.
        choose(form, R.id.spinner_new_meal_portions, 10);
        choose(form, R.id.spinner_new_meal_prices, 1);
        // The meal count is taken before the attempt so the test can show that a refused form
        // posts nothing.
        int meals = backend.meals.size();
        click(form, R.id.btn_new_meal_place_meal);
        assertEquals("no meal time or booking end", app.getString(R.string.marked_required), CookTest.closePopup(this));
        assertEquals(meals, backend.meals.size());
        pickTime(form, R.id.btn_new_meal_time_of_meal_time_picker, 12, 0);
        pickTime(form, R.id.btn_new_meal_booking_ends_time_picker, 11, 0);
        // Only take-out has this third time; it goes to the backend as meal_end_at.
        pickTime(form, R.id.btn_new_meal_takeout_ends_time_picker, 14, 15);
        click(form, R.id.btn_new_meal_place_meal);

        MealPlaced placed = follow(form, MealPlaced.class);
        JsonObject meal = backend.meals.get(placed.getIntent().getStringExtra("createdMealId"));
        // The take-out choice reaches the backend as the type "take-out".
        assertEquals("take-out", meal.get("type").getAsString());
        assertEquals(10, meal.get("number_of_servings").getAsInt());
        String date = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
        assertEquals(date + " 12:00:00", meal.get("meal_start_at").getAsString());
        assertEquals(date + " 14:15:00", meal.get("meal_end_at").getAsString());
    }

    @Test
    public void dietTagsComeFromTheServerAndReturnToTheForm() throws Exception {
        // Built with a controller so the form can later be paused and resumed, which is how it
        // comes back to the front after DietTags finishes.
        ActivityController<CreateNewMeal> controller = Robolectric.buildActivity(CreateNewMeal.class).setup();
        CreateNewMeal form = controller.get();
        click(form, R.id.btn_new_meal_plus_diet_tags);
        DietTags tags = follow(form, DietTags.class);
        final RecyclerView rows = (RecyclerView) tags.findViewById(R.id.rv_diet_tags);
        waitUntil("the diet tags", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The diet tag screen lists the six tags the server returns; rows exist only after
                // that answer.
                return rows.getChildCount() == 6;
            }
        });
        // Rows 1 and 2 are chosen; the form then shows them as "Vegan" and "Gluten free".
        rows.getChildAt(1).performClick();
        rows.getChildAt(2).performClick();
        click(tags, R.id.btn_diet_tags_done);
        // Done closes DietTags and leaves the choice for the form to read.
        assertTrue(tags.isFinishing());

        // Pausing and resuming is what brings the form back to the front here; it then shows the
        // chosen tags once the main looper has run.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView chosen = (RecyclerView) form.findViewById(R.id.rv_new_meal_diet_tags);
        // Only the two chosen tags are listed on the form, and the button to edit them appears.
        assertEquals(2, chosen.getChildCount());
        assertTrue(shows(chosen, "Vegan"));
        assertTrue(shows(chosen, "Gluten free"));
        assertTrue(form.findViewById(R.id.btn_new_meal_edit_diet_tags).isShown());

        click(form, R.id.btn_new_meal_edit_diet_tags);
        DietTags again = follow(form, DietTags.class);
        final RecyclerView restored = (RecyclerView) again.findViewById(R.id.rv_diet_tags);
        waitUntil("the diet tags", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return restored.getChildCount() == 6;
            }
        });
        // Opening DietTags again restores the choice: chosen row 1 shows its check mark, while row
        // 0, never chosen, shows none.
        assertTrue(restored.getChildAt(1).findViewById(R.id.img_item_diet_tag_check).isShown());
        assertTrue(!restored.getChildAt(0).findViewById(R.id.img_item_diet_tag_check).isShown());
    }

    @Test
    public void mealEditPhotosReordersAndDeletesAndTheFormUploadsThatOrder() throws Exception {
        // A controller-built form, so it can be resumed after MealEditPhotos finishes and then
        // keep the edited photo order.
        ActivityController<CreateNewMeal> controller = Robolectric.buildActivity(CreateNewMeal.class).setup();
        CreateNewMeal form = controller.get();
        settingsLoaded(form);
        click(form, R.id.btn_new_meal_upload_photo);
        CookTest.galleryPhoto(this, form, "imgMealCount");
        GridLayout grid = (GridLayout) form.findViewById(R.id.gl_new_meal);
        // Two more photos after the first, three in all, stored under imgMealPath1 to
        // imgMealPath3.
        for (int i = 0; i < 2; i++) {
            // the grid's tiles after the photos: upload, then edit
            grid.getChildAt(grid.getChildCount() - 2).performClick();
            CookTest.galleryPhoto(this, form, "imgMealCount");
        }
        // The three paths are kept before the edit so the reordering can be checked against them.
        String[] picked = {pref("imgMealPath1"), pref("imgMealPath2"), pref("imgMealPath3")};
        // The grid's last tile opens MealEditPhotos.
        grid.getChildAt(grid.getChildCount() - 1).performClick();

        MealEditPhotos edit = follow(form, MealEditPhotos.class);
        RecyclerView rows = (RecyclerView) edit.findViewById(R.id.rv_meal_edit_photos);
        assertEquals(3, rows.getAdapter().getItemCount());
        // With three photos the add button on the edit screen is hidden; it comes back after one
        // is deleted.
        assertEquals(View.GONE, edit.findViewById(R.id.btn_new_meal_edit_photos_upload_plus).getVisibility());
        // Dragging row 0 onto row 1 swaps the first two entries in the preferences: path 1 now
        // holds the second pick, path 2 the first, and path 3 is unchanged.
        drag(rows, 0, 1);
        assertEquals(picked[1], pref("imgMealPath1"));
        assertEquals(picked[0], pref("imgMealPath2"));
        assertEquals(picked[2], pref("imgMealPath3"));
        // The third row may not be laid out yet; scrolling to it and idling makes sure its view
        // holder exists before its delete button is pressed.
        rows.scrollToPosition(2);
        shadowOf(Looper.getMainLooper()).idle();
        rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.item_edit_photo_delete_btn).performClick();
        // The delete asks for confirmation; after the yes the count falls to 2.
        CookTest.confirm(this);
        assertEquals("2", pref("imgMealCount"));
        assertTrue(edit.findViewById(R.id.btn_new_meal_edit_photos_upload_plus).isShown());
        click(edit, R.id.btn_new_meal_edit_photos_upload_plus);
        // Adds a photo again from the edit screen, which brings the list back to three.
        CookTest.galleryPhoto(this, edit, "imgMealCount");
        assertEquals(3, rows.getAdapter().getItemCount());
        click(edit, R.id.btn_new_meal_edit_photos_done);
        assertTrue(edit.isFinishing());

        // The form comes back after the edit screen finishes and works with the edited photo list.
        controller.pause().resume();
        type(form, R.id.et_new_meal_name, "Fish stew");
        type(form, R.id.et_new_meal_description, "Catch of the day");
        MealPlaced placed = fillAndPlace(form);
        JsonArray photos = backend.meals.get(placed.getIntent().getStringExtra("createdMealId")).getAsJsonArray("gallery_photos");
        assertEquals(3, photos.size());
        // Uploaded photos follow the edited order: the server's first photo has the bytes of the
        // second pick and its second photo has the bytes of the first.
        assertTrue(Arrays.equals(Files.readAllBytes(new File(picked[1]).toPath()), stored(photos.get(0))));
        assertTrue(Arrays.equals(Files.readAllBytes(new File(picked[0]).toPath()), stored(photos.get(1))));
        // The two stored pictures differ, so the order check above can tell the photos apart.
        assertTrue(!Arrays.equals(stored(photos.get(0)), stored(photos.get(1))));
    }

    @Test
    public void historyRowReopensThePastMealFilledAndPostsItAgain() throws Exception {
        // The past meal gets placeMeal's fixed description "Made at home", diet id 2 and one
        // picture.
        String pastId = placeMeal(this, cook, "Fish stew", "eat-out", 2, 12.5);
        final Cook home = start(Cook.class);
        final RecyclerView meals = (RecyclerView) home.findViewById(R.id.rv_meals);
        waitUntil("the history", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return meals.getChildCount() == 1;
            }
        });
        // Tapping a history row opens the form with that meal's id in the mealId extra.
        meals.getChildAt(0).performClick();

        CreateNewMeal form = follow(home, CreateNewMeal.class);
        assertEquals(pastId, form.getIntent().getStringExtra("mealId"));
        settingsLoaded(form);
        // The form loads the past meal's picture and stores it as a photo, so imgMealCount becomes
        // "1".
        waitUntil("the past meal's photo", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pref("imgMealCount").equals("1");
            }
        });
        assertEquals("Fish stew", text(form, R.id.et_new_meal_name));
        assertEquals("Made at home", text(form, R.id.et_new_meal_description));
        // placeMeal starts its meals at noon, so the copied meal shows "12:00".
        assertEquals("12:00", text(form, R.id.tv_new_meal_time_of_meal));
        // Diet id 2, sent by placeMeal, is shown on the form as "Vegan".
        assertTrue(shows(form.findViewById(R.id.rv_new_meal_diet_tags), "Vegan"));
        MealPlaced placed = fillAndPlace(form);

        JsonObject meal = backend.meals.get(placed.getIntent().getStringExtra("createdMealId"));
        // Placing again makes a new meal with its own id instead of changing the past one.
        assertTrue(!pastId.equals(meal.get("id").getAsString()));
        assertEquals("Fish stew", meal.get("title").getAsString());
        assertEquals("eat-out", meal.get("type").getAsString());
        // The copied diet goes out again with id "2", together with the one copied picture.
        assertEquals("2", meal.getAsJsonArray("diets").get(0).getAsString());
        assertEquals(1, meal.getAsJsonArray("gallery_photos").size());
    }

    @Test
    public void mealPlacedSharesOnFacebookAfterThePublishPermission() throws Exception {
        String mealId = placeMeal(this, cook, "Fish stew", "eat-out", 2, 12.5);
        // Without the userFb preference MealPlaced hides the Facebook share row.
        assertEquals(View.GONE, start(MealPlaced.class, new Intent(app, MealPlaced.class).putExtra("createdMealId", mealId))
                .findViewById(R.id.meal_placed_share_facebook_holder).getVisibility());
        // as the Facebook sign-in leaves it
        Prefs.save(app, "userFb", "true");
        // A new MealPlaced instance is started so the screen reads userFb, which is now set.
        MealPlaced placed = start(MealPlaced.class, new Intent(app, MealPlaced.class).putExtra("createdMealId", mealId));
        click(placed, R.id.btn_meal_placed_share_facebook);
        // Sharing first starts the Facebook login for a result, asking only for the
        // publish_actions permission.
        ShadowActivity.IntentForResult signIn = shadowOf(placed).getNextStartedActivityForResult();
        assertEquals(LoginManager.ACTION_LOGIN, signIn.intent.getAction());
        assertEquals(Arrays.asList("publish_actions"), signIn.intent.getStringArrayListExtra("permissions"));
        // Feeding back an OK result with a token lets the screen go on to its share dialog.
        shadowOf(placed).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("token", "publish-token"));

        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share instanceof AppetitShareDialog && share.isShowing());
        // Share with an empty description keeps the dialog open and sends nothing.
        share.findViewById(R.id.btn_share_dialog_share).performClick();
        assertTrue(share.isShowing());
        assertTrue(backend.shares.isEmpty());
        ((EditText) share.findViewById(R.id.et_share_dialog_description)).setText("Come and taste it");
        share.findViewById(R.id.btn_share_dialog_share).performClick();
        assertEquals(app.getString(R.string.meal_shared), CookTest.ok(this));
        // The single share stored holds the meal id and the message typed in the dialog.
        JsonObject shared = backend.shares.values().iterator().next();
        assertEquals(mealId, shared.get("meal_id").getAsString());
        assertEquals("Come and taste it", shared.get("message").getAsString());
        // After the share's OK popup, the screen goes to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(placed).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ownActiveMealIsCancelledBeforeItsStartAndEndedWithGuestsAfter() throws Exception {
        String mealId = placeMeal(this, cook, "Fish stew", "eat-out", 2, 12.5);
        // The meal placed above starts tomorrow, so its screen offers a cancel.
        Meal meal = ownActiveMeal();
        assertTrue(meal.findViewById(R.id.btn_meal_cancel_holder).isShown());
        click(meal, R.id.btn_meal_cancel);
        // Before the start, with no guests, the button cancels the meal: the question is
        // cancel_meal_description and the meal's status becomes "cancelled".
        assertEquals(app.getString(R.string.cancel_meal_description), CookTest.confirm(this));
        assertEquals("Your meal has been cancelled and your guests have been told.", CookTest.ok(this));
        assertEquals(MainActivity.class.getName(), shadowOf(meal).getNextStartedActivity().getComponent().getClassName());
        assertEquals("cancelled", backend.meals.get(mealId).get("status").getAsString());

        // This meal started ten minutes ago (600000 ms). placeMeal then sets booking to end an
        // hour after now, so the guest can still book.
        String startedId = placeMeal(this, cook, "Lunch", "eat-out", 2, 10, new Date(System.currentTimeMillis() - 600000));
        JsonObject guest = CookTest.guestWithCard(this, "guest@appetit.test", "Gina");
        // One portion is booked and accepted, so the meal has a guest.
        CookTest.accept(this, cook, CookTest.book(this, guest, startedId, 1), 1);
        Meal started = ownActiveMeal();
        click(started, R.id.btn_meal_cancel);
        // For a meal that has started and has a guest, the same button ends the meal:
        // end_meal_description is asked, and GuestRating opens with the guest's data in
        // key_object.
        assertEquals(app.getString(R.string.end_meal_description), CookTest.confirm(this));
        GuestRating rating = follow(started, GuestRating.class);
        assertTrue(rating.getIntent().getStringExtra("key_object").contains("Gina"));
        assertEquals("ended", backend.meals.get(startedId).get("status").getAsString());
    }

    // --- Steps ---

    /** Opens the cook's active meal from CookActiveV2's toolbar. */
    private Meal ownActiveMeal() throws Exception {
        // The active screen must load the meal's requests before the toolbar's meal button can
        // open its details.
        final CookActiveV2 active = start(CookActiveV2.class);
        waitUntil("the active meal", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getRequests stays null until the active meal's answer has been handled.
                return active.getRequests() != null;
            }
        });
        click(active, R.id.btn_toolbar_meal_details);
        return follow(active, Meal.class);
    }

    /** The bytes the server keeps for a photo it lists. */
    private byte[] stored(JsonElement photo) {
        // The backend keys stored pictures by the last segment of the "original" URL: for
        // ".../abc.png" the key is "abc.png".
        String url = photo.getAsJsonObject().get("original").getAsString();
        return backend.pictures.get(url.substring(url.lastIndexOf('/') + 1));
    }

    /** Long-presses a row and drags it over another, as a finger would. */
    private void drag(RecyclerView list, int from, int to) {
        // Both rows must be laid out, so from and to must be positions of visible children.
        View row = list.getChildAt(from);
        View target = list.getChildAt(to);
        // The finger starts at the middle of the source row and ends three quarters of the way
        // down the target, past its middle.
        float x = row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        float end = target.getTop() + target.getHeight() * 0.75f;
        // All events share this down time, as one gesture does.
        long down = SystemClock.uptimeMillis();
        // while dragging the list asks for a frame on every frame: frames come only as the clock moves
        ShadowChoreographer.setPaused(true);
        // Pressing down and then waiting 100 ms longer than the long-press timeout lets the list
        // start the drag.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // Ten moves, 20 ms apart, each one tenth of the way. With y = 50 and end = 170, step 5
        // puts the finger at 110.
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + (end - y) * step / 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // The finger lifts at the end point; 500 ms of idling lets the dropped row settle before
        // the frames start again.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, end, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Frames are let through again, so the drag-end work the list asked for can run.
        ShadowChoreographer.setPaused(false);
        // the frame asked for while paused comes with the next tick
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Chooses a date tomorrow, times, four portions and the second price, then places the meal. */
    private MealPlaced fillAndPlace(CreateNewMeal form) throws Exception {
        // Tomorrow is inside the allowed range; the times and positions are the same as in
        // createNewMealPostsTheMealAndGuestsSeeIt, so the meal is accepted.
        pickDate(form, 1);
        pickTime(form, R.id.btn_new_meal_time_of_meal_time_picker, 19, 30);
        pickTime(form, R.id.btn_new_meal_booking_ends_time_picker, 18, 0);
        choose(form, R.id.spinner_new_meal_portions, 4);
        choose(form, R.id.spinner_new_meal_prices, 2);
        click(form, R.id.btn_new_meal_place_meal);
        return follow(form, MealPlaced.class);
    }

    /** Whether a shown text view under the view holds the text. */
    static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            // A text view that is not shown does not count, even when its text matches.
            return view.isShown() && ((TextView) view).getText().toString().equals(text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Places a meal starting tomorrow at noon through the API as CreateNewMeal calls it; returns its id. */
    static String placeMeal(ScreenTest test, JsonObject cook, String title, String type, int servings, double price) throws Exception {
        // Only the hour and minute are set; seconds are dropped by the format, so the meal starts
        // at exactly 12:00:00 tomorrow.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, 1);
        start.set(Calendar.HOUR_OF_DAY, 12);
        start.set(Calendar.MINUTE, 0);
        return placeMeal(test, cook, title, type, servings, price, start.getTime());
    }

    static String placeMeal(ScreenTest test, JsonObject cook, String title, String type, int servings, double price, Date start) throws Exception {
        // The seconds are a literal "00", so whatever seconds the Date holds, the string ends in
        // ":00".
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:00");
        String begins = format.format(start);
        // Booking ends one hour after the later of the start and now. For tomorrow at 12:00 that
        // is tomorrow at 13:00; for a meal that started ten minutes ago it is one hour from now.
        String bookingEnds = format.format(new Date(Math.max(start.getTime(), System.currentTimeMillis()) + 3600000L));
        CookTest.Answer<MealCreatedResponse> created = new CookTest.Answer<>();
        // The same bookingEnds string fills two parameters. Every meal gets the description "Made
        // at home", diet 2 under meal_diets[0], and one PNG picture named after the title with
        // spaces turned into underscores.
        APIManager.getAPIService(test.app).mealCreateNew(cook.get("accessToken").getAsString(), cook.get("userID").getAsString(),
                title, type, "Made at home", servings, price, begins, bookingEnds, bookingEnds,
                Collections.singletonMap("meal_diets[0]", 2),
                Collections.singletonMap("meal_pictures[0]", new TypedFile("image/png", CookTest.png(title.replace(' ', '_')))), created);
        // Blocks until Retrofit answers, rethrows a RetrofitError on failure, and returns the new
        // meal's id.
        return created.await(test).getMeal().getId();
    }

    private void settingsLoaded(final CreateNewMeal form) throws Exception {
        waitUntil("the settings", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The prices spinner gets its adapter only from the loaded settings, so a non-null
                // adapter means they have arrived.
                return ((Spinner) form.findViewById(R.id.spinner_new_meal_prices)).getAdapter() != null;
            }
        });
    }

    /** Picks the date some days ahead in the DatePickerFragment; returns it. */
    private Calendar pickDate(CreateNewMeal form, int daysAhead) {
        // Opens the date fragment, sets the day through the dialog's own updateDate, then presses
        // its positive button so the form's date callback runs.
        click(form, R.id.choose_date_button);
        DatePickerDialog dialog = (DatePickerDialog) ((DialogFragment) form.getSupportFragmentManager()
                .findFragmentByTag("date_picker")).getDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, daysAhead);
        // Calendar months start at 0, as updateDate expects, so the fields go in unchanged.
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling hands the dialog's result to the form before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
        // The returned Calendar keeps the current time of day; callers use only its date.
        return day;
    }

    private void pickTime(CreateNewMeal form, int picker, int hour, int minute) {
        click(form, picker);
        // The time button shows a TimePickerDialog, which is then the latest dialog.
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void choose(CreateNewMeal form, int spinner, int position) {
        ((Spinner) form.findViewById(spinner)).setSelection(position);
        // Idling delivers the spinner's selection callback, so the form updates its prices and
        // portions before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
