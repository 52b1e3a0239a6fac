/*
 * Stand-in for the app's backend (REST v1 under /api/v1, v2 under /api/v2), which can't be had.
 * It runs in process on 127.0.0.1 and does the work from the app's calls: it keeps users, uploaded
 * pictures (served back under /pictures/), meals, orders, cook requests, reviews, reports, follows,
 * payout data, cards, promo code use, push tokens and notifications in memory and moves their
 * states. Static content comes from the data file named in settings.properties; a cook's position
 * is the centre of the postal area there that the posted postal code names. Notifications go
 * to the socket.io replacement through the Emitter, pushes to the GCM stand-in through the PushSink.
 */
package hr.valviro.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class Backend implements Hub {

    static final String PENDING = "pending_cook_approval";
    static final String APPROVED = "cook_approved";
    static final String DECLINED = "cook_declined";
    static final String USER_DECLINED = "user_declined";
    static final String PAID = "paid";
    static final String TIME_OUT = "time_out";
    static final String PAYMENT_FAILED = "payment_failed";
    static final String MEAL_CANCELED = "meal_canceled";

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** The v1 and v2 endpoints the app calls: "version METHOD /path", {} matching one segment. */
    private static final String[] ROUTES = {
            "v1 POST /user/register", "v1 POST /user/login", "v1 POST /user/forgot-password",
            "v1 POST /user/facebook-connect", "v1 GET /me", "v1 PUT /me", "v1 POST /me/change-password",
            "v1 POST /me/gallery-picture", "v1 DELETE /me/gallery-picture", "v1 PUT /me/gallery-picture/order",
            "v1 POST /me/profile-picture", "v1 DELETE /me/profile-picture", "v1 PUT /me/profile-picture/order",
            "v1 GET /settings", "v1 PUT /me/cook", "v1 GET /me/promo-code", "v1 POST /me/promo-code",
            "v1 PUT /push-token", "v1 DELETE /push-token", "v1 POST /meal", "v1 PATCH /meal/remove-portion",
            "v1 PATCH /meal", "v1 GET /me/bookings/{}", "v1 PATCH /order", "v1 POST /order",
            "v1 POST /me/follow-cook", "v1 POST /me/unfollow-cook", "v1 POST /cook-request",
            "v1 GET /cook-request", "v1 GET /cook-request/{}", "v1 PATCH /takeover/{}", "v1 POST /cook-request/{}",
            "v1 POST /cooks/reviews", "v1 POST /guest/reviews", "v1 GET /diet", "v1 GET /appetit-rules",
            "v1 GET /help", "v1 GET /cooking-tips", "v1 GET /cooks/{}/reviews", "v1 POST /meal/{}/share/facebook",
            "v1 GET /payment/client-token", "v1 GET /payment/payment-method", "v1 PUT /payment/payment-method",
            "v1 POST /payment/payment-method", "v1 PUT /me/payment", "v1 POST /me/payment", "v1 GET /me/payment",
            "v1 POST /cooks/{}/reports", "v1 GET /staff", "v1 POST /check-address", "v1 POST /cancel-verification",
            "v1 GET /requests", "v1 GET /meal/{}", "v1 GET /terms", "v1 GET /privacy-policy",
            "v2 GET /cooks/{}/history", "v2 GET /cooks/{}/reviews", "v2 GET /requests", "v2 GET /requests/{}",
            "v2 GET /meal/main-screen", "v2 GET /meal/{}/main-screen", "v2 GET /mutual-interests/{}",
            "v2 GET /mutual-friends/{}", "v2 GET /meal", "v2 GET /notifications", "v2 GET /me/bookings",
            "v2 GET /me/bookings/{}", "v2 POST /meal/{}", "v2 GET /me/facebook-cooks", "v2 GET /me",
    };

    /** A failed call: answered with the error body the app reads (status, key, message). */
    static class ApiError extends Exception {
        final int status;
        final String key;
        final JsonObject validationErrors;

        ApiError(int status, String key, String message) {
            this(status, key, message, null);
        }

        ApiError(int status, String key, String message, JsonObject validationErrors) {
            super(message);
            this.status = status;
            this.key = key;
            this.validationErrors = validationErrors;
        }
    }

    // Everything stored, by id (payouts and cards by user id). Tests read these; lock the Backend to change them.
    public final Map<String, JsonObject> users = new LinkedHashMap<>();
    public final Map<String, JsonObject> meals = new LinkedHashMap<>();
    public final Map<String, JsonObject> orders = new LinkedHashMap<>();
    public final Map<String, JsonObject> cookRequests = new LinkedHashMap<>();
    /** Reviews of cooks (rate_type "guest" from a booking, "staff" from a verification). */
    public final Map<String, JsonObject> reviews = new LinkedHashMap<>();
    /** Cooks' thumbs for their guests. */
    public final Map<String, JsonObject> guestReviews = new LinkedHashMap<>();
    public final Map<String, JsonObject> reports = new LinkedHashMap<>();
    public final Map<String, JsonObject> shares = new LinkedHashMap<>();
    public final Map<String, JsonObject> notifications = new LinkedHashMap<>();
    public final Map<String, JsonObject> payouts = new LinkedHashMap<>();
    public final Map<String, JsonObject> cards = new LinkedHashMap<>();
    public final Map<String, byte[]> pictures = new LinkedHashMap<>();
    /**
     * Stand-in for the Facebook graph that the real server reads with a user's Facebook token:
     * each Facebook uid's friends (their uids) and liked pages. The app never posts these; only
     * tests fill them.
     */
    public final Map<String, List<String>> facebookFriends = new LinkedHashMap<>();
    public final Map<String, List<String>> facebookLikes = new LinkedHashMap<>();
    /** Access token → user id. */
    public final Map<String, String> tokens = new LinkedHashMap<>();
    /** Payment client token → user id. */
    public final Map<String, String> clientTokens = new LinkedHashMap<>();
    /** Each request's method and address (with its query) as received, for tests. */
    public final List<String> requestLines = Collections.synchronizedList(new ArrayList<String>());

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final int port;
    private final Set<String> staffEmails = new HashSet<>();
    private final JsonObject content;
    private final List<Runnable> outbox = new ArrayList<>();
    private int nextId = 1;
    private HttpServer server;
    private ExecutorService executor;
    private ScheduledExecutorService timer;
    private volatile Emitter emitter;
    private volatile PushSink pushSink;

    public Backend(Properties settings) throws IOException {
        port = Integer.parseInt(settings.getProperty("backend.port", "8089").trim());
        for (String email : settings.getProperty("staff.emails", "").split(",")) {
            if (!email.trim().isEmpty()) {
                staffEmails.add(email.trim().toLowerCase());
            }
        }
        InputStreamReader reader = new InputStreamReader(
                new FileInputStream(settings.getProperty("content.file", "stubs/server/content.json")), "UTF-8");
        try {
            content = new JsonParser().parse(reader).getAsJsonObject();
        } finally {
            reader.close();
        }
    }

    public void setEmitter(Emitter emitter) {
        this.emitter = emitter;
    }

    public void setPushSink(PushSink pushSink) {
        this.pushSink = pushSink;
    }

    public void start() throws IOException {
        ThreadFactory daemons = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "backend");
                thread.setDaemon(true);
                return thread;
            }
        };
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        executor = Executors.newCachedThreadPool(daemons);
        server.setExecutor(executor);
        server.start();
        // Requests whose answer time has passed expire even while the app sends nothing.
        timer = Executors.newSingleThreadScheduledExecutor(daemons);
        timer.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                synchronized (Backend.this) {
                    expireRequests();
                }
                flush();
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    public void stop() {
        timer.shutdownNow();
        server.stop(0);
        executor.shutdownNow();
    }

    // --- HTTP ---

    private void serve(HttpExchange exchange) throws IOException {
        requestLines.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        try {
            String path = exchange.getRequestURI().getRawPath();
            if (path.startsWith("/pictures/") && exchange.getRequestMethod().equals("GET")) {
                servePicture(exchange, path.substring("/pictures/".length()));
                return;
            }
            int status = 200;
            JsonElement answer;
            try {
                if (!path.startsWith("/api/v1/") && !path.startsWith("/api/v2/")) {
                    throw new ApiError(404, "not_found", "This address is not known.");
                }
                String version = path.substring(5, 7);
                Call call = new Call(exchange);
                synchronized (this) {
                    expireRequests();
                    answer = route(version, call, path.substring(7));
                }
            } catch (ApiError e) {
                status = e.status;
                answer = errorBody(e);
            } catch (RuntimeException e) {
                e.printStackTrace();
                status = 400;
                answer = errorBody(new ApiError(400, "bad_request", "The request could not be handled."));
            }
            flush();
            byte[] body = gson.toJson(answer == null ? JsonNull.INSTANCE : answer).getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        } finally {
            exchange.close();
        }
    }

    private void servePicture(HttpExchange exchange, String name) throws IOException {
        byte[] bytes;
        synchronized (this) {
            bytes = pictures.get(name);
        }
        if (bytes == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        String type = URLConnection.guessContentTypeFromName(name);
        exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private JsonObject errorBody(ApiError e) {
        JsonObject model = new JsonObject();
        model.addProperty("code", e.status);
        model.addProperty("key", e.key);
        model.addProperty("showToUser", true);
        model.addProperty("localizedMessage", e.getMessage());
        if (e.validationErrors != null) {
            model.add("validationErrors", e.validationErrors);
        }
        JsonArray errors = new JsonArray();
        if (e.key.startsWith("payment_method_")) {
            JsonObject detail = new JsonObject();
            detail.addProperty("code", e.key);
            detail.addProperty("message", e.getMessage());
            errors.add(detail);
        }
        model.add("errors", errors);
        JsonObject body = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : model.entrySet()) {
            body.add(entry.getKey(), entry.getValue());
        }
        body.add("error", model);
        return body;
    }

    /** Runs the emits and pushes queued while the lock was held, so none of them waits on it. */
    private void flush() {
        List<Runnable> due;
        synchronized (this) {
            due = new ArrayList<>(outbox);
            outbox.clear();
        }
        for (Runnable runnable : due) {
            runnable.run();
        }
    }

    private JsonElement route(String version, Call call, String path) throws ApiError {
        String[] segments = path.split("/");
        List<String> params = new ArrayList<>();
        String route = null;
        for (String candidate : ROUTES) {
            String[] parts = candidate.split(" ");
            if (parts[0].equals(version) && parts[1].equals(call.method) && matches(parts[2].split("/"), segments, params)) {
                route = candidate;
                break;
            }
        }
        if (route == null) {
            throw new ApiError(404, "not_found", "This address is not known.");
        }
        String p = params.isEmpty() ? null : params.get(0);
        switch (route) {
            case "v1 POST /user/register": return register(call);
            case "v1 POST /user/login": return login(call);
            case "v1 POST /user/forgot-password": return forgotPassword(call);
            case "v1 POST /user/facebook-connect": return facebookConnect(call);
            case "v1 GET /terms": return wrap("terms", content.get("terms"));
            case "v1 GET /privacy-policy": return wrap("privacyPolicy", content.get("privacyPolicy"));
            default:
                break;
        }
        String me = authenticate(call);
        switch (route) {
            case "v1 GET /me":
            case "v2 GET /me": return userJson(users.get(me), me);
            case "v1 PUT /me": return editUser(me, call);
            case "v1 POST /me/change-password": return changePassword(me, call);
            case "v1 POST /me/gallery-picture": return addGalleryPictures(me, call, "gallery");
            case "v1 DELETE /me/gallery-picture": return deleteGalleryPicture(me, call, "gallery");
            case "v1 PUT /me/gallery-picture/order": return orderGalleryPictures(me, call, "gallery");
            case "v1 POST /me/profile-picture": return addGalleryPictures(me, call, "profile");
            case "v1 DELETE /me/profile-picture": return deleteGalleryPicture(me, call, "profile");
            case "v1 PUT /me/profile-picture/order": return orderGalleryPictures(me, call, "profile");
            case "v1 GET /settings": return wrap("settings", content.get("settings"));
            case "v1 PUT /me/cook": return updateCook(me, call);
            case "v1 GET /me/promo-code": return promoCodeAnswer(users.get(me));
            case "v1 POST /me/promo-code": return applyPromoCode(me, call);
            case "v1 PUT /push-token": return savePushToken(me, call);
            case "v1 DELETE /push-token": return deletePushToken(me);
            case "v1 POST /meal": return createMeal(me, call, null);
            case "v2 POST /meal/{}": return createMeal(me, call, meal(p));
            case "v1 PATCH /meal/remove-portion": return removePortion(me, call);
            case "v1 PATCH /meal": return endMeal(me, call);
            case "v1 GET /me/bookings/{}": return wrap("myBooking", bookingJson(ownOrder(me, p), me));
            case "v2 GET /me/bookings/{}": return bookingJson(ownOrder(me, p), me);
            case "v2 GET /me/bookings": return myBookings(me);
            case "v1 PATCH /order": return answerOrder(me, call);
            case "v1 POST /order": return placeOrder(me, call);
            case "v1 POST /me/follow-cook": return follow(me, call);
            case "v1 POST /me/unfollow-cook": return unfollow(me, call);
            case "v1 POST /cook-request": return createCookRequest(me, call);
            case "v1 GET /cook-request": return cookRequestLists(me);
            case "v1 GET /cook-request/{}": return singleCookRequest(me, p);
            case "v1 PATCH /takeover/{}": return takeOver(me, p);
            case "v1 POST /cook-request/{}": return completeCookRequest(me, p, call);
            case "v1 POST /cancel-verification": return cancelVerification(me);
            case "v1 POST /cooks/reviews": return createCookReview(me, call);
            case "v1 POST /guest/reviews": return createGuestReviews(me, call);
            case "v1 GET /diet": return wrap("dietList", content.get("diets"));
            case "v1 GET /appetit-rules": return wrap("appetitRules", content.get("appetitRules"));
            case "v1 GET /help": return wrap("help", content.get("help"));
            case "v1 GET /cooking-tips": return wrap("cookingTips", content.get("cookingTips"));
            case "v1 GET /cooks/{}/reviews": return cookReviewsWrapped(findUser(p), me);
            case "v2 GET /cooks/{}/reviews": return cookReviewList(findUser(p).get("id").getAsString(), me);
            case "v1 POST /meal/{}/share/facebook": return shareMeal(me, p, call);
            case "v1 GET /payment/client-token": return clientToken(me);
            case "v1 GET /payment/payment-method": return cards.containsKey(me) ? cards.get(me) : JsonNull.INSTANCE;
            case "v1 PUT /payment/payment-method": return savePaymentMethod(me, call, "payment_method_updating_failed");
            case "v1 POST /payment/payment-method": return savePaymentMethod(me, call, "payment_method_creation_failed");
            case "v1 PUT /me/payment": return savePayout(me, call, "Your payout details have been updated.");
            case "v1 POST /me/payment": return savePayout(me, call, "Your payout details have been saved.");
            case "v1 GET /me/payment": return wrap("payoutDetails", payouts.get(me));
            case "v1 POST /cooks/{}/reports": return createReport(me, p, call);
            case "v1 GET /staff": return hosts(me);
            case "v1 POST /check-address": return checkAddress(call);
            case "v1 GET /requests":
            case "v2 GET /requests": return requestsJson(activeMeal(me), me);
            case "v2 GET /requests/{}": return singleRequest(me, p);
            case "v1 GET /meal/{}": return wrap("singleMeal", mealJson(meal(p), me, true));
            case "v2 GET /meal/{}/main-screen": return mealJson(meal(p), me, true);
            case "v2 GET /meal/main-screen":
            case "v2 GET /meal": return activeMeals(me);
            case "v2 GET /cooks/{}/history": return cookHistory(findUser(p).get("id").getAsString(), me);
            case "v2 GET /notifications": return notificationList(me);
            case "v2 GET /mutual-interests/{}": return mutualLikes(users.get(me), findUser(p));
            case "v2 GET /mutual-friends/{}": return mutualFriends(users.get(me), findUser(p), me);
            case "v2 GET /me/facebook-cooks": return facebookCooks(users.get(me), me);
            default:
                throw new ApiError(404, "not_found", "This address is not known.");
        }
    }

    private static boolean matches(String[] pattern, String[] segments, List<String> params) {
        if (pattern.length != segments.length) {
            return false;
        }
        List<String> found = new ArrayList<>();
        for (int i = 0; i < pattern.length; i++) {
            if (pattern[i].equals("{}")) {
                found.add(decode(segments[i]));
            } else if (!pattern[i].equals(segments[i])) {
                return false;
            }
        }
        params.addAll(found);
        return true;
    }

    private static String decode(String segment) {
        try {
            return URLDecoder.decode(segment, "UTF-8");
        } catch (IOException e) {
            return segment;
        }
    }

    // --- Users and sign-in ---

    private String authenticate(Call call) throws ApiError {
        String id = authenticate(call.accessToken, call.userId);
        if (id == null) {
            throw new ApiError(401, "invalid_access_token", "Your access token is not valid. Please log in again.");
        }
        return id;
    }

    private JsonElement register(Call call) throws ApiError {
        String email = trim(call.get("email"));
        String password = call.get("password");
        JsonObject invalid = new JsonObject();
        if (email == null || email.isEmpty()) {
            invalid.add("email", messages("Enter your email address."));
        } else if (userByEmail(email) != null) {
            invalid.add("email", messages("The email has already been taken."));
        }
        if (password == null || password.isEmpty()) {
            invalid.add("password", messages("Enter a password."));
        }
        if (invalid.entrySet().size() > 0) {
            throw new ApiError(422, "validation_failed", "The account could not be created.", invalid);
        }
        JsonObject user = newUser();
        user.addProperty("email", email);
        user.addProperty("password", password);
        user.addProperty("first_name", trim(call.get("first_name")));
        user.addProperty("last_name", trim(call.get("last_name")));
        for (Call.Upload upload : uploads(call, "profile_pictures")) {
            user.getAsJsonArray("profile_photos").add(savePicture(upload));
        }
        String id = user.get("id").getAsString();
        JsonObject answer = keyMessage("user_registered", "Your account has been created.");
        answer.addProperty("userID", id);
        answer.addProperty("accessToken", newToken(id));
        answer.addProperty("isStaff", isStaff(user) ? "1" : "0");
        answer.add("user", userJson(user, id));
        return answer;
    }

    private JsonElement login(Call call) throws ApiError {
        JsonObject user = userByEmail(trim(call.get("email")));
        if (user == null || call.get("password") == null || !call.get("password").equals(str(user, "password"))) {
            throw new ApiError(401, "invalid_credentials", "Wrong email or password.");
        }
        String id = user.get("id").getAsString();
        JsonObject answer = keyMessage("user_logged_in", "You are logged in.");
        answer.addProperty("accessToken", newToken(id));
        answer.addProperty("id", id);
        answer.addProperty("isStaff", isStaff(user) ? "1" : "0");
        return answer;
    }

    private JsonElement forgotPassword(Call call) throws ApiError {
        String email = trim(call.get("email"));
        JsonObject user = userByEmail(email);
        if (user == null) {
            throw new ApiError(422, "user_not_found", "No account uses this email address.");
        }
        user.addProperty("password_reset_token", UUID.randomUUID().toString().replace("-", ""));
        return keyMessage("password_reset_sent", "We sent instructions for a new password to " + email + ".");
    }

    /** The posted Facebook token is the identity: the same token finds the same user. */
    private JsonElement facebookConnect(Call call) throws ApiError {
        String facebookToken = trim(call.get("facebook_access_token"));
        if (facebookToken == null || facebookToken.isEmpty()) {
            throw new ApiError(401, "invalid_facebook_token", "The Facebook sign-in could not be verified.");
        }
        List<JsonObject> known = where(users, "facebook_access_token", facebookToken);
        JsonObject user = known.isEmpty() ? null : known.get(0);
        String method = "login";
        if (user == null) {
            method = "register";
            user = newUser();
            user.addProperty("facebook_access_token", facebookToken);
            user.addProperty("fb_uid", String.valueOf(100000000L + user.get("id").getAsLong()));
            user.addProperty("first_name", "");
            user.addProperty("last_name", "");
        }
        String id = user.get("id").getAsString();
        JsonObject answer = keyMessage("facebook_connected", "You are logged in with Facebook.");
        answer.addProperty("accessToken", newToken(id));
        answer.addProperty("id", id);
        answer.addProperty("isStaff", isStaff(user) ? "1" : "0");
        answer.addProperty("connectMethod", method);
        return answer;
    }

    private JsonObject newUser() {
        JsonObject user = new JsonObject();
        user.addProperty("id", newId());
        user.addProperty("is_cook", 0);
        user.addProperty("is_cook_request_sent", 0);
        user.add("profile_photos", new JsonArray());
        user.add("gallery_photos", new JsonArray());
        user.add("follows", new JsonArray());
        user.add("used_promo_codes", new JsonArray());
        users.put(user.get("id").getAsString(), user);
        return user;
    }

    private String newToken(String userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, userId);
        return token;
    }

    private JsonElement editUser(String me, Call call) throws ApiError {
        JsonObject taken = userByEmail(trim(call.get("email")));
        if (taken != null && !taken.get("id").getAsString().equals(me)) {
            JsonObject invalid = new JsonObject();
            invalid.add("email", messages("The email has already been taken."));
            throw new ApiError(422, "validation_failed", "Your details could not be saved.", invalid);
        }
        for (String field : new String[]{"first_name", "last_name", "email"}) {
            if (call.get(field) != null) {
                users.get(me).addProperty(field, trim(call.get(field)));
            }
        }
        return keyMessage("user_updated", "Your details have been saved.");
    }

    private JsonElement changePassword(String me, Call call) throws ApiError {
        JsonObject user = users.get(me);
        String current = call.get("current_password");
        String next = call.get("new_password");
        if (current == null || !current.equals(str(user, "password"))) {
            throw new ApiError(422, "wrong_password", "The current password is not correct.");
        }
        if (next == null || next.isEmpty()) {
            throw new ApiError(422, "validation_failed", "Enter a new password.");
        }
        if (!next.equals(call.get("new_password_confirmation"))) {
            throw new ApiError(422, "validation_failed", "The new passwords do not match.");
        }
        user.addProperty("password", next);
        return keyMessage("password_changed", "Your password has been changed.");
    }

    /** Kind "gallery" (kitchen photos, at most 5) or "profile" (profile photos, at most 3). */
    private JsonElement addGalleryPictures(String me, Call call, String kind) throws ApiError {
        JsonArray gallery = users.get(me).getAsJsonArray(kind + "_photos");
        List<Call.Upload> uploads = uploads(call, kind + "_pictures");
        if (uploads.isEmpty()) {
            throw new ApiError(422, "validation_failed", "Choose a photo to upload.");
        }
        int most = kind.equals("gallery") ? 5 : 3;
        if (gallery.size() + uploads.size() > most) {
            throw new ApiError(422, kind + "_full", "You can have at most " + most + " " + kind + " photos.");
        }
        for (Call.Upload upload : uploads) {
            gallery.add(savePicture(upload));
        }
        return keyMessage(kind + "_picture_added", "The photo has been added to your " + kind + " photos.");
    }

    private JsonElement deleteGalleryPicture(String me, Call call, String kind) throws ApiError {
        JsonArray gallery = users.get(me).getAsJsonArray(kind + "_photos");
        for (int i = 0; i < gallery.size(); i++) {
            if (gallery.get(i).getAsJsonObject().get("id").getAsString().equals(call.get("id"))) {
                gallery.remove(i);
                return keyMessage(kind + "_picture_deleted", "The photo has been removed from your " + kind + " photos.");
            }
        }
        throw new ApiError(404, "not_found", "This photo is not among your " + kind + " photos.");
    }

    /** The query maps each photo id to its new position. */
    private JsonElement orderGalleryPictures(String me, Call call, String kind) {
        JsonObject user = users.get(me);
        JsonArray gallery = user.getAsJsonArray(kind + "_photos");
        TreeMap<Integer, JsonElement> ordered = new TreeMap<>();
        List<JsonElement> rest = new ArrayList<>();
        for (JsonElement photo : gallery) {
            String position = call.get(photo.getAsJsonObject().get("id").getAsString());
            if (position != null && !ordered.containsKey(Integer.parseInt(position.trim()))) {
                ordered.put(Integer.parseInt(position.trim()), photo);
            } else {
                rest.add(photo);
            }
        }
        JsonArray sorted = new JsonArray();
        for (JsonElement photo : ordered.values()) {
            sorted.add(photo);
        }
        for (JsonElement photo : rest) {
            sorted.add(photo);
        }
        user.add(kind + "_photos", sorted);
        return keyMessage(kind + "_ordered", "The order of your " + kind + " photos has been saved.");
    }

    private JsonElement updateCook(String me, Call call) {
        JsonObject user = users.get(me);
        for (String field : new String[]{"address", "postal_code", "address_note", "cook_description", "phone"}) {
            if (call.get(field) != null) {
                user.addProperty(field, call.get(field));
            }
        }
        return keyMessage("cook_updated", "Your cook details have been saved.");
    }

    private JsonElement savePushToken(String me, Call call) throws ApiError {
        if (trim(call.get("push_token")) == null || call.get("push_token").trim().isEmpty()) {
            throw new ApiError(422, "validation_failed", "The push token is missing.");
        }
        users.get(me).addProperty("push_token", call.get("push_token").trim());
        return keyMessage("push_token_saved", "Push notifications are on.");
    }

    private JsonElement deletePushToken(String me) {
        users.get(me).remove("push_token");
        return keyMessage("push_token_deleted", "Push notifications are off.");
    }

    private JsonElement follow(String me, Call call) throws ApiError {
        JsonObject cook = findUser(call.get("cook_id"));
        JsonArray follows = users.get(me).getAsJsonArray("follows");
        if (!contains(follows, cook.get("id").getAsString())) {
            follows.add(cook.get("id"));
        }
        return wrap("followedCook", userJson(cook, me));
    }

    private JsonElement unfollow(String me, Call call) throws ApiError {
        JsonObject cook = findUser(call.get("cook_id"));
        JsonArray follows = users.get(me).getAsJsonArray("follows");
        for (int i = follows.size() - 1; i >= 0; i--) {
            if (follows.get(i).getAsString().equals(cook.get("id").getAsString())) {
                follows.remove(i);
            }
        }
        return keyMessage("cook_unfollowed", "You no longer follow " + name(cook) + ".");
    }

    private JsonElement hosts(String me) {
        JsonArray hosts = new JsonArray();
        for (JsonObject user : users.values()) {
            if (isStaff(user)) {
                JsonObject host = new JsonObject();
                host.addProperty("id", user.get("id").getAsString());
                host.addProperty("name", name(user));
                JsonArray photos = user.getAsJsonArray("gallery_photos").size() > 0
                        ? user.getAsJsonArray("gallery_photos") : user.getAsJsonArray("profile_photos");
                host.add("gallery_photos", photos);
                hosts.add(host);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("hosts", hosts);
        answer.add("staff", hosts);
        return answer;
    }

    private JsonElement checkAddress(Call call) throws ApiError {
        JsonObject invalid = new JsonObject();
        if (trim(call.get("address")) == null || call.get("address").trim().isEmpty()) {
            invalid.add("address", messages("Enter your address."));
        }
        if (trim(call.get("zip")) == null || call.get("zip").trim().isEmpty()) {
            invalid.add("zip", messages("Enter your postal code."));
        } else if (!content.getAsJsonObject("postalAreas").has(call.get("zip").trim())) {
            // a cook must be found on the map: only the postal areas the data file knows are placed
            invalid.add("zip", messages("We can't place this postal code."));
        }
        if (invalid.entrySet().size() > 0) {
            throw new ApiError(422, "validation_failed", "The address is not complete.", invalid);
        }
        return keyMessage("address_valid", "We can visit you at this address.");
    }

    // --- Promo codes, cards, payouts ---

    private JsonElement promoCodeAnswer(JsonObject user) {
        JsonObject code = offeredPromoCode(str(user, "promo_code"));
        if (code == null) {
            return JsonNull.INSTANCE;
        }
        JsonObject promo = new JsonObject();
        promo.addProperty("name", code.get("name").getAsString());
        promo.addProperty("code", code.get("name").getAsString());
        promo.addProperty("discount", code.get("discount").getAsDouble());
        promo.addProperty("description", str(code, "description"));
        JsonObject answer = new JsonObject();
        answer.add("promoCode", promo);
        answer.add("promo_code", promo);
        return answer;
    }

    /** A code on offer that the caller has not used yet becomes the caller's active code; a used one gives null. */
    private JsonElement applyPromoCode(String me, Call call) throws ApiError {
        JsonObject user = users.get(me);
        JsonObject code = offeredPromoCode(trim(call.get("promo_code")));
        if (code == null) {
            throw new ApiError(422, "promo_code_not_found", "There is no promo code " + trim(call.get("promo_code")) + ".");
        }
        if (contains(user.getAsJsonArray("used_promo_codes"), code.get("name").getAsString())) {
            return JsonNull.INSTANCE;
        }
        user.addProperty("promo_code", code.get("name").getAsString());
        return promoCodeAnswer(user);
    }

    private JsonObject offeredPromoCode(String name) {
        if (name != null) {
            for (JsonElement code : content.getAsJsonArray("promoCodes")) {
                if (code.getAsJsonObject().get("name").getAsString().equalsIgnoreCase(name)) {
                    return code.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private double discount(JsonObject user) {
        JsonObject code = offeredPromoCode(str(user, "promo_code"));
        return code == null ? 0 : code.get("discount").getAsDouble();
    }

    private JsonElement clientToken(String me) {
        String token = "client-" + UUID.randomUUID().toString().replace("-", "");
        clientTokens.put(token, me);
        JsonObject answer = new JsonObject();
        answer.addProperty("clientToken", token);
        return answer;
    }

    /**
     * The payment side resolves the nonce the app got from the billing SDK into the card it stands
     * for. Like the billing sandbox, it knows the test nonces fake-valid-nonce and
     * fake-valid-{visa,mastercard,amex,discover}-nonce, each standing for that brand's test card.
     * An update (PUT) changes the stored payment method in place, so it keeps its token.
     */
    private JsonElement savePaymentMethod(String me, Call call, String failureKey) throws ApiError {
        String nonce = trim(call.get("payment_method_nonce"));
        String[][] testCards = {
                {"fake-valid-nonce", "Visa", "411111******1111"},
                {"fake-valid-visa-nonce", "Visa", "411111******1111"},
                {"fake-valid-mastercard-nonce", "MasterCard", "555555******4444"},
                {"fake-valid-amex-nonce", "American Express", "378282*****0005"},
                {"fake-valid-discover-nonce", "Discover", "601111******1117"},
        };
        for (String[] testCard : testCards) {
            if (testCard[0].equals(nonce)) {
                Calendar expiry = Calendar.getInstance();
                expiry.add(Calendar.YEAR, 3);
                JsonObject data = new JsonObject();
                data.addProperty("card_type", testCard[1]);
                data.addProperty("masked_number", testCard[2]);
                data.addProperty("expiration_month", "12");
                data.addProperty("expiration_year", String.valueOf(expiry.get(Calendar.YEAR)));
                boolean update = failureKey.equals("payment_method_updating_failed") && cards.containsKey(me);
                data.add("payment_method_token", update ? cards.get(me).getAsJsonObject("cardData").get("payment_method_token")
                        : new JsonPrimitive("card-" + newId()));
                JsonObject card = new JsonObject();
                card.add("cardData", data);
                cards.put(me, card);
                return card;
            }
        }
        throw new ApiError(422, failureKey, "The card could not be verified. Please check its details.");
    }

    private JsonElement savePayout(String me, Call call, String message) {
        JsonObject payout = new JsonObject();
        for (String field : new String[]{"first_name", "last_name", "address", "city", "state", "IBAN", "SWIFT"}) {
            payout.addProperty(field, call.get(field));
        }
        payouts.put(me, payout);
        return keyMessage("payout_details_saved", message);
    }

    // --- Meals ---

    /** POST /meal, or v2 POST /meal/{id} re-posting an earlier meal as a new active one. */
    private JsonElement createMeal(String me, Call call, JsonObject earlier) throws ApiError {
        JsonObject cook = users.get(me);
        if (num(cook, "is_cook") != 1) {
            throw new ApiError(403, "not_a_cook", "Only verified cooks can place meals.");
        }
        if (earlier != null && !me.equals(str(earlier, "cook_id"))) {
            throw new ApiError(403, "not_your_meal", "This meal is not yours.");
        }
        String type = call.get("type");
        if (!"eat-out".equals(type) && !"take-out".equals(type)) {
            throw new ApiError(422, "validation_failed", "Choose eat-out or take-out.");
        }
        String title = trim(call.get("title"));
        int servings = intField(call, "number_of_servings");
        double price;
        try {
            price = Double.parseDouble(call.get("meal_price").trim());
        } catch (RuntimeException e) {
            throw new ApiError(422, "validation_failed", "Choose a price for the meal.");
        }
        Date start = postedDate(call, "meal_start_at");
        Date bookingEnds = postedDate(call, "booking_ends");
        if (title == null || title.isEmpty() || servings < 1 || price <= 0) {
            throw new ApiError(422, "validation_failed", "Give the meal a name, portions and a price.");
        }
        Date end;
        if (type.equals("take-out")) {
            end = postedDate(call, "takeout_ends");
        } else {
            end = new Date(start.getTime() + content.getAsJsonObject("settings").get("end_meal").getAsLong() * 3600000L);
        }
        JsonArray photos = new JsonArray();
        for (Call.Upload upload : uploads(call, "meal_pictures")) {
            photos.add(savePicture(upload));
        }
        if (photos.size() == 0 && earlier != null) {
            photos = earlier.getAsJsonArray("gallery_photos");
        }
        if (photos.size() == 0) {
            throw new ApiError(422, "validation_failed", "Add at least one photo of the meal.");
        }
        JsonObject meal = new JsonObject();
        meal.addProperty("id", newId());
        meal.addProperty("cook_id", me);
        meal.addProperty("title", title);
        meal.addProperty("type", type);
        meal.addProperty("meal_description", trim(call.get("meal_description")));
        meal.addProperty("meal_price", price);
        meal.addProperty("number_of_servings", servings);
        meal.addProperty("available_number_of_servings", servings);
        meal.addProperty("meal_start_at", format(start));
        meal.addProperty("meal_end_at", format(end));
        meal.addProperty("available_to_request_until", format(bookingEnds));
        meal.add("gallery_photos", photos);
        meal.add("diets", dietIds(call));
        meal.addProperty("status", "active");
        meal.addProperty("is_guests_rated", 0);
        meal.addProperty("created_at", format(new Date()));
        meals.put(meal.get("id").getAsString(), meal);
        for (JsonObject follower : users.values()) {
            if (contains(follower.getAsJsonArray("follows"), me)) {
                queuePush(follower.get("id").getAsString(), str(cook, "first_name") + " placed a new meal: " + title,
                        "meal_placed", meal.get("id").getAsString());
            }
        }
        JsonObject answer = keyMessage("meal_created", "Your meal has been placed.");
        answer.add("meal", mealJson(meal, me, true));
        return answer;
    }

    private JsonElement removePortion(String me, Call call) throws ApiError {
        JsonObject meal = ownMeal(me, call.get("meal_id"));
        int left = num(meal, "available_number_of_servings");
        if (left < 2) {
            throw new ApiError(422, "last_portion", "The last portion can't be removed.");
        }
        meal.addProperty("available_number_of_servings", left - 1);
        meal.addProperty("number_of_servings", num(meal, "number_of_servings") - 1);
        JsonObject answer = keyMessage("portion_removed", "One portion has been removed.");
        answer.addProperty("portions_left", left - 1);
        return answer;
    }

    /** Before the start the meal is cancelled; after it, the meal ends and everyone is asked to rate. */
    private JsonElement endMeal(String me, Call call) throws ApiError {
        JsonObject meal = ownMeal(me, call.get("meal_id"));
        if (!"active".equals(str(meal, "status"))) {
            throw new ApiError(422, "meal_not_active", "This meal has already ended.");
        }
        String mealId = meal.get("id").getAsString();
        String title = str(meal, "title");
        JsonObject cook = users.get(me);
        if (secondsUntil(str(meal, "meal_start_at")) > 0) {
            meal.addProperty("status", "cancelled");
            for (JsonObject order : mealOrders(mealId)) {
                String status = str(order, "status");
                if (status.equals(PENDING) || status.equals(APPROVED) || status.equals(PAID)) {
                    order.addProperty("status", status.equals(PENDING) ? DECLINED : MEAL_CANCELED);
                    notify(str(order, "user_id"), "MealHasBeenCanceled", mealId, me, "Meal cancelled",
                            name(cook) + " cancelled the meal " + title + ".");
                }
            }
            return keyMessage(MEAL_CANCELED, "Your meal has been cancelled and your guests have been told.");
        }
        meal.addProperty("status", "ended");
        boolean guests = false;
        for (JsonObject order : mealOrders(mealId)) {
            String status = str(order, "status");
            if (status.equals(PENDING)) {
                order.addProperty("status", DECLINED);
            } else if (status.equals(APPROVED) || status.equals(PAID)) {
                guests = true;
                String orderId = order.get("id").getAsString();
                String text = "How was " + title + "? Rate " + name(cook) + ".";
                notify(str(order, "user_id"), "RateCook", orderId, me, "Rate your cook", text);
                queuePush(str(order, "user_id"), text, "cook_rating", orderId);
            }
        }
        if (guests) {
            String text = title + " has ended. Rate your guests.";
            notify(me, "RateGuests", mealId, null, "Rate your guests", text);
            queuePush(me, text, "guest_rating", mealId);
        }
        return keyMessage("meal_ended", "Your meal has ended. Thank you for cooking!");
    }

    private JsonElement activeMeals(String me) {
        JsonArray list = new JsonArray();
        for (JsonObject meal : where(meals, "status", "active")) {
            list.add(mealJson(meal, me, true));
        }
        return list;
    }

    private JsonElement cookHistory(String cookId, String me) {
        List<JsonObject> history = new ArrayList<>();
        for (JsonObject meal : where(meals, "cook_id", cookId)) {
            if (!"verification".equals(str(meal, "status"))) {
                history.add(meal);
            }
        }
        Collections.reverse(history);
        JsonArray list = new JsonArray();
        for (JsonObject meal : history) {
            list.add(mealJson(meal, me, false));
        }
        return list;
    }

    private JsonElement shareMeal(String me, String mealId, Call call) throws ApiError {
        meal(mealId);
        JsonObject share = new JsonObject();
        share.addProperty("id", newId());
        share.addProperty("user_id", me);
        share.addProperty("meal_id", mealId);
        share.addProperty("message", call.get("message"));
        share.addProperty("created_at", format(new Date()));
        shares.put(share.get("id").getAsString(), share);
        return keyMessage("meal_shared", "Your meal has been shared on Facebook.");
    }

    // --- Orders ---

    private JsonElement placeOrder(String me, Call call) throws ApiError {
        JsonObject meal = meal(call.get("meal_id"));
        int portions = intField(call, "number_of_servings");
        if (!"active".equals(str(meal, "status")) || secondsUntil(str(meal, "available_to_request_until")) <= 0) {
            throw new ApiError(422, "meal_not_available", "This meal can no longer be booked.");
        }
        if (me.equals(str(meal, "cook_id"))) {
            throw new ApiError(422, "own_meal", "You can't book your own meal.");
        }
        if (portions < 1 || portions > num(meal, "available_number_of_servings")) {
            throw new ApiError(422, "not_enough_portions", "Not enough portions are left.");
        }
        if (!cards.containsKey(me)) {
            throw new ApiError(422, "no_payment_method", "Add a card before you book.");
        }
        JsonObject guest = users.get(me);
        String mealId = meal.get("id").getAsString();
        String cookId = str(meal, "cook_id");
        double total = round2(num2(meal, "meal_price") * portions * (1 - discount(guest)));
        JsonObject order = new JsonObject();
        order.addProperty("id", newId());
        order.addProperty("meal_id", mealId);
        order.addProperty("user_id", me);
        order.addProperty("number_of_portions", portions);
        order.addProperty("total_amount", total);
        order.addProperty("order_requested_at", format(new Date()));
        order.addProperty("is_cook_rated", 0);
        if (str(guest, "promo_code") != null) {
            order.addProperty("promo_code_id", str(guest, "promo_code"));
            guest.getAsJsonArray("used_promo_codes").add(guest.get("promo_code"));
            guest.remove("promo_code");
        }
        String orderId = order.get("id").getAsString();
        orders.put(orderId, order);
        String title = str(meal, "title");
        if (str(meal, "type").equals("take-out")) {
            charge(order);
            meal.addProperty("available_number_of_servings", num(meal, "available_number_of_servings") - portions);
            String text = name(guest) + " booked " + portions + " " + portionWord(portions) + " of " + title + ".";
            notify(cookId, "BookedMeal", mealId, me, "New booking", text);
            queuePush(cookId, text, "guests", mealId);
            JsonObject answer = keyMessage("cook_accepted_payment_successful", "Your meal is booked and paid.");
            answer.addProperty("orderID", orderId);
            return answer;
        }
        Date start = date(str(meal, "meal_start_at"));
        int minutes = content.getAsJsonObject("settings").get(sameDay(start, new Date()) ? "timer_today" : "timer_tomorrow").getAsInt();
        String until = format(new Date(System.currentTimeMillis() + minutes * 60000L));
        order.addProperty("status", PENDING);
        order.addProperty("cook_can_respond_until", until);
        String text = name(guest) + " asked for " + portions + " " + portionWord(portions) + " of " + title + ".";
        notify(cookId, "UserSentRequest", me, me, "New request", text);
        queuePush(cookId, text, "profile", mealId);
        JsonObject answer = keyMessage("please_wait_for_cook_approval", "Your request has been sent. The cook will answer within " + minutes + " minutes.");
        answer.addProperty("orderID", orderId);
        answer.addProperty("cookWillRespondUntil", until);
        answer.addProperty("counterMinutes", minutes);
        return answer;
    }

    /** PATCH /order: the cook accepts or declines a request, or the guest withdraws it. */
    private JsonElement answerOrder(String me, Call call) throws ApiError {
        JsonObject order = orders.get(call.get("order_id"));
        if (order == null) {
            throw new ApiError(404, "not_found", "This request was not found.");
        }
        JsonObject meal = meals.get(str(order, "meal_id"));
        String state = call.get("state");
        String orderId = order.get("id").getAsString();
        String guestId = str(order, "user_id");
        String cookId = str(meal, "cook_id");
        String title = str(meal, "title");
        boolean byCook = APPROVED.equals(state) || DECLINED.equals(state);
        if (byCook ? !me.equals(cookId) : !(USER_DECLINED.equals(state) && me.equals(guestId))) {
            throw new ApiError(403, "not_allowed", "You can't change this request.");
        }
        if (!PENDING.equals(str(order, "status"))) {
            throw new ApiError(422, "already_answered", "This request has already been answered.");
        }
        if (USER_DECLINED.equals(state)) {
            order.addProperty("status", USER_DECLINED);
            String text = name(users.get(guestId)) + " cancelled the request for " + title + ".";
            notify(cookId, "UserRejectedRequest", orderId, guestId, "Request cancelled", text);
            queuePush(cookId, text, "user_reject_order", orderId);
            return keyMessage("user_declined", "Your request has been cancelled.");
        }
        order.addProperty("cook_responded_at", format(new Date()));
        if (DECLINED.equals(state)) {
            order.addProperty("status", DECLINED);
            String text = name(users.get(cookId)) + " declined your request for " + title + ".";
            notify(guestId, "CookRejectedYourRequest", orderId, cookId, "Request declined", text);
            queuePush(guestId, text, "cook_reject_order", orderId);
            return keyMessage("cook_declined", "The request has been declined.");
        }
        int amount = call.get("amount") != null ? intField(call, "amount") : num(order, "number_of_portions");
        if (amount > num(meal, "available_number_of_servings")) {
            throw new ApiError(422, "not_enough_portions", "Not enough portions are left.");
        }
        meal.addProperty("available_number_of_servings", num(meal, "available_number_of_servings") - amount);
        order.addProperty("status", APPROVED);
        String text = name(users.get(cookId)) + " accepted your request for " + title + ".";
        notify(guestId, "CookAcceptedYourRequest", orderId, cookId, "Request accepted", text);
        queuePush(guestId, text, "cook_accept_order", orderId);
        if (!charge(order)) {
            String failed = "The payment for " + title + " did not go through.";
            notify(guestId, "PaymentFailed", orderId, null, "Payment failed", failed);
            queuePush(guestId, failed, "payment_failed", orderId);
        }
        return keyMessage("cook_approved", "The request has been accepted.");
    }

    /** Charges the guest's stored card: paid when there is one, payment_failed when not. */
    private boolean charge(JsonObject order) {
        if (!cards.containsKey(str(order, "user_id"))) {
            order.addProperty("status", PAYMENT_FAILED);
            return false;
        }
        order.addProperty("status", PAID);
        order.addProperty("transaction_id", "transaction-" + newId());
        return true;
    }

    /** Requests the cook did not answer in time expire; the guest is told. */
    private void expireRequests() {
        long now = System.currentTimeMillis();
        for (JsonObject order : orders.values()) {
            if (PENDING.equals(str(order, "status")) && date(str(order, "cook_can_respond_until")).getTime() <= now) {
                order.addProperty("status", TIME_OUT);
                String orderId = order.get("id").getAsString();
                String text = "The cook did not answer your request for " + str(meals.get(str(order, "meal_id")), "title") + " in time.";
                notify(str(order, "user_id"), "TimeOut", orderId, null, "No answer", text);
                queuePush(str(order, "user_id"), text, "time_out", orderId);
            }
        }
    }

    private JsonElement myBookings(String me) {
        List<JsonObject> mine = where(orders, "user_id", me);
        Collections.reverse(mine);
        JsonArray list = new JsonArray();
        for (JsonObject order : mine) {
            list.add(bookingJson(order, me));
        }
        return list;
    }

    /** The guest's order on the caller's active meal: the open one if any, else the latest. */
    private JsonElement singleRequest(String me, String guestId) {
        JsonObject meal = activeMeal(me);
        JsonObject found = null;
        if (meal != null) {
            for (JsonObject order : mealOrders(meal.get("id").getAsString())) {
                if (guestId.equals(str(order, "user_id")) && (found == null || !PENDING.equals(str(found, "status")))) {
                    found = order;
                }
            }
        }
        return found == null ? JsonNull.INSTANCE : orderItemJson(found, me);
    }

    /** The app's users who are Facebook friends of both. */
    private JsonArray mutualFriends(JsonObject viewer, JsonObject user, String viewerId) {
        JsonArray friends = new JsonArray();
        for (String uid : mutual(facebookFriends, viewer, user)) {
            for (JsonObject friend : where(users, "fb_uid", uid)) {
                friends.add(userJson(friend, viewerId));
            }
        }
        return friends;
    }

    /** The app's cooks among the user's Facebook friends. */
    private JsonArray facebookCooks(JsonObject viewer, String viewerId) {
        JsonArray cooks = new JsonArray();
        List<String> friends = facebookFriends.get(str(viewer, "fb_uid"));
        for (String uid : friends == null ? new ArrayList<String>() : friends) {
            for (JsonObject friend : where(users, "fb_uid", uid)) {
                if (num(friend, "is_cook") == 1) {
                    cooks.add(userJson(friend, viewerId));
                }
            }
        }
        return cooks;
    }

    private JsonArray mutualLikes(JsonObject viewer, JsonObject user) {
        JsonArray likes = new JsonArray();
        for (String page : mutual(facebookLikes, viewer, user)) {
            JsonObject like = new JsonObject();
            like.addProperty("name", page);
            likes.add(like);
        }
        return likes;
    }

    /** What the graph lists for both Facebook users; empty unless both are in it. */
    private static List<String> mutual(Map<String, List<String>> graph, JsonObject a, JsonObject b) {
        List<String> both = new ArrayList<>();
        if (graph.containsKey(str(a, "fb_uid")) && graph.containsKey(str(b, "fb_uid"))) {
            both.addAll(graph.get(str(a, "fb_uid")));
            both.retainAll(graph.get(str(b, "fb_uid")));
        }
        return both;
    }

    // --- Cook requests ---

    private JsonElement createCookRequest(String me, Call call) throws ApiError {
        JsonObject user = users.get(me);
        if (num(user, "is_cook") == 1) {
            throw new ApiError(422, "already_cook", "You are already a cook.");
        }
        for (JsonObject request : where(cookRequests, "user_id", me)) {
            if (isOpen(request)) {
                throw new ApiError(422, "request_exists", "Your request to become a cook is already being handled.");
            }
        }
        for (String field : new String[]{"address", "postal_code", "address_note", "phone", "cook_description"}) {
            if (call.get(field) != null) {
                user.addProperty(field, call.get(field));
            }
        }
        JsonArray gallery = user.getAsJsonArray("gallery_photos");
        for (Call.Upload upload : uploads(call, "gallery_pictures")) {
            if (gallery.size() < 5) {
                gallery.add(savePicture(upload));
            }
        }
        JsonObject meal = new JsonObject();
        meal.addProperty("id", newId());
        meal.addProperty("cook_id", me);
        meal.addProperty("title", trim(call.get("title")));
        meal.addProperty("type", call.get("type") != null ? call.get("type") : "eat-out");
        meal.addProperty("meal_description", trim(call.get("meal_description")));
        meal.addProperty("meal_price", 0.0);
        meal.addProperty("number_of_servings", 0);
        meal.addProperty("available_number_of_servings", 0);
        String now = format(new Date());
        meal.addProperty("meal_start_at", now);
        meal.addProperty("meal_end_at", now);
        meal.addProperty("available_to_request_until", now);
        JsonArray photos = new JsonArray();
        for (Call.Upload upload : uploads(call, "meal_pictures")) {
            photos.add(savePicture(upload));
        }
        meal.add("gallery_photos", photos);
        meal.add("diets", dietIds(call));
        meal.addProperty("status", "verification");
        meal.addProperty("is_guests_rated", 0);
        meal.addProperty("created_at", now);
        meals.put(meal.get("id").getAsString(), meal);
        JsonObject request = new JsonObject();
        request.addProperty("id", newId());
        request.addProperty("user_id", me);
        request.add("staff_id", JsonNull.INSTANCE);
        request.addProperty("status", "pending");
        request.addProperty("verification_time", call.get("verification_time"));
        request.addProperty("meal_id", meal.get("id").getAsString());
        request.addProperty("created_at", now);
        cookRequests.put(request.get("id").getAsString(), request);
        user.addProperty("is_cook_request_sent", 1);
        for (JsonObject staff : users.values()) {
            if (isStaff(staff)) {
                notify(staff.get("id").getAsString(), "CookRequestSent", request.get("id").getAsString(), me,
                        "New cook request", name(user) + " wants to become a cook.");
            }
        }
        return keyMessage("cook_request_sent", "Your request to become a cook has been sent. We will contact you about the visit.");
    }

    private JsonElement cookRequestLists(String me) throws ApiError {
        requireStaff(me);
        JsonArray pending = new JsonArray();
        JsonArray inReview = new JsonArray();
        for (JsonObject request : cookRequests.values()) {
            if ("pending".equals(str(request, "status"))) {
                pending.add(cookRequestJson(request, me));
            } else if ("in_progress".equals(str(request, "status"))) {
                inReview.add(cookRequestJson(request, me));
            }
        }
        JsonObject lists = new JsonObject();
        lists.add("requests", pending);
        lists.add("inReview", inReview);
        return wrap("cookRequests", lists);
    }

    private JsonElement singleCookRequest(String me, String id) throws ApiError {
        requireStaff(me);
        JsonObject request = cookRequests.get(id);
        if (request == null) {
            throw new ApiError(404, "not_found", "This cook request was not found.");
        }
        return wrap("cookRequest", cookRequestJson(request, me));
    }

    private JsonElement takeOver(String me, String applicantId) throws ApiError {
        requireStaff(me);
        JsonObject request = openCookRequest(applicantId);
        if (!"pending".equals(str(request, "status")) && !me.equals(str(request, "staff_id"))) {
            throw new ApiError(422, "already_taken", "Another staff member is already reviewing this request.");
        }
        request.addProperty("status", "in_progress");
        request.addProperty("staff_id", me);
        return takeoverAnswer("cook_request_taken", "You are now reviewing this request.", request);
    }

    private JsonElement completeCookRequest(String me, String applicantId, Call call) throws ApiError {
        requireStaff(me);
        JsonObject request = openCookRequest(applicantId);
        JsonObject applicant = users.get(applicantId);
        String status = call.get("status");
        if ("approved".equals(status)) {
            int rate = intField(call, "rate");
            request.addProperty("status", "approved");
            request.addProperty("staff_id", me);
            applicant.addProperty("is_cook", 1);
            if (rate >= 1 && rate <= 5) {
                addReview(applicantId, str(request, "meal_id"), me, rate, call.get("feedback_message"), "staff", null);
            }
            notify(applicantId, "CookApproved", request.get("id").getAsString(), me, "You are a cook",
                    "Your request to become a cook has been approved. You can place your first meal now.");
            return takeoverAnswer("cook_request_approved", name(applicant) + " is now a cook.", request);
        }
        if ("rejected".equals(status)) {
            request.addProperty("status", "rejected");
            request.addProperty("staff_id", me);
            applicant.addProperty("is_cook_request_sent", 0);
            notify(applicantId, "CookDeclined", request.get("id").getAsString(), me, "Cook request declined",
                    "Your request to become a cook has been declined.");
            return takeoverAnswer("cook_request_rejected", "The request of " + name(applicant) + " has been declined.", request);
        }
        throw new ApiError(422, "validation_failed", "Choose approved or rejected.");
    }

    private JsonElement cancelVerification(String me) {
        for (JsonObject request : new ArrayList<>(cookRequests.values())) {
            if (me.equals(str(request, "user_id")) && isOpen(request)) {
                cookRequests.remove(request.get("id").getAsString());
            }
        }
        users.get(me).addProperty("is_cook_request_sent", 0);
        return keyMessage("verification_cancelled", "Your request to become a cook has been cancelled.");
    }

    private JsonObject openCookRequest(String applicantId) throws ApiError {
        JsonObject found = null;
        for (JsonObject request : where(cookRequests, "user_id", applicantId)) {
            if (isOpen(request)) {
                found = request;
            }
        }
        if (found == null) {
            throw new ApiError(404, "not_found", "This cook request was not found.");
        }
        return found;
    }

    private static boolean isOpen(JsonObject request) {
        return "pending".equals(str(request, "status")) || "in_progress".equals(str(request, "status"));
    }

    private JsonObject takeoverAnswer(String key, String message, JsonObject request) {
        JsonObject brief = new JsonObject();
        for (String field : new String[]{"id", "user_id", "staff_id", "status"}) {
            brief.add(field, request.get(field));
        }
        JsonObject answer = keyMessage(key, message);
        answer.add("request", brief);
        return answer;
    }

    private void requireStaff(String me) throws ApiError {
        if (!isStaff(users.get(me))) {
            throw new ApiError(403, "not_staff", "Only staff can see cook requests.");
        }
    }

    // --- Reviews and reports ---

    private JsonElement createCookReview(String me, Call call) throws ApiError {
        JsonObject order = ownOrder(me, call.get("order_id"));
        int rate = intField(call, "rate");
        if (rate < 1 || rate > 5) {
            throw new ApiError(422, "validation_failed", "Give the cook from 1 to 5 stars.");
        }
        if (num(order, "is_cook_rated") == 1) {
            throw new ApiError(422, "already_rated", "You have already rated this cook.");
        }
        JsonObject meal = meals.get(str(order, "meal_id"));
        order.addProperty("is_cook_rated", 1);
        addReview(str(meal, "cook_id"), meal.get("id").getAsString(), me, rate, call.get("feedback_message"), "guest",
                order.get("id").getAsString());
        return keyMessage("review_created", "Thank you for rating your cook.");
    }

    private void addReview(String cookId, String mealId, String reviewerId, int rate, String feedback, String type, String orderId) {
        JsonObject review = new JsonObject();
        review.addProperty("id", newId());
        review.addProperty("user_id", cookId);
        review.addProperty("meal_id", mealId);
        review.addProperty("reviewer_id", reviewerId);
        review.addProperty("order_id", orderId);
        review.addProperty("rate", rate);
        review.addProperty("feedback_message", feedback);
        review.addProperty("rate_type", type);
        review.addProperty("created_at", format(new Date()));
        reviews.put(review.get("id").getAsString(), review);
    }

    /** Thumbs for each guest: parts user_id[i], rate[i] (1 up, 0 down), feedback_message[i]. */
    private JsonElement createGuestReviews(String me, Call call) throws ApiError {
        JsonObject meal = ownMeal(me, call.get("meal_id"));
        if (num(meal, "is_guests_rated") == 1) {
            throw new ApiError(422, "already_rated", "You have already rated these guests.");
        }
        for (int i = 0; call.get("user_id[" + i + "]") != null; i++) {
            JsonObject review = new JsonObject();
            review.addProperty("id", newId());
            review.addProperty("meal_id", meal.get("id").getAsString());
            review.addProperty("user_id", call.get("user_id[" + i + "]"));
            review.addProperty("reviewer_id", me);
            review.addProperty("rate", intField(call, "rate[" + i + "]") == 1 ? 1 : 0);
            review.addProperty("feedback_message", call.get("feedback_message[" + i + "]"));
            review.addProperty("created_at", format(new Date()));
            guestReviews.put(review.get("id").getAsString(), review);
        }
        meal.addProperty("is_guests_rated", 1);
        return keyMessage("guests_rated", "Thank you for rating your guests.");
    }

    private JsonElement cookReviewsWrapped(JsonObject cook, String me) {
        String cookId = cook.get("id").getAsString();
        JsonObject answer = new JsonObject();
        answer.addProperty("cookAverageRate", String.format(Locale.US, "%.1f", averageRate(cookId)));
        answer.add("cookReviews", cookReviewList(cookId, me));
        answer.addProperty("plus", thumbs(cookId, 1));
        answer.addProperty("minus", thumbs(cookId, 0));
        return answer;
    }

    private JsonArray cookReviewList(String cookId, String me) {
        List<JsonObject> found = where(reviews, "user_id", cookId);
        Collections.reverse(found);
        JsonArray list = new JsonArray();
        for (JsonObject review : found) {
            list.add(reviewJson(review, me));
        }
        return list;
    }

    private JsonElement createReport(String me, String cookId, Call call) throws ApiError {
        findUser(cookId);
        if (trim(call.get("message")) == null || call.get("message").trim().isEmpty()) {
            throw new ApiError(422, "validation_failed", "Describe the problem.");
        }
        JsonObject report = new JsonObject();
        report.addProperty("id", newId());
        report.addProperty("order_id", call.get("order_id"));
        report.addProperty("reporter_id", me);
        report.addProperty("user_id", cookId);
        report.addProperty("meal_id", call.get("meal_id"));
        report.addProperty("message", call.get("message").trim());
        reports.put(report.get("id").getAsString(), report);
        JsonObject answer = keyMessage("report_created", "Thank you. Our staff will look into it.");
        answer.add("report", report);
        return answer;
    }

    // --- Notifications and pushes ---

    /** Stores a notification for the user and emits it and the unread count to the user's sockets. */
    private void notify(final String userId, String key, String itemId, String actorId, String title, String message) {
        JsonObject notification = new JsonObject();
        notification.addProperty("id", newId());
        notification.addProperty("user_id", userId);
        notification.addProperty("key", key);
        notification.addProperty("title", title);
        notification.addProperty("message", message);
        notification.addProperty("item_id", itemId);
        notification.addProperty("actor_id", actorId);
        notification.addProperty("is_read", 0);
        notification.addProperty("updated_at", format(new Date()));
        notifications.put(notification.get("id").getAsString(), notification);
        final JsonObject event = new JsonObject();
        event.add("notification", notificationJson(notification));
        final JsonObject count = new JsonObject();
        count.addProperty("notificationUnreadCount", unreadCount(userId));
        outbox.add(new Runnable() {
            @Override
            public void run() {
                Emitter target = emitter;
                if (target != null) {
                    target.emit(userId, "notification", event);
                    target.emit(userId, "notificationUnreadCount", count);
                }
            }
        });
    }

    /** Queues a push, delivered once the lock is released. */
    private void queuePush(final String userId, final String message, final String openLocation, final String openLocationId) {
        outbox.add(new Runnable() {
            @Override
            public void run() {
                Backend.this.push(userId, message, openLocation, openLocationId);
            }
        });
    }

    private JsonElement notificationList(String me) {
        List<JsonObject> mine = where(notifications, "user_id", me);
        Collections.reverse(mine);
        JsonArray list = new JsonArray();
        for (JsonObject notification : mine) {
            list.add(notificationJson(notification));
        }
        return list;
    }

    // --- Hub ---

    @Override
    public synchronized String authenticate(String accessToken, String userId) {
        String id = accessToken == null ? null : tokens.get(accessToken);
        return id != null && id.equals(userId) && users.containsKey(id) ? id : null;
    }

    @Override
    public synchronized JsonObject user(String userId) {
        JsonObject user = users.get(userId);
        return user == null ? null : userJson(user, userId);
    }

    @Override
    public synchronized List<String> chatMembers(String mealId) {
        List<String> members = new ArrayList<>();
        JsonObject meal = meals.get(mealId);
        if (meal != null) {
            members.add(str(meal, "cook_id"));
            for (JsonObject order : mealOrders(mealId)) {
                String status = str(order, "status");
                if ((status.equals(APPROVED) || status.equals(PAID)) && !members.contains(str(order, "user_id"))) {
                    members.add(str(order, "user_id"));
                }
            }
        }
        return members;
    }

    @Override
    public synchronized JsonObject readNotification(String userId, String notificationId) {
        JsonObject notification = notifications.get(notificationId);
        if (notification == null || !str(notification, "user_id").equals(userId)) {
            return null;
        }
        notification.addProperty("is_read", 1);
        return notificationJson(notification);
    }

    @Override
    public synchronized int unreadCount(String userId) {
        int count = 0;
        for (JsonObject notification : where(notifications, "user_id", userId)) {
            if (num(notification, "is_read") == 0) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void push(String userId, String message, String openLocation, String openLocationId) {
        PushSink sink = pushSink;
        if (sink != null) {
            sink.push(userId, message, openLocation, openLocationId);
        }
    }

    // --- JSON shapes the app parses ---

    /** UserResponse, as the viewer sees it (is_followed is the viewer's). */
    private JsonObject userJson(JsonObject user, String viewerId) {
        String id = user.get("id").getAsString();
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        for (String field : new String[]{"first_name", "last_name", "email", "fb_uid", "address", "city", "country",
                "postal_code", "address_note", "phone", "cook_description"}) {
            if (user.has(field)) {
                json.add(field, user.get(field));
            }
        }
        JsonObject area = user.has("postal_code") ? (JsonObject) content.getAsJsonObject("postalAreas").get(str(user, "postal_code").trim()) : null;
        if (area != null) {
            // Located by the centre of the postal area of the posted address, in that area's city.
            json.add("latitude", area.get("latitude"));
            json.add("longitude", area.get("longitude"));
            json.add("city", area.get("name"));
        }
        json.addProperty("name", name(user));
        json.addProperty("type", num(user, "is_cook") == 1 ? "cook" : "user");
        JsonObject viewer = viewerId == null ? null : users.get(viewerId);
        json.addProperty("is_followed", viewer != null && contains(viewer.getAsJsonArray("follows"), id) ? 1 : 0);
        if (viewer != null && viewer != user && viewer.has("fb_uid") && user.has("fb_uid")) {
            // the friends are listed without a viewer, so they carry no mutual friends of their own (no endless nesting)
            JsonArray friends = mutualFriends(viewer, user, null);
            json.addProperty("number_of_mutual_friends", friends.size());
            json.add("mutual_facebook_friends", friends);
            json.addProperty("number_of_mutual_interests", mutual(facebookLikes, viewer, user).size());
        }
        json.addProperty("is_staff", isStaff(user) ? 1 : 0);
        json.addProperty("is_cook", num(user, "is_cook"));
        json.addProperty("is_cook_request_sent", num(user, "is_cook_request_sent"));
        json.addProperty("has_active_meal", activeMeal(id) != null ? 1 : 0);
        json.addProperty("average_cook_rate", averageRate(id));
        json.addProperty("number_of_reviews", where(reviews, "user_id", id).size());
        json.addProperty("number_of_followed_cooks", user.getAsJsonArray("follows").size());
        int up = thumbs(id, 1);
        int down = thumbs(id, 0);
        JsonObject thumbs = new JsonObject();
        thumbs.addProperty("thumbs_up", up);
        thumbs.addProperty("thumbs_down", down);
        json.add("thumbs_rate", thumbs);
        json.addProperty("thumbs_up", up);
        json.addProperty("thumbs_down", down);
        // copies, so that a kept answer (a chat message's sender) doesn't change with later uploads
        JsonArray profilePhotos = user.getAsJsonArray("profile_photos");
        json.add("profile_photos", gson.toJsonTree(profilePhotos));
        if (profilePhotos.size() > 0) {
            json.add("photo", profilePhotos.get(0).getAsJsonObject().get("original"));
        }
        json.add("gallery_photos", gson.toJsonTree(user.getAsJsonArray("gallery_photos")));
        return json;
    }

    /** MealListItem. Full adds the reviews and, for the meal's cook, its requests and guests. */
    private JsonObject mealJson(JsonObject meal, String viewerId, boolean full) {
        String mealId = meal.get("id").getAsString();
        String cookId = str(meal, "cook_id");
        JsonObject json = new JsonObject();
        json.addProperty("id", mealId);
        for (String field : new String[]{"title", "type", "meal_description", "meal_start_at", "meal_end_at",
                "available_to_request_until", "number_of_servings", "available_number_of_servings", "is_guests_rated"}) {
            json.add(field, meal.get(field));
        }
        json.addProperty("meal_start_in_seconds", secondsUntil(str(meal, "meal_start_at")));
        json.addProperty("meal_end_in_seconds", secondsUntil(str(meal, "meal_end_at")));
        json.addProperty("available_to_request_until_in_seconds", secondsUntil(str(meal, "available_to_request_until")));
        int sold = 0;
        for (JsonObject order : mealOrders(mealId)) {
            if (APPROVED.equals(str(order, "status")) || PAID.equals(str(order, "status"))) {
                sold += num(order, "number_of_portions");
            }
        }
        json.addProperty("number_of_sold_portions", sold);
        double price = num2(meal, "meal_price");
        if (viewerId != null && !viewerId.equals(cookId)) {
            price = round2(price * (1 - discount(users.get(viewerId))));
        }
        json.addProperty("meal_price", price);
        json.add("gallery_photos", meal.getAsJsonArray("gallery_photos"));
        JsonArray diets = new JsonArray();
        for (JsonElement dietId : meal.getAsJsonArray("diets")) {
            for (JsonElement diet : content.getAsJsonArray("diets")) {
                if (diet.getAsJsonObject().get("id").getAsString().equals(dietId.getAsString())) {
                    diets.add(diet);
                }
            }
        }
        json.add("diets", diets);
        json.addProperty("is_active", "active".equals(str(meal, "status")) ? 1 : 0);
        json.addProperty("is_favorite", 0);
        json.add("cook", userJson(users.get(cookId), viewerId));
        json.addProperty("average_cook_rate", averageRate(cookId));
        double sum = 0;
        int count = 0;
        JsonArray mealReviews = new JsonArray();
        for (JsonObject review : where(reviews, "meal_id", mealId)) {
            sum += num(review, "rate");
            count++;
            if (full) {
                mealReviews.add(reviewJson(review, viewerId));
            }
        }
        json.addProperty("average_meal_rate", count == 0 ? 0 : Math.round(sum / count * 10) / 10.0);
        if (full) {
            json.add("cookReviews", cookReviewList(cookId, viewerId));
            json.add("mealReviews", mealReviews);
            if (cookId.equals(viewerId)) {
                json.add("requests", orderItems(mealId, viewerId, true));
                json.add("guests", orderItems(mealId, viewerId, false));
            }
        }
        return json;
    }

    /** RequestsResponse: the cook's active meal with its open requests and its guests; null without one. */
    private JsonElement requestsJson(JsonObject meal, String viewerId) {
        if (meal == null) {
            return JsonNull.INSTANCE;
        }
        String mealId = meal.get("id").getAsString();
        JsonObject json = new JsonObject();
        json.addProperty("id", mealId);
        json.add("type", meal.get("type"));
        json.add("is_guests_rated", meal.get("is_guests_rated"));
        json.addProperty("meal_start_in_seconds", secondsUntil(str(meal, "meal_start_at")));
        json.add("number_of_servings", meal.get("number_of_servings"));
        json.add("available_number_of_servings", meal.get("available_number_of_servings"));
        json.add("requests", orderItems(mealId, viewerId, true));
        json.add("guests", orderItems(mealId, viewerId, false));
        json.add("meal", mealJson(meal, viewerId, true));
        return json;
    }

    private JsonArray orderItems(String mealId, String viewerId, boolean pending) {
        JsonArray list = new JsonArray();
        for (JsonObject order : mealOrders(mealId)) {
            String status = str(order, "status");
            if (pending ? status.equals(PENDING) : status.equals(APPROVED) || status.equals(PAID)) {
                list.add(orderItemJson(order, viewerId));
            }
        }
        return list;
    }

    /** RequestsItem: the order as the cook sees it. */
    private JsonObject orderItemJson(JsonObject order, String viewerId) {
        JsonObject json = new JsonObject();
        for (String field : new String[]{"id", "meal_id", "user_id", "status", "number_of_portions", "total_amount",
                "promo_code_id", "transaction_id", "order_requested_at", "cook_can_respond_until", "cook_responded_at"}) {
            if (order.has(field)) {
                json.add(field, order.get(field));
            }
        }
        json.addProperty("is_push_sent", 0);
        json.addProperty("cook_can_respond_in_seconds",
                PENDING.equals(str(order, "status")) ? secondsUntil(str(order, "cook_can_respond_until")) : 0);
        json.add("user", userJson(users.get(str(order, "user_id")), viewerId));
        return json;
    }

    /** MyBookingsListItem: the order as the guest sees it, with the full meal. */
    private JsonObject bookingJson(JsonObject order, String viewerId) {
        JsonObject json = orderItemJson(order, viewerId);
        json.add("is_cook_rated", order.get("is_cook_rated"));
        json.add("meal", mealJson(meals.get(str(order, "meal_id")), viewerId, true));
        return json;
    }

    private JsonObject reviewJson(JsonObject review, String viewerId) {
        JsonObject json = new JsonObject();
        for (String field : new String[]{"id", "user_id", "meal_id", "reviewer_id", "rate", "feedback_message", "rate_type", "created_at"}) {
            json.add(field, review.get(field));
        }
        JsonObject meal = meals.get(str(review, "meal_id"));
        if (meal != null) {
            json.add("meal", mealJson(meal, viewerId, false));
        }
        json.add("cook", userJson(users.get(str(review, "user_id")), viewerId));
        json.add("reviewer", userJson(users.get(str(review, "reviewer_id")), viewerId));
        return json;
    }

    private JsonObject cookRequestJson(JsonObject request, String viewerId) {
        JsonObject json = new JsonObject();
        for (String field : new String[]{"id", "user_id", "staff_id", "status", "verification_time", "meal_id"}) {
            json.add(field, request.get(field));
        }
        json.add("user", userJson(users.get(str(request, "user_id")), viewerId));
        json.add("meal", mealJson(meals.get(str(request, "meal_id")), viewerId, false));
        return json;
    }

    private JsonObject notificationJson(JsonObject notification) {
        JsonObject json = new JsonObject();
        for (String field : new String[]{"id", "user_id", "key", "title", "message", "item_id", "is_read", "updated_at"}) {
            json.add(field, notification.get(field));
        }
        JsonObject actor = users.get(str(notification, "actor_id"));
        if (actor != null) {
            json.add("user", userJson(actor, str(notification, "user_id")));
        }
        return json;
    }

    // --- Look-ups ---

    private JsonObject findUser(String id) throws ApiError {
        JsonObject user = id == null ? null : users.get(id);
        if (user == null) {
            throw new ApiError(404, "not_found", "This user was not found.");
        }
        return user;
    }

    private JsonObject meal(String id) throws ApiError {
        JsonObject meal = id == null ? null : meals.get(id);
        if (meal == null) {
            throw new ApiError(404, "not_found", "This meal was not found.");
        }
        return meal;
    }

    private JsonObject ownMeal(String me, String id) throws ApiError {
        JsonObject meal = meal(id);
        if (!me.equals(str(meal, "cook_id"))) {
            throw new ApiError(403, "not_your_meal", "This meal is not yours.");
        }
        return meal;
    }

    private JsonObject ownOrder(String me, String id) throws ApiError {
        JsonObject order = id == null ? null : orders.get(id);
        if (order == null || !me.equals(str(order, "user_id"))) {
            throw new ApiError(404, "not_found", "This booking was not found.");
        }
        return order;
    }

    /** The cook's latest running meal, or null. */
    private JsonObject activeMeal(String cookId) {
        JsonObject found = null;
        for (JsonObject meal : where(meals, "cook_id", cookId)) {
            if ("active".equals(str(meal, "status"))) {
                found = meal;
            }
        }
        return found;
    }

    private List<JsonObject> mealOrders(String mealId) {
        return where(orders, "meal_id", mealId);
    }

    /** The stored objects whose key holds the value, oldest first. */
    private static List<JsonObject> where(Map<String, JsonObject> map, String key, String value) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject object : map.values()) {
            if (value.equals(str(object, key))) {
                found.add(object);
            }
        }
        return found;
    }

    private JsonObject userByEmail(String email) {
        for (JsonObject user : users.values()) {
            if (email != null && email.equalsIgnoreCase(str(user, "email"))) {
                return user;
            }
        }
        return null;
    }

    private boolean isStaff(JsonObject user) {
        return str(user, "email") != null && staffEmails.contains(str(user, "email").toLowerCase());
    }

    private double averageRate(String cookId) {
        List<JsonObject> found = where(reviews, "user_id", cookId);
        double sum = 0;
        for (JsonObject review : found) {
            sum += num(review, "rate");
        }
        return found.isEmpty() ? 0 : Math.round(sum / found.size() * 10) / 10.0;
    }

    private int thumbs(String userId, int rate) {
        int count = 0;
        for (JsonObject review : where(guestReviews, "user_id", userId)) {
            if (num(review, "rate") == rate) {
                count++;
            }
        }
        return count;
    }

    // --- Small helpers ---

    private String newId() {
        return String.valueOf(nextId++);
    }

    private JsonObject savePicture(Call.Upload upload) {
        String id = newId();
        String extension = "";
        int dot = upload.filename.lastIndexOf('.');
        if (dot >= 0 && upload.filename.substring(dot).matches("\\.[A-Za-z0-9]{1,5}")) {
            extension = upload.filename.substring(dot).toLowerCase();
        }
        String name = id + extension;
        pictures.put(name, upload.bytes);
        String url = "http://127.0.0.1:" + port + "/pictures/" + name;
        JsonObject photo = new JsonObject();
        photo.addProperty("id", id);
        photo.addProperty("original", url);
        photo.addProperty("small", url);
        photo.addProperty("thumbnail", url);
        return photo;
    }

    /** The files of parts prefix[0], prefix[1]... in index order. */
    private static List<Call.Upload> uploads(Call call, String prefix) {
        TreeMap<Integer, Call.Upload> found = new TreeMap<>();
        for (Map.Entry<String, Call.Upload> entry : call.files.entrySet()) {
            Integer index = index(entry.getKey(), prefix);
            if (index != null) {
                found.put(index, entry.getValue());
            }
        }
        return new ArrayList<>(found.values());
    }

    /** The diet ids of fields meal_diets[0], meal_diets[1]... in index order. */
    private JsonArray dietIds(Call call) throws ApiError {
        TreeMap<Integer, String> found = new TreeMap<>();
        for (Map.Entry<String, String> entry : call.fields.entrySet()) {
            Integer index = index(entry.getKey(), "meal_diets");
            if (index != null) {
                found.put(index, entry.getValue().replace("\"", "").trim());
            }
        }
        JsonArray ids = new JsonArray();
        for (String id : found.values()) {
            if (!id.matches("\\d+")) {
                throw new ApiError(422, "validation_failed", "Unknown diet tag.");
            }
            ids.add(new JsonPrimitive(id));
        }
        return ids;
    }

    private static Integer index(String name, String prefix) {
        if (name.startsWith(prefix + "[") && name.endsWith("]")) {
            String index = name.substring(prefix.length() + 1, name.length() - 1);
            if (index.matches("\\d+")) {
                return Integer.valueOf(index);
            }
        }
        return null;
    }

    private static int intField(Call call, String name) throws ApiError {
        try {
            return Integer.parseInt(call.get(name).replace("\"", "").trim());
        } catch (RuntimeException e) {
            throw new ApiError(422, "validation_failed", "The value of " + name + " is missing or not a number.");
        }
    }

    private static JsonObject keyMessage(String key, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("key", key);
        answer.addProperty("message", message);
        return answer;
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject answer = new JsonObject();
        answer.add(key, value == null ? JsonNull.INSTANCE : value);
        return answer;
    }

    private static JsonArray messages(String message) {
        JsonArray list = new JsonArray();
        list.add(new JsonPrimitive(message));
        return list;
    }

    private static boolean contains(JsonArray array, String value) {
        for (JsonElement element : array) {
            if (element.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static String name(JsonObject user) {
        String name = ((str(user, "first_name") == null ? "" : str(user, "first_name")) + " "
                + (str(user, "last_name") == null ? "" : str(user, "last_name"))).trim();
        return name.isEmpty() ? "A user" : name;
    }

    private static String portionWord(int portions) {
        return portions == 1 ? "portion" : "portions";
    }

    static String str(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    static int num(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? 0 : value.getAsInt();
    }

    private static double num2(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? 0 : value.getAsDouble();
    }

    private static double round2(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static String trim(String value) {
        return value == null ? null : value.trim();
    }

    static String format(Date date) {
        return new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    private static Date date(String text) {
        try {
            return new SimpleDateFormat(DATE_FORMAT).parse(text.trim());
        } catch (ParseException | RuntimeException e) {
            throw new IllegalArgumentException("Not a date: " + text);
        }
    }

    private static Date postedDate(Call call, String name) throws ApiError {
        try {
            return date(call.get(name));
        } catch (RuntimeException e) {
            throw new ApiError(422, "validation_failed", "The value of " + name + " is not a date.");
        }
    }

    private static int secondsUntil(String text) {
        long seconds = (date(text).getTime() - System.currentTimeMillis()) / 1000;
        return (int) Math.max(0, seconds);
    }

    private static boolean sameDay(Date a, Date b) {
        Calendar first = Calendar.getInstance();
        first.setTime(a);
        Calendar second = Calendar.getInstance();
        second.setTime(b);
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }
}
