/*
 * Builds the Retrofit client that talks to the app's REST server and shows a popup when a call
 * fails. getAPIService wires an interceptor that stamps language and device headers on every
 * request, an OkHttp client with long read and write timeouts, and the endpoint taken from a
 * string resource, then stores the generated proxy in a static field and returns it. MyService
 * declares each server call as a void method whose last argument is a Callback, so every request
 * runs asynchronously and reports back through that callback. handleFailure throttles popups for
 * network errors with a second-of-day stamp kept in preferences, while other error kinds always
 * show a dialog.
 */
package hr.valviro.appetit.api;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.squareup.okhttp.OkHttpClient;

import hr.valviro.appetit.R;
import hr.valviro.appetit.helper.Constants;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.models.AddReportResponse;
import hr.valviro.appetit.models.AppetitRulesResponse;
import hr.valviro.appetit.models.AttendingListResponse;
import hr.valviro.appetit.models.BlacklistedUsersResponse;
import hr.valviro.appetit.models.CardMessageResponse;
import hr.valviro.appetit.models.ClientTokenResponse;
import hr.valviro.appetit.models.CookHistoryResponse;
import hr.valviro.appetit.models.CookRequestTakeoverResponse;
import hr.valviro.appetit.models.CookRequestsActiveResponse;
import hr.valviro.appetit.models.CookReviewsResponse;
import hr.valviro.appetit.models.CookingTipsResponse;
import hr.valviro.appetit.models.DietListResponse;
import hr.valviro.appetit.models.FbConnectResponse;
import hr.valviro.appetit.models.FbCooksResponse;
import hr.valviro.appetit.models.FbFriendsResponse;
import hr.valviro.appetit.models.FollowedCookResponse;
import hr.valviro.appetit.models.FollowedCooksMealsResponse;
import hr.valviro.appetit.models.HelpResponse;
import hr.valviro.appetit.models.HostsResponse;
import hr.valviro.appetit.models.KeyMessageResponse;
import hr.valviro.appetit.models.MealCreatedResponse;
import hr.valviro.appetit.models.MealListResponse;
import hr.valviro.appetit.models.MealReviewsResponse;
import hr.valviro.appetit.models.MutualInterestsResponse;
import hr.valviro.appetit.models.MyBookingsResponse;
import hr.valviro.appetit.models.NotificationListResponse;
import hr.valviro.appetit.models.PaymentDataResponse;
import hr.valviro.appetit.models.PortionRemovedResponse;
import hr.valviro.appetit.models.PrivacyPolicyResponse;
import hr.valviro.appetit.models.PromoCodeResponse;
import hr.valviro.appetit.models.ReportsResponse;
import hr.valviro.appetit.models.RequestSentResponse;
import hr.valviro.appetit.models.RequestsResponse;
import hr.valviro.appetit.models.SettingsResponse;
import hr.valviro.appetit.models.SingleBookingResponse;
import hr.valviro.appetit.models.SingleCookRequest;
import hr.valviro.appetit.models.SingleMealResponse;
import hr.valviro.appetit.models.TermsOfUseResponse;
import hr.valviro.appetit.models.UserLoggedResponse;
import hr.valviro.appetit.models.UserRegisteredResponse;
import hr.valviro.appetit.models.UserResponse;
import hr.valviro.appetit.models.WhiteListedUsersResponse;
import hr.valviro.appetit.other.AppetitPopupDialog;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Multipart;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.PartMap;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.QueryMap;
import retrofit.mime.TypedFile;

/**
 * Implementing Constants lets ERROR_SHOWN_TIME and the other shared keys be used without
 * qualification.
 */
public class APIManager implements Constants {

    /**
     * Holds the most recently built service. Each call to getAPIService replaces it with a freshly
     * built instance rather than reusing the old one.
     */
    private static MyService myService;

