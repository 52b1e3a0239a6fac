/*
 * Drives the app's registration screens under Robolectric against the replacement backend, then
 * checks what the backend stored (users, tokens, pictures, request lines) and what the app kept in
 * its prefs. A profile picture comes either from the nested Gallery provider, answered as a pick
 * result, or from a fake camera that writes a JPEG into the output address the app names. After
 * each picture the test waits until the app has written a resized copy into its cache. Steps run
 * in screen order, and follow waits for each screen the previous one starts before opening it.
 */
package hr.valviro.appetit;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import hr.valviro.appetit.activities.MainActivity;
import hr.valviro.appetit.activities.RegisterAccountDetails;
import hr.valviro.appetit.activities.RegisterAccountPicture;
import hr.valviro.appetit.activities.SplashConnect;
import hr.valviro.appetit.activities.SplashConnectEmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Registration (details, then a picture from the gallery or the camera), then email login with the new account. */
public class RegistrationTest extends ScreenTest {

    @Test
    public void registerWithGalleryPictureThenLogIn() throws Exception {
        SplashConnect splash = start(SplashConnect.class);
        click(splash, R.id.btn_splash_connect_register_with_email);
        // details types the four fields, taps next and returns the picture screen that the details
        // screen starts.
        RegisterAccountPicture picture = details(follow(splash, RegisterAccountDetails.class),
                "Ana", "Kovac", "ana@example.com", "secret1");
        pickFromGallery(picture);
        click(picture, R.id.btn_done_picture);
        follow(picture, MainActivity.class);

        // The string "failed" is what these checks treat as the value of a pref that holds
        // nothing.
        String userId = pref("userId");
        JsonObject user = backend.users.get(userId);
        assertEquals("ana@example.com", user.get("email").getAsString());
        assertEquals("Ana", user.get("first_name").getAsString());
        // backend.tokens maps an access token to its user id, so this proves the stored token
        // belongs to the new account.
        assertEquals(userId, backend.tokens.get(pref("userAccessToken")));
        assertEquals("false", pref("userFb"));
        // the password and email went in the body: no request's address shows them
        for (String line : backend.requestLines) {
            assertFalse(line, line.contains("secret1") || line.contains("example.com"));
        }
        // the picture, read through the gallery's content address, went up as the profile photo, resized to at most 1080 px
        assertEquals(1, user.getAsJsonArray("profile_photos").size());
        BufferedImage uploaded = ImageIO.read(new ByteArrayInputStream(backend.pictures.values().iterator().next()));
        // The 1600x1200 gallery PNG is scaled to 1080 wide, keeping its ratio: 1200 * 1080 / 1600
        // = 810.
        assertEquals(1080, uploaded.getWidth());
        assertEquals(810, uploaded.getHeight());

        // the drawer's fetch of the user has stored it again before the app starts anew
        waitUntil("the drawer's user data", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // userThumbsUp is set once the drawer's fetch of the user has been stored, so the
                // splash below starts only after that write.
                return !pref("userThumbsUp").equals("failed");
            }
        });
        splash = start(SplashConnect.class);
        // Opening the splash has cleared the stored login, so the values checked after the email
        // login come from that login alone.
        assertEquals("failed", pref("userId"));
        click(splash, R.id.btn_splash_connect_login_with_email);
        SplashConnectEmail login = follow(splash, SplashConnectEmail.class);
        type(login, R.id.et_email_login, "ana@example.com");
        type(login, R.id.et_password_login, "secret1");
        click(login, R.id.btn_connect_login);
        follow(login, MainActivity.class);
        assertEquals(userId, pref("userId"));
        assertEquals(userId, backend.tokens.get(pref("userAccessToken")));
        assertEquals("ana@example.com", pref("userEmail"));
        assertEquals("0", pref("isStaff"));
    }

    @Test
    public void registerAccountDetailsChecks() throws Exception {
        RegisterAccountDetails details = start(RegisterAccountDetails.class);
        // Each row holds first name, last name, email, password and the expected popup text: an
        // empty last name, an email without a dot in its domain, and a five-character password.
        String[][] cases = {
                {"Ana", "", "ana@example.com", "secret1", app.getString(R.string.input_fields_required)},
                {"Ana", "Kovac", "ana@example", "secret1", app.getString(R.string.email_format_invalid)},
                {"Ana", "Kovac", "ana@example.com", "12345", app.getString(R.string.password_short)},
        };
        for (String[] c : cases) {
            enter(details, c[0], c[1], c[2], c[3]);
            click(details, R.id.btn_details_next);
            assertEquals(c[4], popup());
            // Without this, the old dialog would still be showing and popup() would return its
            // text at once for the next case.
            ShadowDialog.getLatestDialog().dismiss();
        }
        // No case got past the checks, so the details screen started no screen.
        assertNull(shadowOf(details).getNextStartedActivity());
    }

    /** Native graphics: the picture screen shows a kept photo through ImageDecoder, which Robolectric's legacy graphics lack. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void registerAccountPictureMistakes() throws Exception {
        // Registering the address first makes the app's own registration with it fail on the
        // backend.
        registerUser("taken@example.com", "secret1", "Taken");
        RegisterAccountPicture picture = details(start(RegisterAccountDetails.class),
                "Ana", "Kovac", "taken@example.com", "secret1");
        // Tapping done before any picture is chosen.
        click(picture, R.id.btn_done_picture);
        assertEquals(app.getString(R.string.profile_picture_required), popup());
        ShadowDialog.getLatestDialog().dismiss();

        takeWithCamera(picture);
        click(picture, R.id.btn_done_picture);
        assertEquals("The email has already been taken.", popup());
        // The refused attempt added no user beside the one registered above.
        assertEquals(1, backend.users.size());

        // another address; the picture screen keeps the camera photo, which its EXIF turns once: red on top becomes red on the right.
        // The screen is left before the new account's answer comes: its credentials are kept, and the screen goes on when back.
        RegisterAccountDetails details = start(RegisterAccountDetails.class);
        enter(details, "Ana", "Kovac", "ana@example.com", "secret1");
        click(details, R.id.btn_details_next);
        // The screen is built by hand, not through follow, so the test can pause, stop and restart
        // it while the request runs.
        ActivityController<RegisterAccountPicture> away = Robolectric.buildActivity(RegisterAccountPicture.class,
                shadowOf(details).getNextStartedActivity()).setup();
        // The picture screen still holds the camera photo, so this tap sends the registration for
        // the new address.
        away.get().findViewById(R.id.btn_done_picture).performClick();
        away.pause().stop();
        waitUntil("the new account's credentials", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !pref("userId").equals("failed");
            }
        });
        // Back in front, the screen finishes the registration it received while stopped and starts
        // the main screen.
        away.restart().resume();
        follow(away.get(), MainActivity.class);
        BufferedImage uploaded = ImageIO.read(new ByteArrayInputStream(backend.pictures.values().iterator().next()));
        assertEquals(1080, uploaded.getWidth());
        // The 900x1400 photo turned by 90 degrees is 1400x900; scaled to 1080 wide that gives 900
        // * 1080 / 1400 = 694.28, so 694.
        assertEquals(694, uploaded.getHeight());
        // Row 347 is the middle of the 694 rows, and x 1000 and x 80 fall well inside the right
        // and left halves, clear of the colour edge.
        Color right = new Color(uploaded.getRGB(1000, 347));
        Color left = new Color(uploaded.getRGB(80, 347));
        assertTrue(right.getRed() > 200 && right.getBlue() < 50);
        assertTrue(left.getBlue() > 200 && left.getRed() < 50);
    }

    /**
     * Only types the fields and taps nothing, so callers choose whether to tap next.
     */
    private void enter(Activity details, String firstName, String lastName, String email, String password) {
        type(details, R.id.et_first_name, firstName);
        type(details, R.id.et_last_name, lastName);
        type(details, R.id.et_email_register, email);
        type(details, R.id.et_password_register, password);
    }

    private RegisterAccountPicture details(RegisterAccountDetails details, String firstName, String lastName,
                                           String email, String password) throws Exception {
        enter(details, firstName, lastName, email, password);
        click(details, R.id.btn_details_next);
        return follow(details, RegisterAccountPicture.class);
    }

    /** Taps the picture, chooses the gallery and answers the pick with the content address of a PNG the gallery holds. */
    private void pickFromGallery(RegisterAccountPicture screen) throws Exception {
        Intent pick = openPhotoDialog(screen, R.id.btn_dialog_photo_select);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The provider reads this static field, so it must be set before the provider answers any
        // request.
        Gallery.picture = new File(app.getCacheDir(), "gallery.png");
        // The PNG stays black; only its 1600x1200 size is checked after the upload.
        ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "png", Gallery.picture);
        // Registers the provider under the authority that the uri below names.
        Robolectric.buildContentProvider(Gallery.class).create("com.example.gallery");
        Uri uri = Uri.parse("content://com.example.gallery/images/1");
        // Delivers the pick to the screen as the gallery would, with the content address as the
        // result's data.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        waitForResizedPicture();
    }

    /** A gallery app's content provider: it serves its one picture, and, as a modern gallery does, no file path (MediaStore's DATA column). */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself, and pickFromGallery has
         * no other way to hand it the file.
         */
        static File picture;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // With DISPLAY_NAME as the only column, the app can get the picture's bytes only
            // through openFile.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DISPLAY_NAME});
            cursor.addRow(new Object[]{picture.getName()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Ignores the address and mode and opens the one file read-only.
            return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        /**
         * Writes are not supported: insert returns null, delete and update return 0.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** Taps the picture, chooses the camera, which writes its photo into the file the app names: 900x1400, red above blue, turned by EXIF orientation 6. */
    private void takeWithCamera(RegisterAccountPicture screen) throws Exception {
        // A resolve entry for ACTION_IMAGE_CAPTURE makes the package manager report an installed
        // camera for the capture intent.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Intent capture = openPhotoDialog(screen, R.id.btn_dialog_photo_take);
        // The app names the output address in the intent; its path is used directly as a local
        // file for the photo.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        BufferedImage photo = new BufferedImage(900, 1400, BufferedImage.TYPE_INT_RGB);
        Graphics2D paint = photo.createGraphics();
        paint.setColor(Color.RED);
        // The top half is red and the bottom half blue, so the upload's colours show which way the
        // picture was turned.
        paint.fillRect(0, 0, 900, 700);
        paint.setColor(Color.BLUE);
        paint.fillRect(0, 700, 900, 700);
        ImageIO.write(photo, "jpg", new File(output.getPath()));
        ExifInterface exif = new ExifInterface(output.getPath());
        // ORIENTATION_ROTATE_90 is EXIF orientation 6, saved into the JPEG just written.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // The result intent is empty; the photo is already in the output file.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, new Intent());
        waitForResizedPicture();
    }

    private Intent openPhotoDialog(RegisterAccountPicture screen, int choice) {
        // With the storage permissions granted, the dialog choice goes straight to the gallery or
        // camera intent.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(screen, R.id.iv_register_account_profile_image);
        // choice is the id of the dialog button to press: select from gallery or take a photo.
        ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        // The returned intent is the one the screen started for that choice.
        return shadowOf(screen).getNextStartedActivity();
    }

    private void waitForResizedPicture() throws Exception {
        waitUntil("the resized picture", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A file that does not exist, or has not been written yet, has length 0.
                return new File(pref("imgProfilePath")).length() > 0;
            }
        });
        // The resized copy must be written in the app's cache directory.
        assertTrue(pref("imgProfilePath").startsWith(app.getCacheDir().getPath()));
    }
}
