/*
 * Stand-in for the app's socket.io 0.9 server (R.string.socket_url), on 127.0.0.1, built on
 * netty-socketio 1.5.4 (the protocol, handshake, WebSocket transport and heartbeats). The handshake
 * must carry Access-Token and User-ID (checked by the Hub, else 401); the WebSocket that follows
 * carries no headers, so each session id is bound to the handshake's user. Chat rooms are meals;
 * messages and chat-push flags are kept in memory.
 */
package hr.valviro.stubserver;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.corundumstudio.socketio.listener.ConnectListener;
import com.corundumstudio.socketio.listener.DataListener;
import com.corundumstudio.socketio.listener.DisconnectListener;
import com.corundumstudio.socketio.messages.AuthorizeMessage;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Offers the WebSocket transport only, where a socket.io 0.9 server by default also offers polling
 * transports, so a client that cannot open a WebSocket never connects; rooms, chat history and
 * push flags live in this object's maps and are gone once it is dropped.
 */
public class SocketServer implements Emitter {

    private static final String HANDSHAKE_PATH = "/socket.io/1/";

    private final int port;
    private final Hub hub;
    private final SocketIOServer server;
    private final ObjectMapper mapper = new ObjectMapper();
    /** Session id to the user whose handshake made it. */
    private final Map<UUID, String> users = new HashMap<>();
    /** Session id to the meal whose room it joined. */
    private final Map<UUID, String> rooms = new HashMap<>();
    private final Map<String, List<JsonObject>> messages = new HashMap<>();
    /** "user meal" keys of users who turned that meal's chat pushes off. */
    private final Set<String> pushOff = new HashSet<>();

