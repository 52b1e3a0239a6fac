/*
 * Robolectric tests that drive the account screens against the backend held by ScreenTest. Each
 * test checks three things: which screen opens next, the text of the latest popup, and what the
 * backend and Prefs hold afterwards. Most tests register a user through the backend first, then
 * click and type on the real views. Popups are dismissed between cases so that popup() reads the
 * one just raised. Facebook sign-in is simulated by answering the app's login activity request
 * with a token extra.
 */
package hr.valviro.appetit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.gson.JsonObject;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import hr.valviro.appetit.activities.ChangePassword;
import hr.valviro.appetit.activities.EditProfile;
import hr.valviro.appetit.activities.FollowFriends;
import hr.valviro.appetit.activities.ForgotPassword;
import hr.valviro.appetit.activities.MainActivity;
import hr.valviro.appetit.activities.PrivacyPolicy;
import hr.valviro.appetit.activities.Profile;
import hr.valviro.appetit.activities.ProfileEditPhotos;
import hr.valviro.appetit.activities.RegisterAccountDetails;
import hr.valviro.appetit.activities.SplashConnect;
import hr.valviro.appetit.activities.SplashConnectEmail;
import hr.valviro.appetit.activities.TermsOfService;
import hr.valviro.appetit.helper.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account: the ways in from the splash, Facebook login, a forgotten or changed password, profile edits, logout and push registration, and the checked mistakes of email login (the login itself and registration: RegistrationTest). */
public class AccountTest extends ScreenTest {

    @Test
    public void splashConnectOpensEachWayIn() throws Exception {
        // The buttons are clicked one after another on the same splash; each follow checks the
        // screen that click opened.
        SplashConnect splash = start(SplashConnect.class);
        click(splash, R.id.btn_splash_connect_login_with_email);
        follow(splash, SplashConnectEmail.class);
        click(splash, R.id.btn_splash_connect_register_with_email);
        follow(splash, RegisterAccountDetails.class);
        // The arrow and the register button lead to the same registration screen.
        click(splash, R.id.btn_splash_connect_register_with_email_arrow);
        follow(splash, RegisterAccountDetails.class);
        click(splash, R.id.tv_register_account_terms_of_service);
        follow(splash, TermsOfService.class);
        click(splash, R.id.tv_register_account_privacy_policy);
        follow(splash, PrivacyPolicy.class);
    }

    @Test
    public void splashConnectEmailChecks() throws Exception {
        registerUser("ana@example.com", "secret1", "Ana");
        SplashConnectEmail login = start(SplashConnectEmail.class);
        // Each row is email, password and the expected popup; the first two messages are the
        // screen's string resources and the third is matched as literal text.
        String[][] cases = {
                {"ana@example.com", "", app.getString(R.string.input_fields_required)},
                {"ana@example", "secret1", app.getString(R.string.email_format_invalid)},
                {"ana@example.com", "wrong-password", "Wrong email or password."},
        };
        for (String[] c : cases) {
            type(login, R.id.et_email_login, c[0]);
            type(login, R.id.et_password_login, c[1]);
            click(login, R.id.btn_connect_login);
            assertEquals(c[2], popup());
            // Dismissing before the next case keeps popup reading the dialog that case raised.
            ShadowDialog.getLatestDialog().dismiss();
        }
        // the backend out of reach, the last network popup dated ahead of the clock (late the day before, now just after midnight)
        Prefs.save(app, "errorShownTime", String.valueOf(DateTime.now().getSecondOfDay() + 60));
        // With the backend stopped, the login cannot reach it and the no-internet popup is
        // expected.
        backend.stop();
        click(login, R.id.btn_connect_login);
        assertEquals(app.getString(R.string.internet_not_available), popup());
        // Restarted before the last check so the backend is running again.
        backend.start();
        // No failed attempt stored an access token, so the pref still reads failed.
        assertEquals("failed", pref("userAccessToken"));
    }

    @Test
    public void facebookLoginFromEachScreenOpensFollowFriends() throws Exception {
        // All three Facebook entry points sign in with the same token, fb-ana.
        facebookLogin(start(SplashConnect.class), R.id.btn_splash_connect_login_with_facebook, "fb-ana");
        String userId = pref("userId");
        facebookLogin(start(SplashConnectEmail.class), R.id.btn_connect_email_facebook_arrow, "fb-ana");
        facebookLogin(start(RegisterAccountDetails.class), R.id.btn_register_account_connect_with_facebook, "fb-ana");

        // the same Facebook identity comes back to the same user
        assertEquals(userId, pref("userId"));
        // One user after three logins: none of them registered a second account.
        assertEquals(1, backend.users.size());
        assertEquals("fb-ana", backend.users.get(userId).get("facebook_access_token").getAsString());
        assertEquals(userId, backend.tokens.get(pref("userAccessToken")));
        // isStaff is stored as "0" for this Facebook user.
        assertEquals("0", pref("isStaff"));
    }

