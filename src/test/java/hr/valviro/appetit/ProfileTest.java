/*
 * Robolectric tests of the profile screen, reached from a drawer header, with its user and cook
 * tabs. They also cover the cook details form with its kitchen photo grid and the photo editor
 * used for both profile and kitchen photos. openProfile starts a drawer screen, waits until the
 * user fetched from GET /me is in the prefs and the header, and then follows the header click to
 * Profile; most tests start with it after logInNewUser. png makes images, picture saves them as
 * files and pickFromGallery hands them back as a gallery result, while addPhoto, dragPhoto and
 * deletePhoto work the editor's list as a user would. Results are checked against the backend's
 * users map, read under its lock by userFlag and storedPhotoIds, and against the ids the list
 * shows.
 */
package hr.valviro.appetit;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import hr.valviro.appetit.activities.CookReviews;
import hr.valviro.appetit.activities.EditProfile;
import hr.valviro.appetit.activities.GetVerified;
import hr.valviro.appetit.activities.MainActivity;
import hr.valviro.appetit.activities.PayoutDetails;
import hr.valviro.appetit.activities.Profile;
import hr.valviro.appetit.activities.ProfileEditPhotos;
import hr.valviro.appetit.activities.PromotionalCode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile and its tabs, cook details and kitchen gallery, profile photos. */
public class ProfileTest extends ScreenTest {

    /**
     * Reads an integer flag of the logged-in user from the backend's users map. The user and the
     * field must both exist.
     */
    private int userFlag(String name) {
        synchronized (backend) {
            return backend.users.get(me()).get(name).getAsInt();
        }
    }

