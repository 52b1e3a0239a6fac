package hr.valviro.appetit;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.braintreepayments.api.Braintree;
import com.facebook.login.LoginManager;
import com.google.gson.JsonObject;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.google.gson.JsonParser;
import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import hr.valviro.appetit.activities.RequestSent;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.helper.SocketIOManager;
import hr.valviro.stubserver.Backend;
import hr.valviro.stubserver.Servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Base of the screen tests: the replacement servers run on 127.0.0.1, the app's screens are driven as a person would. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {

    protected Application app;
    protected Servers servers;
    protected Backend backend;
    /** The logged-in user and a staff user, for tests that set them up with logInNewUser. */
    protected JsonObject session;
    protected JsonObject staff;

    @Before
    public void startServers() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Picasso keeps one instance per process, bound to the first test's application and looper
        Field picasso = Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        picasso.set(null, null);
        // each test is a new start of the app: its process-wide socket goes too
        socketField("defaultInstance").set(null, null);
        socketField("socketIOClient").set(null, null);
        servers = Servers.start(app);
        backend = servers.backend;
    }

    @After
    public void stopServers() throws Exception {
        SocketIOClient socket = (SocketIOClient) socketField("socketIOClient").get(null);
        if (socket != null && socket.isConnected()) {
            socket.disconnect();
        }
        servers.stop();
        // The app's process ends with the test: the countdown threads of the RequestSent screens it left open (the app
        // ends them when their screen is destroyed) end with it.
        for (Thread thread : threadsOf(RequestSent.class)) {
            thread.interrupt();
            thread.join(2000);
        }
        // what the servers and those threads handed the app last (pushes, broadcasts, ticks) ends within this test
        shadowOf(Looper.getMainLooper()).idle();
        Braintree.tokenizer = null;
        LoginManager.getInstance().logOut();
    }

    /** The live threads that run the screen's code (its countdowns). */
    protected static List<Thread> threadsOf(Class<?> screen) {
        List<Thread> threads = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().startsWith(screen.getName())) {
                    threads.add(thread);
                    break;
                }
            }
        }
        return threads;
    }

    private static Field socketField(String name) throws Exception {
        Field field = SocketIOManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Idles the main looper until the condition holds, for at most 10 s. */
    protected void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The app's clock runs on as the real one does: delayed work (frames, batched image results) comes due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Waits for the push with this text in the device's tray and returns it. */
    protected Notification waitForPush(final String text) throws Exception {
        waitUntil("a push saying " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return push(text) != null;
            }
        });
        return push(text);
    }

    /** The notification in the tray with this text, or null. */
    protected Notification push(String text) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (text.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return notification;
            }
        }
        return null;
    }

    protected <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent(app, screen));
    }

    protected <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Waits for the screen that the activity starts next, checks its class and opens it. */
    protected <T extends Activity> T follow(final Activity from, Class<T> screen) throws Exception {
        final Intent[] next = new Intent[1];
        waitUntil("a screen started from " + from.getClass().getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(from).getNextStartedActivity();
                // implicit intents (the host's permission prompts) are passed over
                while (next[0] != null && next[0].getComponent() == null) {
                    next[0] = shadowOf(from).getNextStartedActivity();
                }
                return next[0] != null;
            }
        });
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return start(screen, next[0]);
    }

    protected void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The description of the popup shown last (AppetitPopupDialog), once it shows. */
    protected String popup() throws Exception {
        waitUntil("a popup", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.tv_dialog_description) != null;
            }
        });
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_description)).getText().toString();
    }

    protected String pref(String key) {
        return Prefs.read(app, key);
    }

    /** Calls the replacement backend as the app would (form fields); returns the JSON answer. */
    protected JsonObject api(String method, String path, JsonObject session, String... fields) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8089/api/" + path).openConnection();
        connection.setRequestMethod(method);
        if (session != null) {
            connection.setRequestProperty("Access-Token", session.get("accessToken").getAsString());
            connection.setRequestProperty("User-ID", session.get("userID").getAsString());
        }
        if (fields.length > 0) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
        }
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        return new JsonParser().parse(body).getAsJsonObject();
    }

    /** Registers a user through the backend's API; returns the answer (userID, accessToken). */
    protected JsonObject registerUser(String email, String password, String firstName) throws Exception {
        JsonObject answer = api("POST", "v1/user/register", null, "email", email, "password", password,
                "first_name", firstName, "last_name", "Tester");
        assertNotNull(answer.get("accessToken"));
        return answer;
    }

    /** Three staff users (the cook tab of a non-cook shows three hosts) and a new user, logged in. */
    protected void logInNewUser(String email) throws Exception {
        staff = registerUser("staff@appetit.test", "secret", "Sara");
        registerUser("host2@appetit.test", "secret", "Ivo");
        registerUser("host3@appetit.test", "secret", "Mia");
        session = registerUser(email, "secret", "Ana");
        logIn(session, email);
    }

    protected String me() {
        return session.get("userID").getAsString();
    }

    protected void waitShown(final Activity activity, final int id) throws Exception {
        waitUntil("view " + activity.getResources().getResourceEntryName(id) + " shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(id).isShown();
            }
        });
    }

    /** Stores the session as the app's login does, so that screens open logged in. */
    protected void logIn(JsonObject session, String email) {
        Prefs.save(app, "userFb", "false");
        Prefs.save(app, "userEmail", email);
        Prefs.save(app, "userId", session.get("userID").getAsString());
        Prefs.save(app, "userAccessToken", session.get("accessToken").getAsString());
        Prefs.save(app, "isStaff", session.get("isStaff").getAsString());
    }
}