    /**
     * Shows one dialog per failure, except that network errors are rate limited. A network popup
     * is shown only when the saved stamp is at least 2 seconds older than the current second of
     * the day, or at least 2 seconds ahead of it. Other error kinds skip the stamp entirely.
     */
    public static void handleFailure(Context context, RetrofitError error) {
        // The dialog is built before the branching, so on the throttled path it is created but
        // never shown.
        AppetitPopupDialog popupDialog = new AppetitPopupDialog(context);

        // Retrofit 1 uses NETWORK for I/O failures during the request, such as no connection or a
        // timeout, as opposed to HTTP status or conversion errors.
        if (error.getKind() == RetrofitError.Kind.NETWORK) {
            // Normal case: the stamp is at least 2 seconds old. Example: stamp 3600 and now 3601
            // gives 3601 >= 3602, which is false, so the else-if is tried. With now 3602 it is
            // true, the popup shows and 3602 is saved. With no saved stamp the default "0" lets
            // any time from second 2 of the day onward through.
            if (DateTime.now().getSecondOfDay() >= Integer.valueOf(Prefs.readFromPreferences(context, ERROR_SHOWN_TIME, "0")) + 2) {
                popupDialog.setDescription(context.getString(R.string.internet_not_available));
                Prefs.save(context, ERROR_SHOWN_TIME, String.valueOf(DateTime.now().getSecondOfDay()));
            } else if (Integer.valueOf(Prefs.readFromPreferences(context, ERROR_SHOWN_TIME, "0")) >= DateTime.now().getSecondOfDay()+2){
                popupDialog.setDescription(context.getString(R.string.internet_not_available));
                Prefs.save(context, ERROR_SHOWN_TIME, String.valueOf(DateTime.now().getSecondOfDay()));
            } else {
                // The stamp is within 2 seconds on either side, so the failure is dropped silently
                // and no dialog appears. With the default "0" this also happens during seconds 0
                // and 1 of the day.
                return;
            }
        } else {
            // HTTP, conversion and unexpected errors always show, with text produced by
            // Helper.getErrorLocalizedMessage from the error and context. They neither read nor
            // update the throttle stamp.
            popupDialog.setDescription(Helper.getErrorLocalizedMessage(error, context));
        }

        // Reached for a network error that passed the throttle or for any non-network error.
        popupDialog.show();
    }

    /**
     * Builds a new adapter and client on every call, so header and timeout changes here apply only
     * to services obtained afterwards. The context is captured by the interceptor and read on each
     * request, so it stays referenced for as long as the returned service is used.
     */
    public static MyService getAPIService(final Context context) {
        // Only Italian passes through. Any other device language, for example "de" or "hr", is
        // sent as "en".
        String language = "en";
        if (Locale.getDefault().getLanguage().equals("it"))
            language = "it";

        // A final copy, so the anonymous interceptor below can capture the value.
        final String acceptLanguage = language;

        // Runs once for every request made through this service, so every endpoint in MyService
        // gets these headers in addition to its own @Header parameters.
        RequestInterceptor requestInterceptor = new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                request.addHeader("Accept-Language", acceptLanguage);
                request.addHeader("Device-Brand", Build.BRAND);
                // The value is Build.DEVICE, the device's design name, while the brand header
                // above uses Build.BRAND.
                request.addHeader("Device-Model", Build.DEVICE);
                request.addHeader("Device-OS-Name", "Android");
                request.addHeader("Device-OS-Version", Build.VERSION.RELEASE);
                // Reads ANDROID_ID from Settings.Secure at request time through the captured
                // context, rather than once when the service is built.
                request.addHeader("Device-Identifier", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            }
        };

        // Only read and write timeouts are changed, 100000 ms or 100 seconds each. The connect
        // timeout keeps OkHttp's default.
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(100000, TimeUnit.MILLISECONDS);
        okHttpClient.setWriteTimeout(100000, TimeUnit.MILLISECONDS);

        // Every path in MyService is relative to the server_url_v1 string resource. Changing that
        // resource moves all calls to another server at once.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setRequestInterceptor(requestInterceptor)
                .setClient(new OkClient(okHttpClient))
                .setEndpoint(context.getString(R.string.server_url_v1))
                .build();

        // Retrofit generates an implementation of the interface from its annotations. Declarations
        // that break Retrofit's rules fail here or on first use, not at compile time.
        myService = restAdapter.create(MyService.class);

