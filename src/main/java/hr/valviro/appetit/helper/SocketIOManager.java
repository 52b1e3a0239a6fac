/*
 * Keeps one shared Socket.IO connection alive across the app's activities and turns server events
 * into sticky EventBus posts. The static with(activity) keeps a single instance that follows the
 * current activity through the LifecycleManager hooks: onResume connects (or reconnects when the
 * stored user changed), onPause schedules a disconnect one second later, and onDestroy of
 * MainActivity disconnects at once. connectToSocket builds a request with user and device headers.
 * onConnectCallback stores the resulting client, registers its event handlers and runs the list of
 * OnSocketConnectCallback entries. joinRoom and the push toggles add entries to that list, so
 * their emits run now if connected or on the next connect or reconnect, while sendMessage and
 * readNotification emit only when already connected. Most state changes are posted to the UI
 * thread through runOnUiThread.
 */
package hr.valviro.appetit.helper;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.ConnectCallback;
import com.koushikdutta.async.http.socketio.DisconnectCallback;
import com.koushikdutta.async.http.socketio.ErrorCallback;
import com.koushikdutta.async.http.socketio.EventCallback;
import com.koushikdutta.async.http.socketio.ExceptionCallback;
import com.koushikdutta.async.http.socketio.JSONCallback;
import com.koushikdutta.async.http.socketio.ReconnectCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.koushikdutta.async.http.socketio.SocketIORequest;
import com.koushikdutta.async.http.socketio.StringCallback;

import de.greenrobot.event.EventBus;

