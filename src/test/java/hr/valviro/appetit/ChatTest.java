package hr.valviro.appetit;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.ConnectCallback;
import com.koushikdutta.async.http.socketio.EventCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.koushikdutta.async.http.socketio.SocketIORequest;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import de.greenrobot.event.EventBus;
import hr.valviro.appetit.activities.Chat;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.helper.SocketIOManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat of a booked meal and the room rule of chat pushes; the cook's side is a socket.io client of its own. */
public class ChatTest extends ScreenTest {

    private JsonObject cook;
    private JsonObject guest;
    private String mealId;
    private Peer cookPhone;
    private final List<ActivityController<Chat>> opened = new ArrayList<>();

    @Before
    public void forgetEvents() {
        EventBus.getDefault().removeAllStickyEvents();
    }

    @After
    public void closeChats() {
        for (ActivityController<Chat> controller : opened) {
            if (controller.get().isInForeground()) {
                controller.pause().stop();
            }
        }
        // The app closes its socket a second after its screen pauses; left open, it would reconnect
        // into the next test's servers and its callbacks would clear that test's room.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (ActivityController<Chat> controller : opened) {
            controller.destroy();
        }
        if (cookPhone != null) {
            cookPhone.client.disconnect();
        }
    }

    /** From a chat push, the chat of a booked meal shows, sends and receives messages; leaving leaves the room. */
    @Test
    public void chatPushOpensTheMealsChatWhereMessagesGoBothWays() throws Exception {
        bookMeal();
        cookPhone = connect(cook);
        cookPhone.join();
        cookPhone.say("The table is set.");
        call("POST", "v1/me/profile-picture", cook, picture("profile_pictures[0]"));
        cookPhone.say("Dinner is at eight.");
        Notification push = waitForPush("Dinner is at eight.");

        ActivityController<Chat> controller = open(shadowOf(push.contentIntent).getSavedIntent());
        final Chat chat = controller.get();
        waitForMessages(chat, "The table is set.", "Dinner is at eight.");
        assertEquals("Marta", text(chat, R.id.toolbar_title));

        // The cook added a profile photo between the two messages: a row reused from the second for the first shows the placeholder.
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.rv_chat);
        RecyclerView.ViewHolder newest = list.findViewHolderForAdapterPosition(0);
        final ImageView photo = (ImageView) newest.itemView.findViewById(R.id.iv_chat_photo);
        waitUntil("the cook's photo", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return photo.getDrawable() != null && shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.avatar_placeholder;
            }
        });
        list.getAdapter().bindViewHolder(newest, 1);
        assertEquals(R.drawable.avatar_placeholder, shadowOf(photo.getDrawable()).getCreatedFromResId());
        list.getAdapter().bindViewHolder(newest, 0);

        type(chat, R.id.chat_input, "  On my way  ");
        click(chat, R.id.chat_send_button);
        waitForMessages(chat, "The table is set.", "Dinner is at eight.", "On my way");
        assertEquals("", text(chat, R.id.chat_input));
        assertTrue(cookPhone.heard.contains("On my way"));

        cookPhone.say("See you soon.");
        waitForMessages(chat, "The table is set.", "Dinner is at eight.", "On my way", "See you soon.");

        // In the room, a chat push for it is not shown (GcmIntentService); the server sends none either.
        backend.push(guest.get("userID").getAsString(), "Bring bread.", "chat", mealId);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(push("Bring bread."));

        controller.pause().stop();
        waitUntilLeft();
        assertFalse(SocketIOManager.getActive().isJoinedInRoom(mealId));
        cookPhone.say("Are you coming?");
        waitForPush("Are you coming?");
    }

    /** The bell turns the meal's chat pushes off and on; it shows the state isPushEnabled gives. */
    @Test
    public void bellTurnsTheMealsChatPushesOffAndOn() throws Exception {
        bookMeal();
        cookPhone = connect(cook);
        cookPhone.join();
        Prefs.save(app, "chatMealId", mealId);
        ActivityController<Chat> controller = open(new Intent(app, Chat.class));
        // made again (e.g. turned), the chat opened by the stored meal id keeps its meal
        controller.recreate();
        final Chat chat = controller.get();
        waitUntil("the meal", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(chat, R.id.toolbar_title).equals("Marta");
            }
        });
        final View bell = chat.findViewById(R.id.chat_notification_button);
        waitUntil("the bell on", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !bell.isSelected();
            }
        });

        click(chat, R.id.chat_notification_button_holder);
        assertTrue(bell.isSelected());
        assertTrue(shows(chat, app.getString(R.string.chat_notifications_off)));
        controller.pause().stop();
        waitUntilLeft();
        cookPhone.say("Table for two is ready.");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(push("Table for two is ready."));

        controller.restart().resume();
        waitForMessages(chat, "Table for two is ready.");
        assertTrue(bell.isSelected());
        click(chat, R.id.chat_notification_button_holder);
        assertFalse(bell.isSelected());
        assertTrue(shows(chat, app.getString(R.string.chat_notifications_on)));
        controller.pause().stop();
        waitUntilLeft();
        cookPhone.say("Come in.");
        waitForPush("Come in.");
    }

    /** A chat opened while its socket's handshake waits on the busy backend drops a message sent then (no crash); the connect that ends once the screen is gone lets the next chat connect. */
    @Test
    public void chatClosedBeforeItsSocketConnectedLetsTheNextOneConnect() throws Exception {
        bookMeal();
        cookPhone = connect(cook);
        cookPhone.join();
        cookPhone.say("The table is set.");
        Intent intent = new Intent(app, Chat.class)
                .putExtra("key_object", api("GET", "v2/meal/" + mealId + "/main-screen", guest).toString());
        synchronized (backend) {
            ActivityController<Chat> first = Robolectric.buildActivity(Chat.class, intent).setup();
            type(first.get(), R.id.chat_input, "Hello?");
            click(first.get(), R.id.chat_send_button);
            first.pause().stop().destroy();
        }
        final Field connecting = SocketIOManager.class.getDeclaredField("isConnecting");
        final Field manager = SocketIOManager.class.getDeclaredField("defaultInstance");
        connecting.setAccessible(true);
        manager.setAccessible(true);
        waitUntil("the first chat's connect to end", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return !connecting.getBoolean(manager.get(null));
            }
        });
        waitForMessages(open(intent).get(), "The table is set.");
        assertFalse(cookPhone.heard.contains("Hello?"));
    }

    // --- Set-up through the backend's API, as the app calls it ---

    /** A cook verified by staff with an eat-out meal, and a guest whose order the cook approved; logged in as the guest. */
    private void bookMeal() throws Exception {
        cook = registerUser("cook@appetit.test", "secret12", "Marta");
        String cookId = cook.get("userID").getAsString();
        api("POST", "v1/cook-request", cook, "address", "Ilica 1", "title", "Fish stew", "type", "eat-out",
                "verification_time", "Mornings");
        JsonObject staff = registerUser("staff@appetit.test", "secret12", "Sara");
        api("POST", "v1/cook-request/" + cookId, staff, "status", "approved", "rate", "5", "feedback_message", "Clean kitchen");

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:00");
        long now = System.currentTimeMillis();
        String query = "title=Fish+stew&type=eat-out&number_of_servings=4&meal_price=12.5&meal_description=With+polenta"
                + "&meal_start_at=" + URLEncoder.encode(format.format(new Date(now + 7200000)), "UTF-8")
                + "&booking_ends=" + URLEncoder.encode(format.format(new Date(now + 3600000)), "UTF-8");
        mealId = call("POST", "v1/meal?" + query, cook, picture("meal_pictures[0]")).getAsJsonObject("meal").get("id").getAsString();

        guest = registerUser("guest@appetit.test", "secret12", "Ivan");
        api("POST", "v1/payment/payment-method", guest, "payment_method_nonce", "fake-valid-nonce");
        String orderId = api("POST", "v1/order", guest, "meal_id", mealId, "number_of_servings", "1").get("orderID").getAsString();
        call("PATCH", "v1/order", cook, new FormEncodingBuilder().add("order_id", orderId).add("state", "cook_approved")
                .add("amount", "1").build());
        logIn(guest, "guest@appetit.test");
    }

    /** A small PNG in the named part, as the app's multipart calls send a picture. */
    private static RequestBody picture(String part) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return new MultipartBuilder().type(MultipartBuilder.FORM).addFormDataPart(part, "picture.png",
                RequestBody.create(MediaType.parse("image/png"), png.toByteArray())).build();
    }

    /** A call that ScreenTest.api can't make (multipart, PATCH). */
    private JsonObject call(String method, String path, JsonObject session, RequestBody body) throws Exception {
        Request request = new Request.Builder().url("http://127.0.0.1:8089/api/" + path).method(method, body)
                .header("Access-Token", session.get("accessToken").getAsString())
                .header("User-ID", session.get("userID").getAsString()).build();
        String answer = new OkHttpClient().newCall(request).execute().body().string();
        JsonObject json = new JsonParser().parse(answer).getAsJsonObject();
        assertFalse(answer, json.has("errors"));
        return json;
    }

    // --- The other side: its own socket.io client, as the cook's phone holds ---

    private class Peer implements ConnectCallback {
        final List<String> heard = new CopyOnWriteArrayList<>();
        final AtomicInteger histories = new AtomicInteger();
        SocketIOClient client;

        @Override
        public void onConnectCompleted(Exception ex, SocketIOClient client) {
            // On the socket's thread, before it reads the next packet.
            client.on("newMessage", new EventCallback() {
                @Override
                public void onEvent(JSONArray args, Acknowledge acknowledge) {
                    heard.add(args.optJSONObject(0).optString("message"));
                }
            });
            client.on("existingMessages", new EventCallback() {
                @Override
                public void onEvent(JSONArray args, Acknowledge acknowledge) {
                    histories.incrementAndGet();
                }
            });
        }

        /** Joins the meal's room; returns once the server answered, so all it did before is done. */
        void join() throws Exception {
            final int before = histories.get();
            client.emit("joinRoom", new JSONArray().put(new JSONObject().put("meal_id", mealId)));
            waitUntil("the room's messages", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return histories.get() > before;
                }
            });
        }

        /** Sends a message; once it is back and the server answered again, its pushes are handed on. */
        void say(final String text) throws Exception {
            client.emit("newMessage", new JSONArray().put(text));
            waitUntil("the message back", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return heard.contains(text);
                }
            });
            join();
        }
    }

    private Peer connect(JsonObject session) throws Exception {
        SocketIORequest request = new SocketIORequest(app.getString(R.string.socket_url), "");
        request.setHeader("Access-Token", session.get("accessToken").getAsString());
        request.setHeader("User-ID", session.get("userID").getAsString());
        Peer peer = new Peer();
        peer.client = SocketIOClient.connect(AsyncHttpClient.getDefaultInstance(), request, peer).get(10, TimeUnit.SECONDS);
        return peer;
    }

    /** Waits until the socket server holds no session of the guest in the meal's room. */
    private void waitUntilLeft() throws Exception {
        final Map<Object, String> rooms = socketMap("rooms");
        final Map<Object, String> users = socketMap("users");
        waitUntil("the room left", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (servers.socket) {
                    for (Map.Entry<Object, String> session : rooms.entrySet()) {
                        if (session.getValue().equals(mealId) && users.get(session.getKey()).equals(guest.get("userID").getAsString())) {
                            return false;
                        }
                    }
                    return true;
                }
            }
        });
    }

    /** A map the socket server keeps by session id (it shows none of them). */
    @SuppressWarnings("unchecked")
    private Map<Object, String> socketMap(String name) throws Exception {
        Field field = servers.socket.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (Map<Object, String>) field.get(servers.socket);
    }

    // --- The guest's screens ---

    private ActivityController<Chat> open(Intent intent) {
        ActivityController<Chat> controller = Robolectric.buildActivity(Chat.class, intent).setup();
        opened.add(controller);
        return controller;
    }

    /** Waits until the chat shows these messages, oldest at the top (the list keeps the newest at position 0). */
    private void waitForMessages(final Chat chat, String... texts) throws Exception {
        final List<String> expected = Arrays.asList(texts);
        waitUntil("messages " + expected, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown(chat).equals(expected);
            }
        });
    }

    private List<String> shown(Chat chat) {
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.rv_chat);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        List<String> texts = new ArrayList<>();
        int count = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
        for (int position = count - 1; position >= 0; position--) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
            texts.add(row == null ? null : ((TextView) row.itemView.findViewById(R.id.tv_chat_message)).getText().toString());
        }
        return texts;
    }

    /** Whether a view of the screen's window shows this text. */
    private boolean shows(Activity activity, String text) {
        List<View> views = new ArrayList<>();
        views.add(activity.getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
                return true;
            }
            if (view instanceof ViewGroup) {
                for (int child = 0; child < ((ViewGroup) view).getChildCount(); child++) {
                    views.add(((ViewGroup) view).getChildAt(child));
                }
            }
        }
        return false;
    }
}