    public SocketServer(int port, Hub hub) {
        this.port = port;
        this.hub = hub;
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.setTransports(Transport.WEBSOCKET);
        server = new SocketIOServer(config);
        server.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void initChannel(Channel ch) throws Exception {
                super.initChannel(ch);
                final String[] user = new String[1];
                // Before the library's handshake: check the headers and keep the user.
                ch.pipeline().addBefore(AUTHORIZE_HANDLER, "userCheck", new ChannelInboundHandlerAdapter() {
                    @Override
                    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
                        if (msg instanceof FullHttpRequest) {
                            FullHttpRequest req = (FullHttpRequest) msg;
                            if (new QueryStringDecoder(req.getUri()).path().equals(HANDSHAKE_PATH)) {
                                user[0] = hub.authenticate(req.headers().get("Access-Token"), req.headers().get("User-ID"));
                                if (user[0] == null) {
                                    ReferenceCountUtil.release(msg);
                                    FullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.UNAUTHORIZED);
                                    HttpHeaders.setContentLength(res, 0);
                                    ctx.writeAndFlush(res).addListener(ChannelFutureListener.CLOSE);
                                    return;
                                }
                            }
                        }
                        ctx.fireChannelRead(msg);
                    }
                });
                // Last, so it sees the library's handshake answer before it is encoded: bind its session id.
                ch.pipeline().addLast("userBind", new ChannelOutboundHandlerAdapter() {
                    @Override
                    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
                        if (msg instanceof AuthorizeMessage) {
                            synchronized (SocketServer.this) {
                                users.put(((AuthorizeMessage) msg).getSessionId(), user[0]);
                            }
                        }
                        // The library closes the connection after the handshake answer but says keep-alive;
                        // the client would then send its WebSocket upgrade on the closed connection.
                        if (msg instanceof HttpResponse && ((HttpResponse) msg).getStatus().equals(HttpResponseStatus.OK)) {
                            ((HttpResponse) msg).headers().set(HttpHeaders.Names.CONNECTION, HttpHeaders.Values.CLOSE);
                        }
                        ctx.write(msg, promise);
                    }
                });
            }
        });

        server.addConnectListener(new ConnectListener() {
            @Override
            public void onConnect(SocketIOClient client) {
                // Each new connection gets the unread count at once, without asking for it.
                send(client, "notificationUnreadCount", unreadCount(userOf(client)));
            }
        });
        server.addDisconnectListener(new DisconnectListener() {
            @Override
            public void onDisconnect(SocketIOClient client) {
                synchronized (SocketServer.this) {
                    rooms.remove(client.getSessionId());
                    users.remove(client.getSessionId());
                }
            }
        });

        server.addEventListener("joinRoom", Map.class, new DataListener<Map>() {
            @Override
            public void onData(SocketIOClient client, Map data, AckRequest ack) {
                Object id = data == null ? null : data.get("meal_id");
                if (id == null || !hub.chatMembers(String.valueOf(id)).contains(userOf(client))) {
                    return;
                }
                String mealId = String.valueOf(id);
                JsonArray list = new JsonArray();
                synchronized (SocketServer.this) {
                    rooms.put(client.getSessionId(), mealId);
                    for (JsonObject message : messagesOf(mealId)) {
                        list.add(message);
                    }
                }
                JsonObject joined = new JsonObject();
                joined.addProperty("meal_id", mealId);
                send(client, "joinedRoom", joined);
                send(client, "existingMessages", list);
                send(client, "isPushEnabled", pushState(userOf(client), mealId));
            }
        });
        server.addEventListener("leaveRoom", Object.class, new DataListener<Object>() {
            @Override
            public void onData(SocketIOClient client, Object data, AckRequest ack) {
                synchronized (SocketServer.this) {
                    rooms.remove(client.getSessionId());
                }
            }
        });
        server.addEventListener("newMessage", String.class, new DataListener<String>() {
            @Override
            public void onData(SocketIOClient client, String text, AckRequest ack) {
                newMessage(client, text);
            }
        });
        server.addEventListener("pushEnable", Object.class, new DataListener<Object>() {
            @Override
            public void onData(SocketIOClient client, Object data, AckRequest ack) {
                setPush(client, true);
            }
        });
        server.addEventListener("pushDisable", Object.class, new DataListener<Object>() {
            @Override
            public void onData(SocketIOClient client, Object data, AckRequest ack) {
                setPush(client, false);
            }
        });
        server.addEventListener("notificationRead", String.class, new DataListener<String>() {
            @Override
            public void onData(SocketIOClient client, String id, AckRequest ack) {
                String user = userOf(client);
                JsonObject notification = hub.readNotification(user, id);
                if (notification == null) {
                    return;
                }
                JsonObject read = new JsonObject();
                read.add("notification", notification);
                emit(user, "notificationRead", read);
                emit(user, "notificationUnreadCount", unreadCount(user));
            }
        });
    }

    public void start() {
        server.start();
    }

    /** Returns once the port is free again: the library closes it on its own threads, a moment later. */
    public void stop() {
        server.stop();
        // Tries up to 500 binds with 10 ms sleeps, about 5 seconds in all; if the port is still
        // busy then, or the thread is interrupted, it returns anyway.
        for (int i = 0; i < 500; i++) {
            try {
                new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")).close();
                return;
            } catch (IOException e) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException interrupted) {
                    return;
                }
            }
        }
    }

    @Override
    public void emit(String userId, String event, JsonElement arg) {
        for (SocketIOClient client : server.getAllClients()) {
            if (userId.equals(userOf(client))) {
                send(client, event, arg);
            }
        }
    }

    private void newMessage(SocketIOClient client, String text) {
        String mealId;
        List<SocketIOClient> inRoom = new ArrayList<>();
        Set<String> usersInRoom = new HashSet<>();
        JsonObject message = new JsonObject();
        message.add("user", hub.user(userOf(client)));
        message.addProperty("message", text);
        // The time is in the JVM's default time zone and the string carries no zone.
        message.addProperty("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        synchronized (this) {
            mealId = rooms.get(client.getSessionId());
            if (mealId == null) {
                return;
            }
            messagesOf(mealId).add(message);
            for (SocketIOClient other : server.getAllClients()) {
                if (mealId.equals(rooms.get(other.getSessionId()))) {
                    inRoom.add(other);
                    usersInRoom.add(users.get(other.getSessionId()));
                }
            }
        }
        for (SocketIOClient other : inRoom) {
            send(other, "newMessage", message);
        }
        for (String member : hub.chatMembers(mealId)) {
            // Only members with no session in the room at that moment are pushed, and only when
            // their flag for this meal is still on (1); the sender is in the room, so the sender
            // is never pushed.
            if (!usersInRoom.contains(member) && pushState(member, mealId).get("isPushEnabled").getAsInt() == 1) {
                hub.push(member, text, "chat", mealId);
            }
        }
    }

    private void setPush(SocketIOClient client, boolean enabled) {
        String user = userOf(client);
        String mealId;
        synchronized (this) {
            mealId = rooms.get(client.getSessionId());
            if (mealId == null) {
                return;
            }
            if (enabled) {
                pushOff.remove(user + " " + mealId);
            } else {
                pushOff.add(user + " " + mealId);
            }
        }
        send(client, "isPushEnabled", pushState(user, mealId));
    }

    private synchronized JsonObject pushState(String user, String mealId) {
        JsonObject state = new JsonObject();
        state.addProperty("isPushEnabled", pushOff.contains(user + " " + mealId) ? 0 : 1);
        return state;
    }

    private JsonObject unreadCount(String user) {
        JsonObject count = new JsonObject();
        count.addProperty("notificationUnreadCount", hub.unreadCount(user));
        return count;
    }

    private synchronized String userOf(SocketIOClient client) {
        return users.get(client.getSessionId());
    }

    private List<JsonObject> messagesOf(String mealId) {
        List<JsonObject> list = messages.get(mealId);
        if (list == null) {
            list = new ArrayList<>();
            messages.put(mealId, list);
        }
        return list;
    }

    /** Sends {"name":event,"args":[arg]}, the argument as JSON (the library writes with Jackson). */
    private void send(SocketIOClient client, String event, JsonElement arg) {
        try {
            client.sendEvent(event, mapper.readTree(arg.toString()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