import hr.valviro.appetit.R;
import hr.valviro.appetit.activities.MainActivity;
import hr.valviro.appetit.models.ChatMessage;
import hr.valviro.appetit.models.ExistingMessagesEvent;
import hr.valviro.appetit.models.NotificationEvent;
import hr.valviro.appetit.models.NotificationUnreadCountEvent;
import hr.valviro.appetit.models.PushEnabledEvent;
import hr.valviro.lifecyclemanager.LifecycleManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketIOManager extends LifecycleManager implements Constants {

    /**
     * Log tag shared by every Log.i call in this class.
     */
    private static final String SOCKET_TAG = "SOCKET_TAG";
    /**
     * Static, so the connection is shared across activities; assigned from every connect result,
     * including a failed one, so after an error it holds whatever client the library passed back.
     */
    private static SocketIOClient socketIOClient;
    /**
     * Event names used with emit and client.on: joinRoom, leaveRoom, pushEnable and pushDisable
     * are only emitted; newMessage and notificationRead are both emitted and handled; the rest are
     * only handled.
     */
    private static final String SOCKET_EVENT_JOIN_ROOM = "joinRoom";
    private static final String SOCKET_EVENT_JOINED_ROOM = "joinedRoom";
    private static final String SOCKET_EVENT_LEAVE_ROOM = "leaveRoom";
    private static final String SOCKET_EVENT_PUSH_ENABLE = "pushEnable";
    private static final String SOCKET_EVENT_PUSH_DISABLE = "pushDisable";
    private static final String SOCKET_EVENT_NOTIFICATION = "notification";
    private static final String SOCKET_EVENT_NOTIFICATION_READ = "notificationRead";
    private static final String SOCKET_EVENT_NOTIFICATION_UNREAD_COUNT = "notificationUnreadCount";
    private static final String SOCKET_EVENT_IS_PUSH_ENABLED = "isPushEnabled";
    private static final String SOCKET_EVENT_NEW_MESSAGE = "newMessage";
    private static final String SOCKET_EVENT_EXISTING_MESSAGES = "existingMessages";
    /**
     * The single instance created by the first with call that has an activity; nothing in this
     * class resets it to null.
     */
    private static SocketIOManager defaultInstance;
    /**
     * new Handler() binds to the looper of the thread that builds the instance, so the delayed
     * disconnect runs on that thread; onPause posts to it and onResume removes from it.
     */
    private Handler connectionHandler = new Handler();
    /**
     * User id the live connection was opened with, read from Prefs in connectToSocket; onResume
     * compares it with the currently stored id to detect a user switch.
     */
    private String connectedUserId;
    /**
     * Meal id of the joined room, or null; set when the joinRoom callback emits, cleared by
     * leaveRoom and by the disconnect handler so the next connect or reconnect joins again.
     */
    private String joinedInRoom;
    /**
     * Set just before SocketIOClient.connect and cleared when the result arrives, so
     * connectToSocket calls in between start no second connection.
     */
    private boolean isConnecting;
    /**
     * Created lazily by addOnSocketConnectCallback; its entries run on each successful connect, on
     * reconnect, and when a caller queues work while already connected. Entries stay until
     * removed, so one-shot entries remove themselves.
     */
    private List<OnSocketConnectCallback> onSocketConnectCallbackList;
    /**
     * Posted with a delay by onPause; it checks the client when it runs because by then the client
     * may be disconnected or replaced.
     */
    private Runnable disconnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (socketIOClient != null && socketIOClient.isConnected()) {
                socketIOClient.disconnect();
            }
        }
    };
    /**
     * The joinRoom callback in use; kept so onPause can take it off the list and onResume can put
     * it back, so a reconnect while paused does not rejoin the room but returning to the screen
     * does.
     */
    private OnSocketConnectCallback roomSocketConnectCallback;

    public SocketIOManager(Activity activity) {
        super(activity);
    }

    /**
     * Returns the shared instance only while it still has an activity, and null otherwise, so
     * callers must check the result.
     */
    public static SocketIOManager getActive() {
        return with(null);
    }

    /**
     * With an activity, creates the instance on first use or points the existing one at the new
     * activity; with null, behaves like getActive. Example: with(A) creates it, with(B) calls
     * watchActivity(B) and returns the same object, and with(null) returns it while getActivity()
     * is non-null.
     */
    public static SocketIOManager with(Activity activity) {
        if (activity != null) {
            if (defaultInstance == null) {
                defaultInstance = new SocketIOManager(activity);
            } else {
                defaultInstance.watchActivity(activity);
            }
        } else {
            if (defaultInstance != null && defaultInstance.getActivity() != null) {
                return defaultInstance;
            } else {
                return null;
            }
        }

        return defaultInstance;
    }

    /**
     * Starts a connection using the handlers from onConnectCallback; does nothing while a connect
     * is already pending or no activity is watched.
     */
    public void init() {
        connectToSocket(onConnectCallback());
    }

    @Override
    protected void onResume(final Activity activity) {
        super.onResume(activity);
        // Cancels the disconnect queued by the previous activity's onPause. Example: a pause at 0
        // ms queues it for 1000 ms; if the next activity resumes at 300 ms the runnable is removed
        // and the socket stays open.
        connectionHandler.removeCallbacks(disconnectRunnable);
        // When this runs on the UI thread, runOnUiThread executes at once, so init starts the
        // connect now; the result comes later, so the check below still sees the previous client
        // state.
        if (socketIOClient == null || !socketIOClient.isConnected()) {
            init();
        }
        if (socketIOClient != null && socketIOClient.isConnected()) {
            // The stored id no longer matches the one sent in the open connection's headers, so
            // the socket is closed and init opens a new one carrying the current id and token.
            if (!Prefs.read(activity, USER_ID).equals(connectedUserId)) {
                socketIOClient.disconnect();
                init();
            }
        }

        // Puts back the room callback that onPause removed, so a later connect or reconnect can
        // rejoin the room.
        if (roomSocketConnectCallback != null) {
            addOnSocketConnectCallback(roomSocketConnectCallback);
        }
    }

    @Override
    protected void onPause(final Activity activity) {
        super.onPause(activity);
        // The disconnect is delayed by 1000 ms rather than done now, so switching to another
        // activity, whose onResume cancels it, does not drop and reopen the socket.
        connectionHandler.postDelayed(disconnectRunnable, 1000);
        // Taken off the list while paused, so a reconnect in the background does not rejoin the
        // room.
        if (roomSocketConnectCallback != null) {
            removeOnSocketConnectCallback(roomSocketConnectCallback);
        }
    }

    @Override
    protected void onDestroy(Activity activity) {
        super.onDestroy(activity);
        // Only MainActivity's destruction closes the socket at once; other activities rely on the
        // delayed disconnect from onPause.
        if (activity instanceof MainActivity) {
            if (socketIOClient != null && socketIOClient.isConnected()) {
                socketIOClient.disconnect();
            }
        }
    }

    private void connectToSocket(final ConnectCallback onConnectCallback) {
        // isConnecting blocks a second connect while one is pending; with no activity there is no
        // context for Prefs or resources, so nothing happens.
        if (!isConnecting && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // When already connected, no new connection is made; the queued callbacks just
                    // run with the current client.
                    if (socketIOClient == null || !socketIOClient.isConnected()) {
                        // Recorded before connecting so onResume can later tell whether the
                        // logged-in user changed.
                        connectedUserId = Prefs.read(getActivity(), USER_ID);
                        Log.i(SOCKET_TAG, "User-ID " + connectedUserId);
                        final SocketIORequest socketIORequest = new SocketIORequest(getActivity().getString(R.string.socket_url), "");
                        // The access token and user id identify the user to the server; the
                        // remaining headers describe the device.
                        socketIORequest.setHeader("Access-Token", Prefs.read(getActivity(), USER_ACCESS_TOKEN));
                        socketIORequest.setHeader("User-ID", connectedUserId);
                        socketIORequest.setHeader("Device-Brand", Build.BRAND);
                        socketIORequest.setHeader("Device-Model", Build.DEVICE);
                        socketIORequest.setHeader("Device-OS-Name", "Android");
                        socketIORequest.setHeader("Device-OS-Version", Build.VERSION.RELEASE);
                        socketIORequest.setHeader("Device-Identifier", Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID));
                        // A stored id equal to FAILED skips the connect and leaves isConnecting
                        // false, so a later call can try again.
                        if (!Prefs.read(getActivity(), USER_ID).equals(FAILED)) {
                            isConnecting = true;
                            SocketIOClient.connect(AsyncHttpClient.getDefaultInstance(), socketIORequest, onConnectCallback);
                        }
                    } else {
                        triggerOnConnectedCallbackList(socketIOClient);
                    }
                }
            });
        }
    }

    /**
     * Builds the callback passed to SocketIOClient.connect. It runs on the socket's thread: field
     * updates are posted to the UI thread, while the handlers are set directly on the client.
     */
    private ConnectCallback onConnectCallback() {
        return new ConnectCallback() {
            @Override
            public void onConnectCompleted(final Exception ex, final SocketIOClient client) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Stores the client and clears isConnecting whether or not the connect
                            // failed; only a success runs the callback list.
                            socketIOClient = client;
                            isConnecting = false;
                            if (ex == null) {
                                Log.i(SOCKET_TAG, "connect");
                                triggerOnConnectedCallbackList(socketIOClient);
                            } else {
                                Log.i(SOCKET_TAG, "error " + ex.toString());
                            }
                        }
                    });
                    // The handlers are added here, on the socket's thread, before it reads the next
                    // packet: events the server sends at once (the unread count, the answers to
                    // joinRoom) would otherwise arrive before them and be dropped.
                    if (ex == null) {
                                // Clearing the joined room lets the room callback's joinedInRoom
                                // == null check pass, so it emits joinRoom again on the next
                                // connect or reconnect.
                                client.setDisconnectCallback(new DisconnectCallback() {
                                    @Override
                                    public void onDisconnect(Exception e) {
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    joinedInRoom = null;
                                                    Log.i(SOCKET_TAG, "disconnect");
                                                }
                                            });
                                        }
                                    }
                                });

                                // Errors, exceptions, plain JSON and string messages are only
                                // logged.
                                client.setErrorCallback(new ErrorCallback() {
                                    @Override
                                    public void onError(String error) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.i(SOCKET_TAG, "error");
                                            }
                                        });
                                    }
                                });

                                client.setExceptionCallback(new ExceptionCallback() {
                                    @Override
                                    public void onException(Exception e) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.i(SOCKET_TAG, "exception");
                                            }
                                        });
                                    }
                                });

                                client.setJSONCallback(new JSONCallback() {
                                    @Override
                                    public void onJSON(JSONObject json, Acknowledge acknowledge) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.i(SOCKET_TAG, "json");
                                            }
                                        });
                                    }

                                });

                                // A reconnect runs the callback list again, so pending push
                                // toggles are sent and the room is rejoined once the disconnect
                                // handler has cleared joinedInRoom.
                                client.setReconnectCallback(new ReconnectCallback() {
                                    @Override
                                    public void onReconnect() {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                triggerOnConnectedCallbackList(socketIOClient);
                                                Log.i(SOCKET_TAG, "reconnect");
                                            }
                                        });
                                    }
                                });

                                client.setStringCallback(new StringCallback() {
                                    @Override
                                    public void onString(String string, Acknowledge acknowledge) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.i(SOCKET_TAG, "string");
                                            }
                                        });
                                    }
                                });
                                // joinedRoom is only logged; joinedInRoom is set when joinRoom is
                                // emitted, not when the server confirms it.
                                client.on(SOCKET_EVENT_JOINED_ROOM, new EventCallback() {
                                    @Override
                                    public void onEvent(final JSONArray argument, Acknowledge acknowledge) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.i(SOCKET_TAG, SOCKET_EVENT_JOINED_ROOM + ": " + argument.toString());
                                            }
                                        });
                                    }
                                });
                                client.on(SOCKET_EVENT_EXISTING_MESSAGES, new EventCallback() {
                                    @Override
                                    public void onEvent(final JSONArray argument, Acknowledge acknowledge) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.i(SOCKET_TAG, SOCKET_EVENT_EXISTING_MESSAGES + ": " + argument.toString());
                                                // The payload is the first array element as a JSON
                                                // string, deserialized by Helper into a ChatMessage
                                                // list and wrapped in ExistingMessagesEvent.
                                                List<ChatMessage> messageList = Helper.deserializeObject(argument.optString(0), new TypeToken<List<ChatMessage>>() {});

                                                // postSticky keeps the last event of each type on
                                                // the bus, so a subscriber that registers after it
                                                // arrived still receives it.
                                                EventBus.getDefault().postSticky(new ExistingMessagesEvent(messageList));
                                            }
                                        });
                                    }
                                });
                                client.on(SOCKET_EVENT_NEW_MESSAGE, new EventCallback() {
                                    @Override
                                    public void onEvent(final JSONArray argument, Acknowledge acknowledge) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.i(SOCKET_TAG, SOCKET_EVENT_NEW_MESSAGE + " received: " + argument.toString());
                                                // Posted as a bare ChatMessage rather than a wrapper
                                                // event, so subscribers listen for the ChatMessage
                                                // type itself.
                                                EventBus.getDefault().postSticky(Helper.deserializeObject(argument.optString(0), new TypeToken<ChatMessage>() {}));
                                            }
                                        });
                                    }
                                });
                                client.on(SOCKET_EVENT_NOTIFICATION, new EventCallback() {
                                    @Override
                                    public void onEvent(final JSONArray argument, Acknowledge acknowledge) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.i(SOCKET_TAG, SOCKET_EVENT_NOTIFICATION + " received: " + argument.toString());
                                                EventBus.getDefault().postSticky(Helper.deserializeObject(argument.optString(0), new TypeToken<NotificationEvent>() {}));
                                            }
                                        });
                                    }
                                });
                                // notificationRead is deserialized into the same NotificationEvent
                                // type as notification, so both reach the same subscribers and the
                                // sticky slot holds whichever came last.
                                client.on(SOCKET_EVENT_NOTIFICATION_READ, new EventCallback() {
                                    @Override
                                    public void onEvent(final JSONArray argument, Acknowledge acknowledge) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.i(SOCKET_TAG, SOCKET_EVENT_NOTIFICATION_READ + " received: " + argument.toString());
                                                EventBus.getDefault().postSticky(Helper.deserializeObject(argument.optString(0), new TypeToken<NotificationEvent>() {}));
                                            }
                                        });
                                    }
                                });
                                // Same pattern: the first element is deserialized into
                                // NotificationUnreadCountEvent and posted sticky.
                                client.on(SOCKET_EVENT_NOTIFICATION_UNREAD_COUNT, new EventCallback() {
                                    @Override
                                    public void onEvent(final JSONArray argument, Acknowledge acknowledge) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.i(SOCKET_TAG, SOCKET_EVENT_NOTIFICATION_UNREAD_COUNT + " received: " + argument.toString());
                                                EventBus.getDefault().postSticky(Helper.deserializeObject(argument.optString(0), new TypeToken<NotificationUnreadCountEvent>() {}));
                                            }
                                        });
                                    }
                                });
                                // The server's push state arrives as PushEnabledEvent, posted
                                // sticky so a settings screen opened later still sees the last
                                // value.
                                client.on(SOCKET_EVENT_IS_PUSH_ENABLED, new EventCallback() {
                                    @Override
                                    public void onEvent(final JSONArray argument, Acknowledge acknowledge) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.i(SOCKET_TAG, SOCKET_EVENT_IS_PUSH_ENABLED + " received: " + argument.toString());
                                                EventBus.getDefault().postSticky(Helper.deserializeObject(argument.optString(0), new TypeToken<PushEnabledEvent>() {}));
                                            }
                                        });
                                    }
                                });
                    }
                } else {
                    // No activity is watched (the last one was destroyed): the flag is reset so
                    // the next screen connects, and this client, which nothing stores, is closed.
                    isConnecting = false;
                    if (client != null) {
                        client.disconnect();
                    }
                }
            }
        };
    }

    /**
     * Takes the client to hand on; every caller passes the stored client, and each entry checks
     * isConnected itself before emitting.
     */
    private void triggerOnConnectedCallbackList(SocketIOClient socketIOClient) {
        if (onSocketConnectCallbackList != null) {
            // Iterate over a copy, callbacks may remove themselves while being notified
            for (OnSocketConnectCallback onSocketConnectCallback : new ArrayList<>(onSocketConnectCallbackList)) {
                if (onSocketConnectCallback != null) {
                    onSocketConnectCallback.onConnected(socketIOClient);
                }
            }
        }
    }

    /**
     * Registers a callback that emits joinRoom with a meal_id object once connected; it runs at
     * once if already connected, otherwise on the next connect or reconnect. Example:
     * joinRoom("42") while offline stores the callback; on connect it sets joinedInRoom to "42"
     * and emits [{"meal_id":"42"}].
     */
    public void joinRoom(final String mealId) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    roomSocketConnectCallback = new OnSocketConnectCallback() {
                        @Override
                        public void onConnected(SocketIOClient socketIOClient) {
                            // Points the field at this running callback, so onPause, onResume and
                            // leaveRoom act on the same object that is in the list.
                            roomSocketConnectCallback = this;
                            // The joinedInRoom == null check makes the join happen once per
                            // connection; another call while joined emits nothing until leaveRoom
                            // or a disconnect clears it.
                            if (socketIOClient != null && socketIOClient.isConnected() && joinedInRoom == null) {
                                joinedInRoom = mealId;
                                JSONArray jsonArray = new JSONArray();
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("meal_id", mealId);
                                    jsonArray.put(jsonObject);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                socketIOClient.emit(SOCKET_EVENT_JOIN_ROOM, jsonArray);
                                Log.i(SOCKET_TAG, SOCKET_EVENT_JOIN_ROOM + ", mealId: " + mealId);
                            }
                        }
                    };
                    addOnSocketConnectCallback(roomSocketConnectCallback);
                    // Runs the whole list, not only the new entry, so any other pending callbacks
                    // fire as well.
                    if (socketIOClient != null && socketIOClient.isConnected()) {
                        triggerOnConnectedCallbackList(socketIOClient);
                    }
                }
            });
        }
    }

    public void leaveRoom() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Acts only when connected and in a room; otherwise nothing changes and the
                    // room callback stays listed, so the room is joined again on the next connect.
                    // Dropping the callback first keeps later reconnects from rejoining.
                    if (socketIOClient != null && socketIOClient.isConnected() && joinedInRoom != null) {
                        removeOnSocketConnectCallback(roomSocketConnectCallback);
                        roomSocketConnectCallback = null;
                        joinedInRoom = null;
                        socketIOClient.emit(SOCKET_EVENT_LEAVE_ROOM, new JSONArray());
                        Log.i(SOCKET_TAG, SOCKET_EVENT_LEAVE_ROOM);
                    }
                }
            });
        }
    }

    /**
     * One-shot: the callback removes itself after emitting pushEnable, so the request goes out
     * once, now if connected or on the next connect.
     */
    public void turnOnPush() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addOnSocketConnectCallback(new OnSocketConnectCallback() {
                        @Override
                        public void onConnected(SocketIOClient socketIOClient) {
                            if (socketIOClient != null && socketIOClient.isConnected()) {
                                // Removing itself during the loop is allowed because
                                // triggerOnConnectedCallbackList iterates over a copy.
                                removeOnSocketConnectCallback(this);
                                socketIOClient.emit(SOCKET_EVENT_PUSH_ENABLE, new JSONArray());
                                Log.i(SOCKET_TAG, SOCKET_EVENT_PUSH_ENABLE);
                            }
                        }
                    });
                    if (socketIOClient != null && socketIOClient.isConnected()) {
                        triggerOnConnectedCallbackList(socketIOClient);
                    }
                }
            });
        }
    }

    /**
     * Same pattern as turnOnPush with pushDisable; each call adds a separate anonymous callback,
     * so two calls while offline send the event twice on connect.
     */
    public void turnOffPush() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addOnSocketConnectCallback(new OnSocketConnectCallback() {
                        @Override
                        public void onConnected(SocketIOClient socketIOClient) {
                            if (socketIOClient != null && socketIOClient.isConnected()) {
                                removeOnSocketConnectCallback(this);
                                socketIOClient.emit(SOCKET_EVENT_PUSH_DISABLE, new JSONArray());
                                Log.i(SOCKET_TAG, SOCKET_EVENT_PUSH_DISABLE);
                            }
                        }
                    });
                    if (socketIOClient != null && socketIOClient.isConnected()) {
                        triggerOnConnectedCallbackList(socketIOClient);
                    }

                }
            });
        }
    }

    /**
     * Wraps the text as the single element of the emitted array: "hi" goes out as ["hi"].
     */
    public void sendMessage(final String message) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(message);
                    // Emits immediately when connected; otherwise the message is dropped. Unlike
                    // the push toggles, nothing is queued for a later connect.
                    if (socketIOClient != null && socketIOClient.isConnected()) {
                        socketIOClient.emit(SOCKET_EVENT_NEW_MESSAGE, jsonArray);
                        Log.i(SOCKET_TAG, SOCKET_EVENT_NEW_MESSAGE + " sent: " + jsonArray.toString());
                    }
                }
            });
        }
    }

    public void readNotification(final String notificationId) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(notificationId);
                    // Same as sendMessage: the notification id is sent as the single array
                    // element, only when connected, with no queuing.
                    if (socketIOClient != null && socketIOClient.isConnected()) {
                        socketIOClient.emit(SOCKET_EVENT_NOTIFICATION_READ, jsonArray);
                        Log.i(SOCKET_TAG, SOCKET_EVENT_NOTIFICATION_READ + " sent: " + jsonArray.toString());
                    }
                }
            });
        }
    }

    /**
     * Null-safe comparison of the joined room with roomId; false when no room is joined, and true
     * as soon as joinRoom has emitted, before any server confirmation.
     */
    public boolean isJoinedInRoom(String roomId) {
        return joinedInRoom == null ? false : joinedInRoom.equals(roomId);
    }

    /**
     * Called with the stored client on connect, reconnect, or when work is queued while connected;
     * implementations check isConnected themselves.
     */
    public interface OnSocketConnectCallback {
        void onConnected(SocketIOClient socketIOClient);
    }

    /**
     * Creates the list on first use and ignores a callback already present (compared with equals),
     * so re-adding the room callback in onResume adds no duplicate.
     */
    public void addOnSocketConnectCallback(OnSocketConnectCallback onSocketConnectCallback) {
        if (onSocketConnectCallbackList == null) {
            onSocketConnectCallbackList = new ArrayList<>();
        }

        if (!onSocketConnectCallbackList.contains(onSocketConnectCallback)) {
            onSocketConnectCallbackList.add(onSocketConnectCallback);
        }
    }

    /**
     * Does nothing when the list was never created or the callback is not in it.
     */
    private void removeOnSocketConnectCallback(OnSocketConnectCallback onSocketConnectCallback) {
        if (onSocketConnectCallbackList != null) {
            onSocketConnectCallbackList.remove(onSocketConnectCallback);
        }
    }
}