    @Test
    public void refusedFacebookConnectLogsOutToSplash() throws Exception {
        SplashConnectEmail login = start(SplashConnectEmail.class);
        click(login, R.id.btn_connect_email_facebook);
        // An empty token makes the sign-in fail verification.
        signIn(login, "");
        assertEquals("The Facebook sign-in could not be verified.", popup());
        follow(login, SplashConnect.class);
        // The Facebook token and the app session are both cleared.
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals("failed", pref("userAccessToken"));
    }

    @Test
    public void forgotPasswordShowsServerMessage() throws Exception {
        String userId = registerUser("ana@example.com", "secret1", "Ana").get("userID").getAsString();
        SplashConnectEmail login = start(SplashConnectEmail.class);
        click(login, R.id.btn_splash_connect_email_forgot_password);
        ForgotPassword forgot = follow(login, ForgotPassword.class);

        // The malformed email is rejected by the screen's own check, with the string resource
        // message.
        type(forgot, R.id.et_forgot_password_email, "ana@example");
        click(forgot, R.id.btn_forgot_password_reset_password);
        assertEquals(app.getString(R.string.email_format_invalid), popup());
        ShadowDialog.getLatestDialog().dismiss();

        type(forgot, R.id.et_forgot_password_email, "ana@example.com");
        click(forgot, R.id.btn_forgot_password_reset_password);
        assertEquals("We sent instructions for a new password to ana@example.com.", popup());
        // The backend has stored a reset token for the user.
        assertTrue(backend.users.get(userId).has("password_reset_token"));
        click(ShadowDialog.getLatestDialog(), R.id.btn_dialog_ok);
        // OK on the success popup finishes the screen.
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void changePasswordFromProfile() throws Exception {
        logIn(registerUser("ana@example.com", "secret1", "Ana"), "ana@example.com");
        Profile profile = start(Profile.class);
        click(profile, R.id.btn_profile_change_password);
        ChangePassword change = follow(profile, ChangePassword.class);
        enterPasswords(change, "secret1", "secret2", "secret2");
        assertEquals("Your password has been changed.", popup());

        // After the change, the old password no longer logs in and the new one logs in as the same
        // user.
        assertTrue(api("POST", "v1/user/login", null, "email", "ana@example.com", "password", "secret1").has("error"));
        assertEquals(pref("userId"), api("POST", "v1/user/login", null, "email", "ana@example.com", "password", "secret2")
                .get("id").getAsString());
    }

    @Test
    public void changePasswordChecks() throws Exception {
        logIn(registerUser("ana@example.com", "secret1", "Ana"), "ana@example.com");
        ChangePassword change = start(ChangePassword.class);
        // Each row is current, new, repeated new and the expected popup. The cases cover an empty
        // field, a new password equal to the current one, a mismatch and a five-character
        // password.
        String[][] cases = {
                {"secret1", "", "secret2", app.getString(R.string.input_fields_required)},
                {"secret1", "secret1", "secret1", app.getString(R.string.create_different_password)},
                {"secret1", "secret2", "secret3", app.getString(R.string.password_mismatch)},
                {"secret1", "12345", "12345", app.getString(R.string.password_short)},
        };
        for (String[] c : cases) {
            enterPasswords(change, c[0], c[1], c[2]);
            assertEquals(c[3], popup());
            ShadowDialog.getLatestDialog().dismiss();
        }
        // The stored password is still the first one, so no case changed it.
        assertEquals("secret1", backend.users.get(pref("userId")).get("password").getAsString());
    }

    @Test
    public void editProfileSavesNameAndEmail() throws Exception {
        logIn(registerUser("ana@example.com", "secret1", "Ana"), "ana@example.com");
        Profile profile = start(Profile.class);
        click(profile, R.id.btn_profile_edit);
        EditProfile edit = follow(profile, EditProfile.class);
        // The email field is filled from the logged-in user before any edit.
        assertEquals("ana@example.com", text(edit, R.id.et_edit_profile_email));

        registerUser("ivo@example.com", "secret1", "Ivo");
        type(edit, R.id.et_edit_profile_first_name, "Anna");
        type(edit, R.id.et_edit_profile_last_name, "Horvat");
        type(edit, R.id.et_edit_profile_email, "ivo@example.com");
        click(edit, R.id.btn_edit_profile_save);
        assertEquals("The email has already been taken.", popup());
        ShadowDialog.getLatestDialog().dismiss();

        // Only the email is changed; the names typed earlier are still in their fields and are
        // saved with it.
        type(edit, R.id.et_edit_profile_email, "anna@example.com");
        click(edit, R.id.btn_edit_profile_save);
        assertEquals("Your details have been saved.", popup());
        JsonObject user = backend.users.get(pref("userId"));
        assertEquals("Anna", user.get("first_name").getAsString());
        assertEquals("anna@example.com", user.get("email").getAsString());

        // The photos button passes cookPhotos as false.
        click(edit, R.id.btn_edit_profile_photos);
        Intent photos = shadowOf(edit).getNextStartedActivity();
        assertEquals(ProfileEditPhotos.class.getName(), photos.getComponent().getClassName());
        assertFalse(photos.getBooleanExtra("cookPhotos", true));

        // The new name may appear on a fresh Profile only later, so waitUntil polls instead of
        // checking once.
        final Profile shown = start(Profile.class);
        waitUntil("the new name on Profile", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(shown, R.id.tv_profile_user_name).equals("Anna Horvat");
            }
        });
    }

    @Test
    public void logoutDeletesPushTokenAndClearsSession() throws Exception {
        logIn(registerUser("ana@example.com", "secret1", "Ana"), "ana@example.com");
        String userId = pref("userId");
        Profile profile = start(Profile.class);
        // Waits for the push token first so the backend has one for logout to delete.
        waitForPushToken();
        click(profile, R.id.btn_profile_logout);
        // Logout takes effect through the confirm button of the dialog it opens.
        click(ShadowDialog.getLatestDialog(), R.id.btn_dialog_logout);
        follow(profile, SplashConnect.class);
        assertFalse(backend.users.get(userId).has("push_token"));
        assertEquals("failed", pref("userAccessToken"));
        assertEquals("failed", pref("userId"));
    }

    @Test
    public void loggedInScreenRegistersForPush() throws Exception {
        logIn(registerUser("ana@example.com", "secret1", "Ana"), "ana@example.com");
        start(MainActivity.class);
        waitForPushToken();
        // The token kept on the device and the one the backend stored are the same.
        assertEquals(pref("userRegId"), backend.users.get(pref("userId")).get("push_token").getAsString());
    }

    /** Taps the screen's Facebook button, completes the sign-in and checks that FollowFriends opens. */
    private void facebookLogin(Activity screen, int button, String token) throws Exception {
        click(screen, button);
        signIn(screen, token);
        final FollowFriends friends = follow(screen, FollowFriends.class);
        // FollowFriends is opened with fromLogin set, and the session is stored as a Facebook one.
        assertTrue(friends.getIntent().getBooleanExtra("fromLogin", false));
        assertEquals("true", pref("userFb"));
        // The follow screen counts as loaded when its main holder becomes visible.
        waitUntil("the cooks list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return friends.findViewById(R.id.follow_friends_main_big_holder).getVisibility() == View.VISIBLE;
            }
        });
    }

    /** The sign-in host answers the app's login request with the given token. */
    private void signIn(Activity screen, String token) {
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // The request must be the Facebook login activity, started for its request code and asking
        // for the email permission.
        assertEquals(LoginManager.ACTION_LOGIN, request.intent.getAction());
        assertEquals(LoginManager.REQUEST_CODE, request.requestCode);
        assertTrue(request.intent.getStringArrayListExtra("permissions").contains("email"));
        // Drains the same request from the started-activity list so that the next follow sees the
        // screen opened after sign-in.
        shadowOf(screen).getNextStartedActivity();
        // Answers the login request with OK and the token as an extra, as the sign-in host would.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("token", token));
    }

    private void enterPasswords(ChangePassword change, String current, String next, String again) {
        type(change, R.id.et_change_password_current_password, current);
        type(change, R.id.et_change_password_new_password, next);
        type(change, R.id.et_change_password_new_password_again, again);
        click(change, R.id.btn_change_password_save);
    }

    private void click(Dialog dialog, int id) {
        // Clicks the dialog's own view, then idles the main looper so that work posted by the
        // click runs before the asserts.
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitForPushToken() throws Exception {
        waitUntil("the push token sent", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // userRegIdSent turns "1" once the push token has been sent.
                return pref("userRegIdSent").equals("1");
            }
        });
    }
}