    /** A drawer screen fetches the user (GET /me); its header then opens the profile. */
    private Profile openProfile() throws Exception {
        // PromotionalCode serves as the screen that carries the drawer.
        final PromotionalCode drawerScreen = start(PromotionalCode.class);
        waitUntil("the user from GET /me", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The prefs are compared with the backend's current flags as strings, for example
                // is_cook 0 must read "0". Together with the header name, this passes only once
                // the fetched user is stored and shown, not on values left from an earlier login.
                return pref("isCook").equals("" + userFlag("is_cook"))
                        && pref("isCookRequestSent").equals("" + userFlag("is_cook_request_sent"))
                        && text(drawerScreen, R.id.drawer_profile_name).equals("Ana Tester");
            }
        });
        click(drawerScreen, R.id.drawer_profile_top);
        // The drawer starts the screen once it has closed, 230 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(230));
        return follow(drawerScreen, Profile.class);
    }

    private void dialogClick(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Makes a 40 by 30 bitmap filled with one colour and encodes it as PNG, which is lossless and
     * ignores the quality of 100. Different colours give different bytes, so a download can be
     * compared byte for byte.
     */
    private static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Posts a profile photo as ProfileEditPhotos does (multipart part profile_pictures[0]). */
    private void uploadProfilePhoto(byte[] photo) throws Exception {
        // Posts straight to the local test server, bypassing the app's screens, and authenticates
        // with the session's Access-Token and User-ID headers.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8089/api/v1/me/profile-picture").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Access-Token", session.get("accessToken").getAsString());
        connection.setRequestProperty("User-ID", me());
        // The multipart body is built by hand. It opens the part with the boundary, writes the
        // part's headers, then the PNG bytes, and ends with the closing boundary and its trailing
        // dashes. Every line break is CRLF, as multipart requires.
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=photo-part");
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(("--photo-part\r\nContent-Disposition: form-data; name=\"profile_pictures[0]\"; filename=\"me.png\"\r\n"
                + "Content-Type: image/png\r\n\r\n").getBytes("UTF-8"));
        out.write(photo);
        out.write("\r\n--photo-part--\r\n".getBytes("UTF-8"));
        out.close();
        // getResponseCode sends the request and waits for the answer. Any status other than 200
        // fails the test.
        assertEquals(200, connection.getResponseCode());
    }

    /** A small picture in the app's files, as a gallery app hands it over (file:// Uri). */
    private Uri picture(String name, int color) throws Exception {
        // The file is written into the app's own files directory, so the app can read it back
        // through the file Uri.
        File file = new File(app.getFilesDir(), name + ".png");
        Files.write(file.toPath(), png(color));
        return Uri.fromFile(file);
    }

    /** In the photo dialog the app shows, picks "select" and answers the gallery intent (request 2) with the picture. */
    private void pickFromGallery(Activity screen, Uri picture) {
        dialogClick(R.id.btn_dialog_photo_select);
        // The select button must have started an ACTION_PICK for result with request code 2. The
        // result is delivered straight back with the picture as its data, as if the user had
        // chosen it.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(2, pick.requestCode);
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
    }

    /** Adds a photo on ProfileEditPhotos with its + button and waits until the list shows it. */
    private void addPhoto(ProfileEditPhotos screen, String name, int color) throws Exception {
        // The adapter is awaited first, since the list is filled only after the stored photos
        // arrive. The item count before the tap is the baseline, so the wait ends when exactly one
        // row has been added.
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.rv_meal_edit_photos);
        waitUntil("the photo list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        final int before = list.getAdapter().getItemCount();
        click(screen, R.id.btn_new_meal_edit_photos_upload_plus);
        pickFromGallery(screen, picture(name, color));
        waitUntil("the new photo in the list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == before + 1;
            }
        });
    }

    /** The photo ids of the list's rows, top to bottom (rows below the screen's edge included). */
    private List<String> shownPhotoIds(ProfileEditPhotos screen) {
        // Reads the item ids from the adapter rather than from child views, which is why rows off
        // the screen count too. This relies on the adapter's item ids being the photo ids.
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.rv_meal_edit_photos);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            ids.add(String.valueOf(list.getAdapter().getItemId(i)));
        }
        return ids;
    }

    /** Drags a row by its photo with a long press onto the row at another position, as a finger would. */
    private void dragPhoto(ProfileEditPhotos screen, int from, int to) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.rv_meal_edit_photos);
        // A short idle lets the list lay out, so both view holders exist.
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, and
        // the lines below would then fail.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        View row = list.findViewHolderForAdapterPosition(from).itemView;
        View target = list.findViewHolderForAdapterPosition(to).itemView;
        // Both points are row centres, and the drag moves only vertically at the source row's x.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        float targetY = target.getTop() + target.getHeight() / 2f;
        // While a drag runs, the drag manager asks for a frame on every frame: frames then come only as the clock moves.
        ShadowChoreographer.setPaused(true);
        long down = SystemClock.uptimeMillis();
        // ACTION_DOWN is followed by an idle past the long-press timeout plus 100 ms, which starts
        // the drag. Ten moves, 20 ms apart, each cover a tenth of the distance: from y 150 to a
        // target at 50 the moves go to 140, 130 and so on down to 50.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x, y + (targetY - y) * step / 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // UP is sent at the target, then 500 ms pass for the drop to settle. Frames are resumed
        // afterwards, so later screens get frames again without the clock moving.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, targetY, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ShadowChoreographer.setPaused(false);
    }

    /**
     * Ids of the user's stored photos of one kind, profile_photos or gallery_photos, in the
     * backend's order.
     */
    private List<String> storedPhotoIds(String kind) {
        List<String> ids = new ArrayList<>();
        synchronized (backend) {
            for (JsonElement photo : backend.users.get(me()).getAsJsonArray(kind)) {
                ids.add(photo.getAsJsonObject().get("id").getAsString());
            }
        }
        return ids;
    }

    /** Deletes the row at the position with its delete button and the confirm popup's Yes. */
    private void deletePhoto(ProfileEditPhotos screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.rv_meal_edit_photos);
        // The delete button sits inside the row's view. Its confirm popup must be the latest
        // dialog when Yes is pressed.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_edit_photo_delete_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialogClick(R.id.btn_dialog_positive);
    }

    @Test
    public void drawerHeaderOpensProfileWithUserTab() throws Exception {
        logInNewUser("ana@appetit.test");
        // The photo is uploaded before the profile opens, so the header finds it with the fetched
        // user.
        byte[] photo = png(Color.RED);
        uploadProfilePhoto(photo);
        final Profile profile = openProfile();

        assertEquals("Ana Tester", text(profile, R.id.tv_profile_user_name));
        assertEquals("0", text(profile, R.id.tv_profile_thumbs_up));
        assertEquals("0", text(profile, R.id.tv_profile_thumbs_down));
        waitShown(profile, R.id.tv_profile_add_card);
        // For this new user the change-password button shows and the cook-friends button does not.
        assertTrue(profile.findViewById(R.id.btn_profile_change_password).isShown());
        assertFalse(profile.findViewById(R.id.btn_profile_my_cook_friends).isShown());
        // The header downloaded the first profile photo; the user tab shows it.
        waitUntil("the downloaded photo", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return new File(pref("userImgLocal")).exists();
            }
        });
        // The downloaded file must hold exactly the uploaded PNG bytes.
        assertArrayEquals(photo, Files.readAllBytes(new File(pref("userImgLocal")).toPath()));
        waitUntil("the photo on the user tab", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ImageView image = (ImageView) profile.findViewById(R.id.img_profile_user);
                // The placeholder avatar also gives a drawable, so the check also rules out a
                // drawable created from avatar_placeholder.
                return image.getDrawable() != null && shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.avatar_placeholder;
            }
        });
        // The profile's two tabs: the cook tab offers a non-cook to become a host.
        assertTrue(profile.findViewById(R.id.profile_cook_become_a_host_holder).getVisibility() == View.VISIBLE);
    }

    @Test
    public void cookTabForNonCookPendingAndCook() throws Exception {
        logInNewUser("ana@appetit.test");
        Profile profile = openProfile();
        // Not a cook: become a host, with the three hosts from GET /staff.
        waitShown(profile, R.id.become_a_host_staff_holder);
        // The three staff names fill slots 1 to 3 in the order the check expects.
        assertEquals("Sara Tester", text(profile, R.id.tv_become_a_host_cook_name_1));
        assertEquals("Ivo Tester", text(profile, R.id.tv_become_a_host_cook_name_2));
        assertEquals("Mia Tester", text(profile, R.id.tv_become_a_host_cook_name_3));
        click(profile, R.id.btn_become_a_host_send_email);
        // The email button starts a chooser that wraps a mailto intent addressed to the app's
        // email_address string.
        Intent chooser = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(app.getString(R.string.email_address), mail.getData().getSchemeSpecificPart());
        click(profile, R.id.btn_become_a_host_get_verified);
        assertEquals(GetVerified.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());

        // A pending request: it can be cancelled.
        api("POST", "v1/cook-request", session, "address", "Ilica 1", "postal_code", "10000");
        // The cook request posted just before makes the user pending, so the reopened profile
        // shows the verification holder.
        profile = openProfile();
        waitShown(profile, R.id.in_verification_process_holder);
        click(profile, R.id.btn_in_verification_process_cancel);
        assertEquals(app.getString(R.string.are_you_sure_cancel_verification), popup());
        dialogClick(R.id.btn_dialog_positive);
        assertEquals(app.getString(R.string.verification_canceled), popup());
        // Confirming the cancel has already cleared is_cook_request_sent on the backend when the
        // success popup shows. Pressing OK then starts MainActivity.
        assertEquals(0, userFlag("is_cook_request_sent"));
        dialogClick(R.id.btn_dialog_ok);
        assertEquals(MainActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());

        // A cook: the staff's rating, reviews, payout and cook details.
        api("POST", "v1/cook-request", session, "address", "Ilica 1", "postal_code", "10000");
        // A new request, approved by staff with rate 4, makes the user a cook.
        api("POST", "v1/cook-request/" + me(), staff, "status", "approved", "rate", "4", "feedback_message", "Clean kitchen");
        final Profile cook = openProfile();
        waitShown(cook, R.id.profile_cook_holder);
        waitUntil("the average rate", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The expected value is formatted with one decimal in the default locale, so 4
                // becomes "4.0" where the decimal separator is a dot.
                return text(cook, R.id.tv_profile_edit_average_rate).equals(String.format("%.1f", 4.0));
            }
        });
        click(cook, R.id.btn_profile_edit_reviews);
        Intent reviews = shadowOf(cook).getNextStartedActivity();
        assertEquals(CookReviews.class.getName(), reviews.getComponent().getClassName());
        // The reviews screen gets the cook's own id as cookId.
        assertEquals(me(), reviews.getStringExtra("cookId"));
        click(cook, R.id.btn_profile_edit_payout_details);
        assertEquals(PayoutDetails.class.getName(), shadowOf(cook).getNextStartedActivity().getComponent().getClassName());
        click(cook, R.id.btn_profile_edit_cook_details);
        Intent edit = shadowOf(cook).getNextStartedActivity();
        assertEquals(GetVerified.class.getName(), edit.getComponent().getClassName());
        // Cook details reuse GetVerified, switched into editing by the editCook extra.
        assertTrue(edit.getBooleanExtra("editCook", false));
    }

    @Test
    public void profilePhotosFromEditProfile() throws Exception {
        // Storage permissions are granted before the photo picker is used.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        logInNewUser("ana@appetit.test");
        Profile profile = openProfile();
        click(profile, R.id.btn_profile_edit);
        EditProfile edit = follow(profile, EditProfile.class);
        click(edit, R.id.btn_edit_profile_photos);
        ProfileEditPhotos screen = follow(edit, ProfileEditPhotos.class);
        addPhoto(screen, "first", Color.RED);
        addPhoto(screen, "second", Color.BLUE);
        List<String> added = storedPhotoIds("profile_photos");
        // Both added photos show on screen in the same order as they are stored.
        assertEquals(added, shownPhotoIds(screen));

        // Reordered on screen, Done sends the order shown; the first photo becomes the user's picture.
        dragPhoto(screen, 1, 0);
        // Dragging row 1 onto row 0 swaps the two, so the second photo added now leads.
        final List<String> shown = shownPhotoIds(screen);
        assertEquals(added.get(1), shown.get(0));
        click(screen, R.id.btn_new_meal_edit_photos_done);
        waitUntil("the order stored", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return storedPhotoIds("profile_photos").equals(shown);
            }
        });
        // The user's picture URL now ends in the first shown photo's id followed by .jpg.
        assertTrue(pref("userImgUrl").endsWith("/pictures/" + shown.get(0) + ".jpg"));
        waitUntil("the screen closed", screenFinishing(screen));

        // Deleting: the server drops the photo; the last one stays.
        click(edit, R.id.btn_edit_profile_photos);
        // On reopening, the list is awaited until it has two rows, the stored photos in the order
        // that was sent.
        screen = follow(edit, ProfileEditPhotos.class);
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.rv_meal_edit_photos);
        waitUntil("the stored photos", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() == 2;
            }
        });
        assertEquals(shown, shownPhotoIds(screen));
        deletePhoto(screen, 1);
        waitUntil("the photo deleted", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 1;
            }
        });
        assertEquals(shown.subList(0, 1), storedPhotoIds("profile_photos"));
        // Deleting the only photo left is refused with a popup, and nothing is removed on the
        // server.
        deletePhoto(screen, 0);
        assertEquals(app.getString(R.string.one_photo_required), popup());
        assertEquals(shown.subList(0, 1), storedPhotoIds("profile_photos"));
    }

    @Test
    public void cookDetailsAndKitchenGallery() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        logInNewUser("ana@appetit.test");
        api("POST", "v1/cook-request", session, "address", "Ilica 1", "postal_code", "10000", "address_note", "Second floor",
                "phone", "98765432", "cook_description", "Home cooking");
        api("POST", "v1/cook-request/" + me(), staff, "status", "approved", "rate", "5");
        Profile profile = openProfile();
        click(profile, R.id.btn_profile_edit_cook_details);
        final GetVerified details = follow(profile, GetVerified.class);
        assertEquals(app.getString(R.string.cook_details), text(details, R.id.toolbar_title));
        assertEquals(app.getString(R.string.save), text(details, R.id.btn_get_verified_next));
        assertEquals("Home cooking", text(details, R.id.et_get_verified_about_you));
        waitShown(details, R.id.btn_get_verified_upload_photo);

        // A kitchen photo uploads at once (POST /me/gallery-picture); the refetched grid shows it with upload and edit tiles.
        click(details, R.id.btn_get_verified_upload_photo);
        Uri kitchen = picture("kitchen", Color.GREEN);
        // The RoboCursor answers a content query for the picked Uri with one row whose DATA column
        // is the file's path, as a media store resolves a picked image.
        RoboCursor row = new RoboCursor();
        row.setColumnNames(Collections.singletonList(MediaStore.Images.Media.DATA));
        row.setResults(new Object[][]{{kitchen.getPath()}});
        shadowOf(app.getContentResolver()).setCursor(kitchen, row);
        pickFromGallery(details, kitchen);
        final GridLayout grid = (GridLayout) details.findViewById(R.id.gl_get_verified);
        waitUntil("the photo in the grid", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Three children: the uploaded photo plus the upload tile and the edit tile.
                return grid.getChildCount() == 3;
            }
        });
        assertEquals(1, storedPhotoIds("gallery_photos").size());

        // Saving the details: PUT /me/cook.
        type(details, R.id.et_get_verified_about_you, "Fish and greens from the island");
        click(details, R.id.btn_get_verified_next);
        assertEquals(app.getString(R.string.cook_details_updated), popup());
        synchronized (backend) {
            assertEquals("Fish and greens from the island", backend.users.get(me()).get("cook_description").getAsString());
        }

        // The edit tile opens the cook photos: add, reorder (the order shown is the order sent), delete.
        grid.getChildAt(2).performClick();
        // Child 2, the last of the three, is the edit tile at this point.
        ProfileEditPhotos photos = follow(details, ProfileEditPhotos.class);
        final RecyclerView list = (RecyclerView) photos.findViewById(R.id.rv_meal_edit_photos);
        waitUntil("the gallery", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() == 1;
            }
        });
        addPhoto(photos, "table", Color.YELLOW);
        addPhoto(photos, "garden", Color.CYAN);
        // After the drag the shown order differs from the stored one until Done sends it.
        dragPhoto(photos, 1, 0);
        final List<String> shown = shownPhotoIds(photos);
        assertEquals(3, shown.size());
        assertFalse(shown.equals(storedPhotoIds("gallery_photos")));
        click(photos, R.id.btn_new_meal_edit_photos_done);
        waitUntil("the order stored", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return storedPhotoIds("gallery_photos").equals(shown);
            }
        });
        waitUntil("the screen closed", screenFinishing(photos));
        // The edit tile is taken as the grid's last child, whatever the child count is now.
        grid.getChildAt(grid.getChildCount() - 1).performClick();
        photos = follow(details, ProfileEditPhotos.class);
        final RecyclerView again = (RecyclerView) photos.findViewById(R.id.rv_meal_edit_photos);
        waitUntil("the gallery", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return again.getAdapter() != null && again.getAdapter().getItemCount() == 3;
            }
        });
        assertEquals(shown, shownPhotoIds(photos));
        // Deleting the first of three leaves the other two on the server in the same order.
        // subList(1, 3) covers indices 1 and 2.
        deletePhoto(photos, 0);
        waitUntil("the photo deleted", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return again.getAdapter().getItemCount() == 2;
            }
        });
        assertEquals(shown.subList(1, 3), storedPhotoIds("gallery_photos"));
    }

    /** Cook details opened with no user cached yet: OK after saving caches the fetched user with the new details. */
    @Test
    public void cookDetailsSavedWithoutACachedUser() throws Exception {
        logInNewUser("ana@appetit.test");
        api("POST", "v1/cook-request", session, "address", "Ilica 1", "postal_code", "10000", "address_note", "Second floor",
                "phone", "98765432", "cook_description", "Home cooking");
        api("POST", "v1/cook-request/" + me(), staff, "status", "approved", "rate", "5");
        // Started directly with editCook rather than through openProfile, which is what leaves no
        // user cached.
        final GetVerified details = start(GetVerified.class, new Intent(app, GetVerified.class).putExtra("editCook", true));
        waitUntil("the fetched details", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(details, R.id.et_get_verified_about_you).equals("Home cooking");
            }
        });
        type(details, R.id.et_get_verified_about_you, "Fish and greens");
        click(details, R.id.btn_get_verified_next);
        assertEquals(app.getString(R.string.cook_details_updated), popup());
        // Clicked without idling, because isFinishing already holds right after the click.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick();
        assertTrue(details.isFinishing());
        // The cached user JSON now carries the new description text.
        assertTrue(pref("cacheUserData").contains("Fish and greens"));
    }

    /**
     * A condition for waitUntil: true once the given screen has started finishing.
     */
    private Callable<Boolean> screenFinishing(final Activity screen) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        };
    }
}