        return myService;
    }

    /**
     * Every method returns void and takes a Callback last, which tells Retrofit 1 to run it
     * asynchronously and deliver the parsed response or a RetrofitError to that callback.
     * Authenticated calls receive Access-Token and User-ID as explicit header arguments, so
     * callers must pass the stored credentials on each call.
     */
    @SuppressWarnings("JavaDoc")
    public interface MyService {

        /**
         * The names travel in the URL query string. Email, password and the picture go in the
         * multipart body, the picture as the part profile_pictures[0].
         */
        @Multipart
        @POST("/user/register")
        void userRegister(@Query("first_name") String firstName,
                          @Query("last_name") String lastName,
                          @Part("email") String email,
                          @Part("password") String password,
                          @Part("profile_pictures[0]") TypedFile profilePicture,
                          Callback<UserRegisteredResponse> callback);

        /**
         * Form-encoded login without auth headers. The username argument is sent as the email
         * field.
         */
        @FormUrlEncoded
        @POST("/user/login")
        void userLogin(@Field("email") String username,
                       @Field("password") String password,
                       Callback<UserLoggedResponse> callback);

        /**
         * Sends the auth headers alongside the email field, so the caller supplies whatever
         * credentials it holds at that point.
         */
        @FormUrlEncoded
        @POST("/user/forgot-password")
        void userForgotPassword(@Header("Access-Token") String accessToken,
                                @Header("User-ID") String userId,
                                @Field("email") String email,
                                Callback<KeyMessageResponse> callback);

        /**
         * Carries only the Facebook access token in the form body and no app auth headers. The
         * reply type FbConnectResponse holds what the server returns for that token.
         */
        @FormUrlEncoded
        @POST("/user/facebook-connect")
        void facebookConnect(@Field("facebook_access_token") String accessToken, Callback<FbConnectResponse> callback);

        /**
         * Same path as userEditData below. GET fetches the profile and PUT changes it.
         */
        @GET("/me")
        void userFetchData(@Header("Access-Token") String accessToken,
                           @Header("User-ID") String userId,
                           Callback<UserResponse> callback);

        /**
         * A PUT with no body: the three profile fields go in the URL query string.
         */
        @PUT("/me")
        void userEditData(@Header("Access-Token") String accessToken,
                          @Header("User-ID") String userId,
                          @Query("first_name") String firstName,
                          @Query("last_name") String lastName,
                          @Query("email") String email,
                          Callback<KeyMessageResponse> callback);

        /**
         * All three password values are form fields. Any check that the new password and its
         * confirmation match happens on the server or in the caller, not here.
         */
        @FormUrlEncoded
        @POST("/me/change-password")
        void changePassword(@Header("Access-Token") String accessToken,
                            @Header("User-ID") String userId,
                            @Field("current_password") String currentPassword,
                            @Field("new_password") String newPassword,
                            @Field("new_password_confirmation") String confirmPassword,
                            Callback<KeyMessageResponse> callback);

        /**
         * Each map key becomes a multipart part name and each value the file for that part, so the
         * caller decides the part names.
         */
        @Multipart
        @POST("/me/profile-picture")
        void userAddProfilePictures(@Header("Access-Token") String accessToken,
                                    @Header("User-ID") String userId,
                                    @PartMap Map<String, TypedFile> pictures,
                                    Callback<KeyMessageResponse> callback);

        /**
         * Each map entry becomes one query parameter, and the server reads the ordering from those
         * keys and values.
         */
        @PUT("/me/profile-picture/order")
        void orderProfilePicture(@Header("Access-Token") String accessToken,
                                 @Header("User-ID") String userId,
                                 @QueryMap Map<String, String> pictures,
                                 Callback<KeyMessageResponse> callback);

        /**
         * The picture to remove is chosen by the id query parameter, since a DELETE here carries
         * no body.
         */
        @DELETE("/me/profile-picture")
        void deleteProfilePicture(@Header("Access-Token") String accessToken,
                                  @Header("User-ID") String userId,
                                  @Query("id") String id,
                                  Callback<KeyMessageResponse> callback);

        /**
         * Mirrors userAddProfilePictures for gallery pictures: map keys become part names.
         */
        @Multipart
        @POST("/me/gallery-picture")
        void userAddGalleryPictures(@Header("Access-Token") String accessToken,
                                    @Header("User-ID") String userId,
                                    @PartMap Map<String, TypedFile> pictures,
                                    Callback<KeyMessageResponse> callback);

        /**
         * Gallery counterpart of deleteProfilePicture, again choosing the picture by the id query
         * parameter.
         */
        @DELETE("/me/gallery-picture")
        void deleteGalleryPicture(@Header("Access-Token") String accessToken,
                                  @Header("User-ID") String userId,
                                  @Query("id") String id,
                                  Callback<KeyMessageResponse> callback);


        /**
         * Gallery counterpart of orderProfilePicture, with every map entry sent as a query
         * parameter.
         */
        @PUT("/me/gallery-picture/order")
        void orderGalleryPicture(@Header("Access-Token") String accessToken,
                                 @Header("User-ID") String userId,
                                 @QueryMap Map<String, String> pictures,
                                 Callback<KeyMessageResponse> callback);

        /**
         * Fetches the user's settings as a SettingsResponse.
         */
        @GET("/settings")
        void getSettings(@Header("Access-Token") String accessToken,
                         @Header("User-ID") String userId,
                         Callback<SettingsResponse> callback);

        /**
         * Multipart PUT that sends the cook's text fields as parts together with a single gallery
         * image, always named gallery_pictures[0].
         */
        @Multipart
        @PUT("/me/cook")
        void updateCookData(@Header("Access-Token") String accessToken,
                            @Header("User-ID") String userId,
                            @Part("address") String address,
                            @Part("postal_code") String zipCode,
                            @Part("address_note") String notes,
                            @Part("cook_description") String description,
                            @Part("phone") String phone,
                            @Part("gallery_pictures[0]") TypedFile imageURI,
                            Callback<KeyMessageResponse> callback);

        /**
         * Form-encoded. The token travels with the card's last four digits as a second field.
         */
        @FormUrlEncoded
        @POST("/payment-token")
        void paymentToken(@Header("Access-Token") String accessToken,
                          @Header("User-ID") String userId,
                          @Field("payment_token") String paymentToken,
                          @Field("credit_card_last4") String last4,
                          Callback<KeyMessageResponse> callback);

        /**
         * GET returns the active promo code, and the POST below applies a new one. Both reply with
         * PromoCodeResponse.
         */
        @GET("/me/promo-code")
        void activePromoCode(@Header("Access-Token") String accessToken,
                             @Header("User-ID") String userId,
                             Callback<PromoCodeResponse> callback);

        /**
         * Submits the code as a form field to the same path as activePromoCode.
         */
        @FormUrlEncoded
        @POST("/me/promo-code")
        void applyPromoCode(@Header("Access-Token") String accessToken,
                            @Header("User-ID") String userId,
                            @Field("promo_code") String promoCode,
                            Callback<PromoCodeResponse> callback);

        /**
         * Registers the push token with PUT. deletePushToken removes it from the same path.
         */
        @FormUrlEncoded
        @PUT("/push-token")
        void savePushToken(@Header("Access-Token") String accessToken,
                           @Header("User-ID") String userId,
                           @Field("push_token") String token,
                           Callback<KeyMessageResponse> callback);

        /**
         * The int test_state is form-encoded as decimal text.
         */
        @FormUrlEncoded
        @PATCH("/push-token/update-test-state")
        void updateTestState(@Header("Access-Token") String accessToken,
                             @Header("User-ID") String userId,
                             @Field("test_state") int testState,
                             Callback<KeyMessageResponse> callback);

        /**
         * Carries no body or query: the token to remove is identified only by the auth headers.
         */
        @DELETE("/push-token")
        void deletePushToken(@Header("Access-Token") String accessToken,
                             @Header("User-ID") String userId,
                             Callback<KeyMessageResponse> callback);

        /**
         * The cook id is an int placed in the URL path.
         */
        @GET("/cooks/{cook_id}/history")
        void cookHistory(@Header("Access-Token") String accessToken,
                         @Header("User-ID") String userId,
                         @Path("cook_id") int cookId,
                         Callback<CookHistoryResponse> callback);

        /**
         * Text fields go in the URL query. Diets and pictures become parts named by their map
         * keys, with Integer values sent as decimal text. The price goes through String.valueOf,
         * so 12.5 becomes "12.5" and 10 becomes "10.0". The three time strings pass through
         * unchanged, so the caller sets their format.
         */
        @Multipart
        @POST("/meal")
        void mealCreateNew(@Header("Access-Token") String accessToken,
                           @Header("User-ID") String userId,
                           @Query("title") String title,
                           @Query("type") String type,
                           @Query("meal_description") String description,
                           @Query("number_of_servings") int servings,
                           @Query("meal_price") double price,
                           @Query("meal_start_at") String startOrder,
                           @Query("takeout_ends") String endTakeouts,
                           @Query("booking_ends") String endOrder,
                           @PartMap Map<String, Integer> diets,
                           @PartMap Map<String, TypedFile> pictures,
                           Callback<MealCreatedResponse> callback);

        /**
         * Same response type as mealGetMyMeals. The path alone decides between all meals and the
         * user's own meals.
         */
        @GET("/meal")
        void mealGetMeals(@Header("Access-Token") String accessToken,
                          @Header("User-ID") String userId,
                          Callback<MealListResponse> callback);

        /**
         * Lists meals under /me, as opposed to the global /meal list above.
         */
        @GET("/me/meal")
        void mealGetMyMeals(@Header("Access-Token") String accessToken,
                            @Header("User-ID") String userId,
                            Callback<MealListResponse> callback);

        /**
         * Sends the meal id as a form field in a PATCH. The reply reports the change as a
         * PortionRemovedResponse.
         */
        @FormUrlEncoded
        @PATCH("/meal/remove-portion")
        void removePortion(@Header("Access-Token") String accessToken,
                           @Header("User-ID") String userId,
                           @Field("meal_id") String mealId,
                           Callback<PortionRemovedResponse> callback);

        /**
         * Meals from the cooks the user follows, under /me.
         */
        @GET("/me/meal/followed-cooks")
        void followedCooksMeals(@Header("Access-Token") String accessToken,
                           @Header("User-ID") String userId,
                           Callback<FollowedCooksMealsResponse> callback);

        /**
         * Same path as mealCreateNew but PATCH with only meal_id, which ends the meal rather than
         * creating one.
         */
        @FormUrlEncoded
        @PATCH("/meal")
        void mealEnd(@Header("Access-Token") String accessToken,
                     @Header("User-ID") String userId,
                     @Field("meal_id") String mealId,
                     Callback<KeyMessageResponse> callback);

        /**
         * The list of the user's bookings. userSingleBooking fetches one by id.
         */
        @GET("/me/bookings")
        void userMyBookings(@Header("Access-Token") String accessToken,
                            @Header("User-ID") String userId,
                            Callback<MyBookingsResponse> callback);

        /**
         * The order id is a String placed directly in the path.
         */
        @GET("/me/bookings/{order_id}")
        void userSingleBooking(@Header("Access-Token") String accessToken,
                               @Header("User-ID") String userId,
                               @Path("order_id") String orderId,
                               Callback<SingleBookingResponse> callback);

        /**
         * The meal id is an int placed in the path.
         */
        @GET("/me/attending-list/{meal_id}")
        void userAttendingList(@Header("Access-Token") String accessToken,
                               @Header("User-ID") String userId,
                               @Path("meal_id") int mealId,
                               Callback<AttendingListResponse> callback);

        /**
         * Shares PATCH /order with orderDecline. The caller-supplied state string chooses the
         * outcome, and only acceptance sends an amount.
         */
        @FormUrlEncoded
        @PATCH("/order")
        void orderAccept(@Header("Access-Token") String accessToken,
                         @Header("User-ID") String userId,
                         @Field("order_id") String orderId,
                         @Field("state") String state,
                         @Field("amount") int amount,
                         Callback<KeyMessageResponse> callback);

        /**
         * Same request as orderAccept without the amount field. The state value passed in decides
         * what the server does.
         */
        @FormUrlEncoded
        @PATCH("/order")
        void orderDecline(@Header("Access-Token") String accessToken,
                          @Header("User-ID") String userId,
                          @Field("order_id") String orderId,
                          @Field("state") String state,
                          Callback<KeyMessageResponse> callback);

        /**
         * Places a new order with POST, for the given meal and number of servings.
         */
        @FormUrlEncoded
        @POST("/order")
        void orderRequest(@Header("Access-Token") String accessToken,
                          @Header("User-ID") String userId,
                          @Field("meal_id") String mealId,
                          @Field("number_of_servings") int numberOfServings,
                          Callback<RequestSentResponse> callback);

        /**
         * follow and unfollow use separate POST paths, each sending cook_id as a form field.
         */
        @FormUrlEncoded
        @POST("/me/follow-cook")
        void followCook(@Header("Access-Token") String accessToken,
                        @Header("User-ID") String userId,
                        @Field("cook_id") String cookId,
                        Callback<FollowedCookResponse> callback);

        /**
         * The reply is a plain KeyMessageResponse, unlike followCook's FollowedCookResponse.
         */
        @FormUrlEncoded
        @POST("/me/unfollow-cook")
        void unfollowCook(@Header("Access-Token") String accessToken,
                          @Header("User-ID") String userId,
                          @Field("cook_id") String cookId,
                          Callback<KeyMessageResponse> callback);

        /**
         * One multipart request that carries both the cook's profile and the first meal. The three
         * PartMap arguments add parts named by their keys: cook images, diets and meal images.
         */
        @Multipart
        @POST("/cook-request")
        void createCookRequest(@Header("Access-Token") String accessToken,
                               @Header("User-ID") String userId,
                               @Part("address") String address,
                               @Part("postal_code") String postCode,
                               @Part("address_note") String note,
                               @Part("phone") String phoneNumber,
                               @Part("cook_description") String cookDescription,
                               @PartMap Map<String, TypedFile> cookImages,
                               @Part("title") String title,
                               @Part("type") String type,
                               @PartMap Map<String, String> diets,
                               @PartMap Map<String, TypedFile> mealImages,
                               @Part("meal_description") String mealDescription,
                               @Part("verification_time") String time,
                               Callback<KeyMessageResponse> callback);

        /**
         * Lists cook requests. singleCookRequest fetches one by id.
         */
        @GET("/cook-request")
        void cookRequests(@Header("Access-Token") String accessToken,
                          @Header("User-ID") String userId,
                          Callback<CookRequestsActiveResponse> callback);

        /**
         * The cook request id goes in the path.
         */
        @GET("/cook-request/{cook_request_id}")
        void singleCookRequest(@Header("Access-Token") String accessToken,
                               @Header("User-ID") String userId,
                               @Path("cook_request_id") String cookRequestId,
                               Callback<SingleCookRequest> callback);

        @FormUrlEncoded
        @PATCH("/takeover/{user_id}")
        void takeoverCookRequest(@Header("Access-Token") String accessToken,
                                 @Header("User-ID") String userId,
                                 @Path("user_id") String cookRequestUserId,
                                 @Field("empty") String empty,
                                 Callback<CookRequestTakeoverResponse> callback);

        /**
         * Posts the result of a cook request for the user in the path, with status, meal, int
         * rating and feedback as form fields.
         */
        @FormUrlEncoded
        @POST("/cook-request/{user_id}")
        void completeCookRequest(@Header("Access-Token") String accessToken,
                                 @Header("User-ID") String userId,
                                 @Path("user_id") String cookRequestUserId,
                                 @Field("status") String status,
                                 @Field("meal_id") String mealId,
                                 @Field("rate") int rate,
                                 @Field("feedback_message") String feedback,
                                 Callback<CookRequestTakeoverResponse> callback);

        /**
         * Fetches the user's notification list.
         */
        @GET("/notifications")
        void getNotificationList(@Header("Access-Token") String accessToken,
                                 @Header("User-ID") String userId,
                                 Callback<NotificationListResponse> callback);

        /**
         * The cook goes in the user_id field and guestOrMealId in the meal_id field, both
         * form-encoded alongside the order id, the int rating and the text.
         */
        @FormUrlEncoded
        @POST("/cooks/reviews")
        void createCookReview(@Header("Access-Token") String accessToken,
                              @Header("User-ID") String userId,
                              @Field("user_id") String cookId,
                              @Field("meal_id") String guestOrMealId,
                              @Field("order_id") String orderId,
                              @Field("rate") int rating,
                              @Field("feedback_message") String review,
                              Callback<KeyMessageResponse> callback);

        /**
         * Multipart with meal_id in the query. The guest details, ratings and reviews become parts
         * named by their map keys, and Integer ratings are sent as decimal text.
         */
        @Multipart
        @POST("/guest/reviews")
        void createGuestReview(@Header("Access-Token") String accessToken,
                               @Header("User-ID") String userId,
                               @PartMap Map<String, String> guestDetail,
                               @Query("meal_id") String mealId,
                               @PartMap Map<String, Integer> ratings,
                               @PartMap Map<String, String> reviews,
                               Callback<KeyMessageResponse> callback);

        /**
         * Adds a user to the blacklist with a form field. Removal below passes the same id as a
         * query parameter on DELETE.
         */
        @FormUrlEncoded
        @POST("/me/blacklist")
        void userAddToBlacklist(@Header("Access-Token") String accessToken,
                                @Header("User-ID") String userId,
                                @Field("user_id") int blacklistedUserId,
                                Callback<KeyMessageResponse> callback);

        /**
         * The user to remove is given as the user_id query parameter, since the DELETE has no
         * body.
         */
        @DELETE("/me/blacklist")
        void userRemoveFromBlacklist(@Header("Access-Token") String accessToken,
                                     @Header("User-ID") String userId,
                                     @Query("user_id") int blacklistedUserId,
                                     Callback<KeyMessageResponse> callback);

        /**
         * Lists the blacklisted users.
         */
        @GET("/me/blacklist")
        void userBlacklistedUsers(@Header("Access-Token") String accessToken,
                                  @Header("User-ID") String userId,
                                  Callback<BlacklistedUsersResponse> callback);

        /**
         * Whitelist counterpart of userAddToBlacklist, with the same field name and int id.
         */
        @FormUrlEncoded
        @POST("/me/whitelist")
        void userAddToWhiteList(@Header("Access-Token") String accessToken,
                                @Header("User-ID") String userId,
                                @Field("user_id") int whitelistedUserId,
                                Callback<KeyMessageResponse> callback);

        /**
         * Whitelist counterpart of userRemoveFromBlacklist, passing the id in the query.
         */
        @DELETE("/me/whitelist")
        void userRemoveFromWhitelist(@Header("Access-Token") String accessToken,
                                     @Header("User-ID") String userId,
                                     @Query("user_id") int whitelistedUserId,
                                     Callback<KeyMessageResponse> callback);

        /**
         * Lists the whitelisted users.
         */
        @GET("/me/whitelist")
        void userWhiteListedUsers(@Header("Access-Token") String accessToken,
                                  @Header("User-ID") String userId,
                                  Callback<WhiteListedUsersResponse> callback);

        /**
         * The int meal id goes in the path under /me.
         */
        @GET("/me/meal-reviews/{meal_id}")
        void mealReviews(@Header("Access-Token") String accessToken,
                         @Header("User-ID") String userId,
                         @Path("meal_id") int mealId,
                         Callback<MealReviewsResponse> callback);

        /**
         * The diet list, its creation by name and its deletion by int id all share the /diet path
         * and differ by verb.
         */
        @GET("/diet")
        void dietGetDiets(@Header("Access-Token") String accessToken,
                          @Header("User-ID") String userId,
                          Callback<DietListResponse> callback);

        /**
         * Creates a diet by name, sent as a form field.
         */
        @FormUrlEncoded
        @POST("/diet")
        void dietCreateNew(@Header("Access-Token") String accessToken,
                           @Header("User-ID") String userId,
                           @Field("name") String name,
                           Callback<KeyMessageResponse> callback);

        /**
         * The diet to delete is the int id query parameter.
         */
        @DELETE("/diet")
        void dietDelete(@Header("Access-Token") String accessToken,
                        @Header("User-ID") String userId,
                        @Query("id") int id,
                        Callback<KeyMessageResponse> callback);

        /**
         * Fetches cooking tips.
         */
        @GET("/cooking-tips")
        void cookingTips(@Header("Access-Token") String accessToken,
                         @Header("User-ID") String userId,
                         Callback<CookingTipsResponse> callback);

        /**
         * Fetches the app's rules as an AppetitRulesResponse.
         */
        @GET("/appetit-rules")
        void appetitRules(@Header("Access-Token") String accessToken,
                          @Header("User-ID") String userId,
                          Callback<AppetitRulesResponse> callback);

        /**
         * Fetches help content.
         */
        @GET("/help")
        void getHelp(@Header("Access-Token") String accessToken,
                     @Header("User-ID") String userId,
                     Callback<HelpResponse> callback);

        /**
         * The reviewed cook goes in the path. The User-ID header still identifies the caller.
         */
        @GET("/cooks/{user_id}/reviews")
        void userCookReviews(@Header("Access-Token") String accessToken,
                             @Header("User-ID") String userId,
                             @Path("user_id") String cookId,
                             Callback<CookReviewsResponse> callback);

        /**
         * The meal id is placed in the path and the message text in the form body.
         */
        @FormUrlEncoded
        @POST("/meal/{meal_id}/share/facebook")
        void shareMeal(@Header("Access-Token") String accessToken,
                        @Header("User-ID") String userId,
                        @Path("meal_id") String mealId,
                        @Field("message") String message,
                        Callback<KeyMessageResponse> callback);

        /**
         * Fetches a client token for the payment flow. The nonce sent by the two methods below is
         * passed in by the caller.
         */
        @GET("/payment/client-token")
        void getClientToken(@Header("Access-Token") String accessToken,
                            @Header("User-ID") String userId,
                            Callback<ClientTokenResponse> callback);

        /**
         * Fetches the stored payment method as a CardMessageResponse.
         */
        @GET("/payment/payment-method")
        void getPaymentMethod(@Header("Access-Token") String accessToken,
                              @Header("User-ID") String userId,
                              Callback<CardMessageResponse> callback);

        /**
         * Same path and field as setPaymentMethod. PUT replaces an existing method and POST below
         * adds one.
         */
        @FormUrlEncoded
        @PUT("/payment/payment-method")
        void updatePaymentMethod(@Header("Access-Token") String accessToken,
                                 @Header("User-ID") String userId,
                                 @Field("payment_method_nonce") String paymentMethodNonce,
                                 Callback<CardMessageResponse> callback);

        /**
         * POST counterpart of updatePaymentMethod, with the same nonce field and reply type.
         */
        @FormUrlEncoded
        @POST("/payment/payment-method")
        void setPaymentMethod(@Header("Access-Token") String accessToken,
                                 @Header("User-ID") String userId,
                                 @Field("payment_method_nonce") String paymentMethodNonce,
                                 Callback<CardMessageResponse> callback);

        /**
         * Identical form fields to addPaymentData. Only the verb differs, PUT here for an update.
         */
        @FormUrlEncoded
        @PUT("/me/payment")
        void updatePaymentData(@Header("Access-Token") String accessToken,
                               @Header("User-ID") String userId,
                               @Field("first_name") String firstName,
                               @Field("last_name") String lastName,
                               @Field("address") String address,
                               @Field("city") String city,
                               @Field("state") String state,
                               @Field("IBAN") String iban,
                               @Field("SWIFT") String swift,
                               Callback<KeyMessageResponse> callback);

        /**
         * POST counterpart of updatePaymentData, sending the same seven form fields.
         */
        @FormUrlEncoded
        @POST("/me/payment")
        void addPaymentData(@Header("Access-Token") String accessToken,
                               @Header("User-ID") String userId,
                               @Field("first_name") String firstName,
                               @Field("last_name") String lastName,
                               @Field("address") String address,
                               @Field("city") String city,
                               @Field("state") String state,
                               @Field("IBAN") String iban,
                               @Field("SWIFT") String swift,
                               Callback<KeyMessageResponse> callback);

        /**
         * Fetches the saved payout details.
         */
        @GET("/me/payment")
        void getPaymentData(@Header("Access-Token") String accessToken,
                               @Header("User-ID") String userId,
                               Callback<PaymentDataResponse> callback);

        /**
         * Fetches mutual interests as a MutualInterestsResponse.
         */
        @GET("/me/mutual-interests")
        void userMutualInterests(@Header("Access-Token") String accessToken,
                      @Header("User-ID") String userId,
                      Callback<MutualInterestsResponse> callback);

        /**
         * The path user_id comes from reportedUserId, the user whose reports are fetched. It is
         * separate from the User-ID header.
         */
        @GET("/me/reports/{user_id}")
        void getReports(@Header("Access-Token") String accessToken,
                                 @Header("User-ID") String userId,
                                 @Path("user_id") int reportedUserId,
                                 Callback<ReportsResponse> callback);

        /**
         * The reported cook goes in the path, and the message, meal id and order id go in the form
         * body.
         */
        @FormUrlEncoded
        @POST("/cooks/{user_id}/reports")
        void createReport(@Header("Access-Token") String accessToken,
                                @Header("User-ID") String userId,
                                @Path("user_id") String cookId,
                                @Field("message") String message,
                                @Field("meal_id") String mealId,
                                @Field("order_id") String orderId,
                                Callback<AddReportResponse> callback);

        /**
         * Lists the user's Facebook friends. userFacebookCooks queries a separate path.
         */
        @GET("/me/facebook-friends")
        void userFacebookFriends(@Header("Access-Token") String accessToken,
                                 @Header("User-ID") String userId,
                                 Callback<FbFriendsResponse> callback);

        /**
         * Fetches the user's Facebook cooks.
         */
        @GET("/me/facebook-cooks")
        void userFacebookCooks(@Header("Access-Token") String accessToken,
                               @Header("User-ID") String userId,
                               Callback<FbCooksResponse> callback);

        /**
         * The method name differs from its path, which is /staff.
         */
        @GET("/staff")
        void hosts(@Header("Access-Token") String accessToken,
                    @Header("User-ID") String userId,
                    Callback<HostsResponse> callback);

        /**
         * Sends the address and zip code as form fields and replies with a KeyMessageResponse.
         */
        @FormUrlEncoded
        @POST("/check-address")
        void checkAddress(@Header("Access-Token") String accessToken,
                          @Header("User-ID") String userId,
                          @Field("address") String address,
                          @Field("zip") String zip,
                          Callback<KeyMessageResponse> callback);

        @POST("/cancel-verification")
        void cancelVerification(@Header("Access-Token") String accessToken,
                                @Header("User-ID") String userId,
                                Callback<KeyMessageResponse> callback);

        /**
         * Fetches requests as a RequestsResponse.
         */
        @GET("/requests")
        void requests(@Header("Access-Token") String accessToken,
                      @Header("User-ID") String userId,
                      Callback<RequestsResponse> callback);

        /**
         * The meal id goes in the path as a String, while other meal calls such as mealReviews
         * take an int.
         */
        @GET("/meal/{meal_id}")
        void singleMeal(@Header("Access-Token") String accessToken,
                        @Header("User-ID") String userId,
                        @Path("meal_id") String mealId,
                        Callback<SingleMealResponse> callback);

        /**
         * Carries no auth headers, only the ones added by the interceptor.
         */
        @GET("/terms")
        void termsOfUse(Callback<TermsOfUseResponse> callback);

        /**
         * Like termsOfUse, this sends no auth headers.
         */
        @GET("/privacy-policy")
        void privacyPolicy(Callback<PrivacyPolicyResponse> callback);

    }

}
