/*
 * Describes the server's HTTP API as a Retrofit 1 interface, builds an implementation of it, and
 * turns request failures into a popup. A caller gets a MyService from getAPIService(context) and
 * calls one of its methods with the session values and a Callback. The parsed reply or a
 * RetrofitError then arrives on that Callback. handleFailure takes such an error and shows a
 * dialog, limiting no-connection popups to one per two seconds through a time kept in preferences.
 * The only state outside a single call is the static myService and that stored time.
 */
package hr.valviro.appetit.api;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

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
import hr.valviro.appetit.models.CookRequestTakeoverResponse;
import hr.valviro.appetit.models.CookRequestsActiveResponse;
import hr.valviro.appetit.models.CookReviewsListItem;
import hr.valviro.appetit.models.CookingTipsResponse;
import hr.valviro.appetit.models.DietListResponse;
import hr.valviro.appetit.models.FbConnectResponse;
import hr.valviro.appetit.models.FbFriendsResponse;
import hr.valviro.appetit.models.FollowedCookResponse;
import hr.valviro.appetit.models.FollowedCooksMealsResponse;
import hr.valviro.appetit.models.HelpResponse;
import hr.valviro.appetit.models.HostsResponse;
import hr.valviro.appetit.models.KeyMessageResponse;
import hr.valviro.appetit.models.MealCreatedResponse;
import hr.valviro.appetit.models.MealListItem;
import hr.valviro.appetit.models.MealListResponse;
import hr.valviro.appetit.models.MealReviewsResponse;
import hr.valviro.appetit.models.MutualInterestsItemV2;
import hr.valviro.appetit.models.MutualInterestsResponse;
import hr.valviro.appetit.models.MyBookingsListItem;
import hr.valviro.appetit.models.Notification;
import hr.valviro.appetit.models.PaymentDataResponse;
import hr.valviro.appetit.models.PortionRemovedResponse;
import hr.valviro.appetit.models.PromoCodeResponse;
import hr.valviro.appetit.models.ReportsResponse;
import hr.valviro.appetit.models.RequestSentResponse;
import hr.valviro.appetit.models.RequestsItemV2;
import hr.valviro.appetit.models.RequestsResponseV2;
import hr.valviro.appetit.models.SettingsResponse;
import hr.valviro.appetit.models.SingleCookRequest;
import hr.valviro.appetit.models.TermsOfUseResponse;
import hr.valviro.appetit.models.UserLoggedResponse;
import hr.valviro.appetit.models.UserRegisteredResponse;
import hr.valviro.appetit.models.UserResponse;
import hr.valviro.appetit.models.WhiteListedUsersResponse;
import hr.valviro.appetit.other.AppetitPopupDialog;

import java.util.List;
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
 * Implements Constants so that names such as ERROR_SHOWN_TIME can be used here without
 * qualification.
 */
public class APIManagerV2 implements Constants {

    /**
     * Set to the service that each getAPIService call builds, so it holds the most recently built
     * one.
     */
    private static MyService myService;

    /**
     * Retrofit 1 builds this interface's implementation at runtime from the annotations. Every
     * method returns void and takes a Callback last, so each request runs asynchronously and the
     * reply or a RetrofitError comes back through that callback. Most methods take Access-Token
     * and User-ID as headers. Retrofit 1 leaves a null header, query, field or part value out of
     * the request.
     */
    public interface MyService {

        /**
         * Email and password go in a form-encoded body, and no Access-Token or User-ID header is
         * taken.
         */
        @FormUrlEncoded
        @POST("/user/login")
        void userLogin(@Field("email") String email,
                       @Field("password") String password,
                       Callback<UserLoggedResponse> cb);

        /**
         * The names travel in the URL query string. Email, password and the picture are multipart
         * parts, the picture under the key profile_pictures[0].
         */
        @Multipart
        @POST("/user/register")
        void userRegister(@Query("first_name") String firstName,
                  @Query("last_name") String lastName,
                  @Part("email") String email,
                  @Part("password") String password,
                  @Part("profile_pictures[0]") TypedFile file,
                  Callback<UserRegisteredResponse> cb);

        /**
         * POST with no body parameters, so the two headers alone identify the caller.
         */
        @POST("/cancel-verification")
        void cancelVerification(@Header("Access-Token") String accessToken,
                                @Header("User-ID") String userID,
                                Callback<KeyMessageResponse> response);

        /**
         * Retrofit substitutes the id into the path segment and URL-encodes it.
         */
        @GET("/cook-request/{cook_request_id}")
        void singleCookRequest(@Header("Access-Token") String accessToken,
                       @Header("User-ID") String userID,
                       @Path("cook_request_id") String cookRequestId,
                       Callback<SingleCookRequest> response);

        /**
         * Reads the cook-request collection with only the session headers; singleCookRequest reads
         * one entry from the same base path.
         */
        @GET("/cook-request")
        void cookRequests(@Header("Access-Token") String accessToken,
                         @Header("User-ID") String userID,
                         Callback<CookRequestsActiveResponse> response);

        /**
         * Unlike most ids here, the cook id is an int and is written as decimal text, so cookId 42
         * requests /cooks/42/history. The reply is a plain list of meals, not a wrapper object.
         */
        @GET("/cooks/{cook_id}/history")
        void cookHistory(@Header("Access-Token") String accessToken,
                              @Header("User-ID") String userID,
                              @Path("cook_id") int cookId,
                              Callback<List<MealListItem>> response);

        /**
         * Multipart request. The text fields are String parts. Both image groups and the diets are
         * part maps, and each key becomes a part name, so the caller chooses those names. Retrofit
         * 1 sends String and TypedFile values as they are.
         */
        @Multipart
        @POST("/cook-request")
        void createCookRequest(@Header("Access-Token") String accessToken,
                               @Header("User-ID") String userID,
                               @Part("address") String address,
                               @Part("postal_code") String postalCode,
                               @Part("address_note") String addressNote,
                               @Part("phone") String phoneNumber,
                               @Part("cook_description") String cookDescription,
                               @PartMap Map<String, TypedFile> cookImages,
                               @Part("title") String title,
                               @Part("type") String type,
                               @PartMap Map<String, String> diets,
                               @PartMap Map<String, TypedFile> mealImages,
                               @Part("meal_description") String mealDescription,
                               @Part("verification_time") String verificationTime,
                               Callback<KeyMessageResponse> response);

        /**
         * The path segment is filled from userId, which is a different value from the User-ID
         * header. status carries whatever action string the caller passes, next to a numeric rate
         * and a feedback message. Its reply type is the same as takeoverCookRequest's.
         */
        @FormUrlEncoded
        @POST("/cook-request/{user_id}")
        void completeCookRequest(@Header("Access-Token") String accessToken,
                                 @Header("User-ID") String userID,
                                 @Path("user_id") String userId,
                                 @Field("status") String action,
                                 @Field("meal_id") String mealId,
                                 @Field("rate") int rate,
                                 @Field("feedback_message") String feedbackMessage,
                                 Callback<CookRequestTakeoverResponse> response);

        /**
         * Every identifier travels as a form field, not a path segment; rate is sent as the
         * decimal text of the int, so 5 becomes rate=5.
         */
        @FormUrlEncoded
        @POST("/cooks/reviews")
        void createCookReview(@Header("Access-Token") String accessToken,
                              @Header("User-ID") String userID,
                              @Field("user_id") String userId,
                              @Field("meal_id") String mealId,
                              @Field("order_id") String orderId,
                              @Field("rate") int rate,
                              @Field("feedback_message") String feedbackMessage,
                              Callback<KeyMessageResponse> response);

        /**
         * Reviews for the user named in the path, returned as a plain list.
         */
        @GET("/cooks/{user_id}/reviews")
        void getCookReviews(@Header("Access-Token") String accessToken,
                            @Header("User-ID") String userID,
                            @Path("user_id") String userId,
                            Callback<List<CookReviewsListItem>> response);

        /**
         * PATCH with no body: the only input besides the headers is the path segment.
         */
        @PATCH("/takeover/{user_id}")
        void takeoverCookRequest(@Header("Access-Token") String accessToken,
                                 @Header("User-ID") String userID,
                                 @Path("user_id") String userId,
                              Callback<CookRequestTakeoverResponse> response);

        /**
         * Read-only call that needs nothing but the session headers.
         */
        @GET("/cooking-tips")
        void cookingTips(@Header("Access-Token") String accessToken,
                         @Header("User-ID") String userID,
                         Callback<CookingTipsResponse> response);

        /**
         * The reported user goes in the path, while the message and the related meal and order ids
         * are form fields; a null mealId or orderId is left out.
         */
        @FormUrlEncoded
        @POST("/cooks/{user_id}/reports")
        void createReport(@Header("Access-Token") String accessToken,
                          @Header("User-ID") String userID,
                          @Path("user_id") String userId,
                          @Field("message") String message,
                          @Field("meal_id") String mealId,
                          @Field("order_id") String orderId,
                          Callback<AddReportResponse> response);

        /**
         * Read-only call with only the session headers.
         */
        @GET("/help")
        void getHelp(@Header("Access-Token") String accessToken,
                     @Header("User-ID") String userID,
                     Callback<HelpResponse> response);

        /**
         * The picture id is the id query parameter of the DELETE, not a body field.
         */
        @DELETE("/me/profile-picture")
        void deleteProfilePicture(@Header("Access-Token") String accessToken,
                                  @Header("User-ID") String userID,
                                  @Query("id") String pictureId,
                                  Callback<KeyMessageResponse> response);

        /**
         * Same shape as deleteProfilePicture, but it acts on the gallery-picture path.
         */
        @DELETE("/me/gallery-picture")
        void deleteGalleryPicture(@Header("Access-Token") String accessToken,
                                  @Header("User-ID") String userID,
                                  @Query("id") String pictureId,
                                  Callback<KeyMessageResponse> response);

        /**
         * Returns all requests wrapped in one RequestsResponseV2; getSingleRequest reads one by
         * path id and gets a bare item.
         */
        @GET("/requests")
        void requests(@Header("Access-Token") String accessToken,
                      @Header("User-ID") String userID,
                      Callback<RequestsResponseV2> response);

        /**
         * The id in the path is URL-encoded by Retrofit; the reply is a single item, not the
         * wrapper that requests returns.
         */
        @GET("/requests/{user_id}")
        void getSingleRequest(@Header("Access-Token") String accessToken,
                              @Header("User-ID") String userID,
                              @Path("user_id") String userId,
                              Callback<RequestsItemV2> response);

        /**
         * The meal id fills the path and the share text goes as the message form field.
         */
        @FormUrlEncoded
        @POST("/meal/{meal_id}/share/facebook")
        void shareMeal(@Header("Access-Token") String accessToken,
                       @Header("User-ID") String userID,
                       @Path("meal_id") String mealId,
                       @Field("message") String message,
                       Callback<KeyMessageResponse> response);

        /**
         * Returns a plain list of MealListItem; singleMeal fetches one entry by id from the
         * matching per-meal route.
         */
        @GET("/meal/main-screen")
        void mealGetMealsV2(@Header("Access-Token") String accessToken,
                            @Header("User-ID") String userID,
                            Callback<List<MealListItem>> response);

        /**
         * Single-meal form of the main-screen route, with the meal id as a path segment.
         */
        @GET("/meal/{meal_id}/main-screen")
        void singleMeal(@Header("Access-Token") String accessToken,
                        @Header("User-ID") String userID,
                        @Path("meal_id") String mealId,
                        Callback<MealListItem> response);

        /**
         * Fetches a token using only the session headers.
         */
        @GET("/payment/client-token")
        void getClientToken(@Header("Access-Token") String accessToken,
                            @Header("User-ID") String userID,
                            Callback<ClientTokenResponse> response);

        /**
         * POST, PUT and GET on /payment/payment-method create, replace and read the payment
         * method. Both writes send one payment_method_nonce field, and all three reply with
         * CardMessageResponse.
         */
        @FormUrlEncoded
        @POST("/payment/payment-method")
        void setPaymentMethod(@Header("Access-Token") String accessToken,
                              @Header("User-ID") String userID,
                              @Field("payment_method_nonce") String nonce,
                              Callback<CardMessageResponse> response);

        /**
         * Posts to /payment-token, a different path from the /payment/ routes; the last-four value
         * goes under the field name credit_card_last4.
         */
        @FormUrlEncoded
        @POST("/payment-token")
        void paymentToken(@Header("Access-Token") String accessToken,
                          @Header("User-ID") String userID,
                          @Field("payment_token") String paymentToken,
                          @Field("credit_card_last4") String cardNumber,
                          Callback<KeyMessageResponse> response);

        /**
         * Read side of /payment/payment-method.
         */
        @GET("/payment/payment-method")
        void getPaymentMethod(@Header("Access-Token") String accessToken,
                              @Header("User-ID") String userID,
                              Callback<CardMessageResponse> response);

        /**
         * Same body as setPaymentMethod, sent with PUT.
         */
        @FormUrlEncoded
        @PUT("/payment/payment-method")
        void updatePaymentMethod(@Header("Access-Token") String accessToken,
                                 @Header("User-ID") String userID,
                                 @Field("payment_method_nonce") String nonce,
                                 Callback<CardMessageResponse> response);

        /**
         * Sends seven form fields; IBAN and SWIFT are upper-case field names. updatePaymentData
         * sends the same fields with PUT.
         */
        @FormUrlEncoded
        @POST("/me/payment")
        void addPaymentData(@Header("Access-Token") String accessToken,
                            @Header("User-ID") String userID,
                            @Field("first_name") String firstName,
                            @Field("last_name") String lastName,
                            @Field("address") String address,
                            @Field("city") String city,
                            @Field("state") String state,
                            @Field("IBAN") String iban,
                            @Field("SWIFT") String swift,
                            Callback<KeyMessageResponse> response);

        /**
         * Same fields as addPaymentData, sent with PUT to the same path.
         */
        @FormUrlEncoded
        @PUT("/me/payment")
        void updatePaymentData(@Header("Access-Token") String accessToken,
                               @Header("User-ID") String userID,
                               @Field("first_name") String firstName,
                               @Field("last_name") String lastName,
                               @Field("address") String address,
                               @Field("city") String city,
                               @Field("state") String state,
                               @Field("IBAN") String iban,
                               @Field("SWIFT") String swift,
                               Callback<KeyMessageResponse> response);

        /**
         * Read side of /me/payment; its reply is PaymentDataResponse rather than the key/message
         * reply of the writes.
         */
        @GET("/me/payment")
        void getPaymentData(@Header("Access-Token") String accessToken,
                            @Header("User-ID") String userID,
                            Callback<PaymentDataResponse> cb);

        /**
         * Read-only call with only the session headers.
         */
        @GET("/appetit-rules")
        void appetitRules(@Header("Access-Token") String accessToken,
                               @Header("User-ID") String userID,
                               Callback<AppetitRulesResponse> response);

        /**
         * The meal id is an int here and is written into the path as decimal text.
         */
        @GET("/me/meal-reviews/{meal_id}")
        void mealReviews(@Header("Access-Token") String accessToken,
                              @Header("User-ID") String userID,
                              @Path("meal_id") int mealId,
                              Callback<MealReviewsResponse> response);

        /**
         * Same path pattern and int id as mealReviews, under attending-list.
         */
        @GET("/me/attending-list/{meal_id}")
        void userAttendingList(@Header("Access-Token") String accessToken,
                               @Header("User-ID") String userID,
                               @Path("meal_id") int mealId,
                               Callback<AttendingListResponse> response);

        /**
         * The user id is an int path segment here, unlike the String ids used by most other user
         * routes.
         */
        @GET("/me/reports/{user_id}")
        void getReports(@Header("Access-Token") String accessToken,
                        @Header("User-ID") String userID,
                        @Path("user_id") int userId,
                        Callback<ReportsResponse> response);

        /**
         * Read side of the blacklist; userAddToBlacklist and userRemoveFromBlacklist write it.
         */
        @GET("/me/blacklist")
        void userBlacklistedUsers(@Header("Access-Token") String accessToken,
                                  @Header("User-ID") String userID,
                                  Callback<BlacklistedUsersResponse> response);

        /**
         * Read side of the whitelist.
         */
        @GET("/me/whitelist")
        void userWhiteListedUsers(@Header("Access-Token") String accessToken,
                                  @Header("User-ID") String userID,
                                  Callback<WhiteListedUsersResponse> response);

        /**
         * Adding sends user_id as a form field in a POST, while removing sends it as a query
         * parameter of a DELETE on the same path.
         */
        @FormUrlEncoded
        @POST("/me/whitelist")
        void userAddToWhiteList(@Header("Access-Token") String accessToken,
                                @Header("User-ID") String userID,
                                @Field("user_id") int userId,
                                Callback<KeyMessageResponse> response);

        /**
         * Same shape as userAddToWhiteList, against the blacklist path.
         */
        @FormUrlEncoded
        @POST("/me/blacklist")
        void userAddToBlacklist(@Header("Access-Token") String accessToken,
                                @Header("User-ID") String userID,
                                @Field("user_id") int userId,
                                Callback<KeyMessageResponse> response);

        /**
         * A DELETE carries no form body here, so the user id travels in the query string.
         */
        @DELETE("/me/whitelist")
        void userRemoveFromWhitelist(@Header("Access-Token") String accessToken,
                                     @Header("User-ID") String userID,
                                     @Query("user_id") int userId,
                                     Callback<KeyMessageResponse> response);

        /**
         * Blacklist counterpart of userRemoveFromWhitelist.
         */
        @DELETE("/me/blacklist")
        void userRemoveFromBlacklist(@Header("Access-Token") String accessToken,
                                     @Header("User-ID") String userID,
                                     @Query("user_id") int userId,
                                     Callback<KeyMessageResponse> response);

        /**
         * Each map entry becomes one query parameter of the PUT, so the whole ordering is in the
         * URL and the caller chooses the keys. An empty map sends the PUT with no ordering
         * parameters.
         */
        @PUT("/me/gallery-picture/order")
        void orderGalleryPicture(@Header("Access-Token") String accessToken,
                                 @Header("User-ID") String userID,
                                 @QueryMap Map<String, String> orders,
                                 Callback<KeyMessageResponse> response);

        /**
         * Same query-map scheme as orderGalleryPicture, against the profile-picture path.
         */
        @PUT("/me/profile-picture/order")
        void orderProfilePicture(@Header("Access-Token") String accessToken,
                                 @Header("User-ID") String userID,
                                 @QueryMap Map<String, String> orders,
                                 Callback<KeyMessageResponse> response);

        /**
         * The /me variant wraps its result in MutualInterestsResponse, while getMutualInterests
         * for another user returns a plain list.
         */
        @GET("/me/mutual-interests")
        void userMutualInterests(@Header("Access-Token") String accessToken,
                              @Header("User-ID") String userID,
                              Callback<MutualInterestsResponse> response);

        /**
         * The other user's id fills the path; the reply is a plain list of MutualInterestsItemV2.
         */
        @GET("/mutual-interests/{user_id}")
        void getMutualInterests(@Header("Access-Token") String accessToken,
                                @Header("User-ID") String userID,
                                @Path("user_id") String userId,
                                Callback<List<MutualInterestsItemV2>> response);

        /**
         * Returns the mutual friends as a list of UserResponse.
         */
        @GET("/mutual-friends/{user_id}")
        void getMutualFriends(@Header("Access-Token") String accessToken,
                                @Header("User-ID") String userID,
                                @Path("user_id") String userId,
                                Callback<List<UserResponse>> response);

        /**
         * Reads the /staff path and maps it to HostsResponse.
         */
        @GET("/staff")
        void hosts(@Header("Access-Token") String accessToken,
                   @Header("User-ID") String userID,
                   Callback<HostsResponse> response);

        /**
         * Sends cook_id as a form field; the reply is FollowedCookResponse, while unfollowCook
         * gets only a key/message reply.
         */
        @FormUrlEncoded
        @POST("/me/follow-cook")
        void followCook(@Header("Access-Token") String accessToken,
                        @Header("User-ID") String userID,
                        @Field("cook_id") String cookId,
                        Callback<FollowedCookResponse> response);

        /**
         * Same form field as followCook, on the unfollow path.
         */
        @FormUrlEncoded
        @POST("/me/unfollow-cook")
        void unfollowCook(@Header("Access-Token") String accessToken,
                        @Header("User-ID") String userID,
                        @Field("cook_id") String cookId,
                        Callback<KeyMessageResponse> response);

        /**
         * PUT stores the token as the push_token form field; deletePushToken removes it with a
         * DELETE that carries only the headers.
         */
        @FormUrlEncoded
        @PUT("/push-token")
        void savePushToken(@Header("Access-Token") String accessToken,
                           @Header("User-ID") String userID,
                           @Field("push_token") String pushToken,
                           Callback<KeyMessageResponse> response);

        /**
         * No parameters besides the headers, so the server can only tell which token to drop from
         * the session headers.
         */
        @DELETE("/push-token")
        void deletePushToken(@Header("Access-Token") String accessToken,
                           @Header("User-ID") String userID,
                           Callback<KeyMessageResponse> response);

        /**
         * /me/meal returns a wrapped MealListResponse, while getFullMeals on /meal returns a plain
         * list.
         */
        @GET("/me/meal")
        void mealGetMyMeals(@Header("Access-Token") String accessToken,
                            @Header("User-ID") String userID,
                            Callback<MealListResponse> response);

        /**
         * Plain list of MealListItem from the /meal collection.
         */
        @GET("/meal")
        void getFullMeals(@Header("Access-Token") String accessToken,
                          @Header("User-ID") String userID,
                          Callback<List<MealListItem>> response);

        /**
         * number_of_servings is sent as the decimal text of the int, so 2 becomes
         * number_of_servings=2.
         */
        @FormUrlEncoded
        @POST("/order")
        void orderRequest(@Header("Access-Token") String accessToken,
                          @Header("User-ID") String userID,
                          @Field("meal_id") String mealId,
                          @Field("number_of_servings") int numberOfServings,
                          Callback<RequestSentResponse> response);

        /**
         * orderDecline and orderAccept both PATCH /order with order_id and state; orderAccept adds
         * an amount field. Which outcome the server records depends on the state string the caller
         * passes, not on which method is called.
         */
        @FormUrlEncoded
        @PATCH("/order")
        void orderDecline(@Header("Access-Token") String accessToken,
                          @Header("User-ID") String userID,
                          @Field("order_id") String orderId,
                          @Field("state") String state,
                          Callback<KeyMessageResponse> response);

        /**
         * Same path and fields as orderDecline plus the int amount, sent as decimal text.
         */
        @FormUrlEncoded
        @PATCH("/order")
        void orderAccept(@Header("Access-Token") String accessToken,
                         @Header("User-ID") String userID,
                         @Field("order_id") String orderId,
                         @Field("state") String state,
                         @Field("amount") int amount,
                         Callback<KeyMessageResponse> response);

        /**
         * Takes the session headers; a caller without a session can pass null, and those headers
         * are then left out.
         */
        @FormUrlEncoded
        @POST("/user/forgot-password")
        void userForgotPassword(@Header("Access-Token") String accessToken,
                                @Header("User-ID") String userID,
                                @Field("email") String email,
                                Callback<KeyMessageResponse> response);

        /**
         * Address and zip both go as form fields; the reply is a key/message response.
         */
        @FormUrlEncoded
        @POST("/check-address")
        void checkAddress(@Header("Access-Token") String accessToken,
                          @Header("User-ID") String userID,
                          @Field("address") String address,
                          @Field("zip") String zip,
                          Callback<KeyMessageResponse> response);

        /**
         * removePortion and mealEnd each PATCH a different path with meal_id as their only field.
         */
        @FormUrlEncoded
        @PATCH("/meal/remove-portion")
        void removePortion(@Header("Access-Token") String accessToken,
                           @Header("User-ID") String userID,
                           @Field("meal_id") String mealId,
                           Callback<PortionRemovedResponse> response);

        /**
         * Shares its field with removePortion but targets /meal itself.
         */
        @FormUrlEncoded
        @PATCH("/meal")
        void mealEnd(@Header("Access-Token") String accessToken,
                          @Header("User-ID") String userID,
                          @Field("meal_id") String mealId,
                          Callback<KeyMessageResponse> response);

        /**
         * Takes nothing but its callback, so no session headers are sent; the interceptor's
         * language and device headers are still added.
         */
        @GET("/terms")
        void termsOfUse(Callback<TermsOfUseResponse> response);

        /**
         * The cook profile fields and the gallery picture travel as multipart parts.
         */
        @Multipart
        @PUT("/me/cook")
        void updateCookData(@Header("Access-Token") String accessToken,
                            @Header("User-ID") String userID,
                            @Part("address") String address,
                            @Part("postal_code") String postalCode,
                            @Part("address_note") String addressNote,
                            @Part("cook_description") String cookDescription,
                            @Part("phone") String phoneNumber,
                            @Part("gallery_pictures[0]") TypedFile pictures,
                            Callback<KeyMessageResponse> response);

        /**
         * Read-only call with only the session headers.
         */
        @GET("/settings")
        void getSettings(@Header("Access-Token") String accessToken,
                         @Header("User-ID") String userID,
                         Callback<SettingsResponse> response);

        /**
         * Returns a plain list of Notification.
         */
        @GET("/notifications")
        void getNotifications(@Header("Access-Token") String accessToken,
                              @Header("User-ID") String userID,
                              Callback<List<Notification>> response);

        /**
         * Returns the caller's bookings as a plain list; getSingleBooking reads one by order id.
         */
        @GET("/me/bookings")
        void getMyBookings(@Header("Access-Token") String accessToken,
                              @Header("User-ID") String userID,
                              Callback<List<MyBookingsListItem>> response);

        /**
         * The order id fills the path, and the reply is a single MyBookingsListItem.
         */
        @GET("/me/bookings/{order_id}")
        void getSingleBooking(
                @Header("Access-Token") String accessToken,
                @Header("User-ID") String userID,
                @Path("order_id") String orderId,
                Callback<MyBookingsListItem> response);

        /**
         * The diet list is read here, created by name through a form POST, and deleted by int id
         * through a DELETE query parameter.
         */
        @GET("/diet")
        void dietGetDiets(@Header("Access-Token") String accessToken,
                          @Header("User-ID") String userID,
                          Callback<DietListResponse> response);

        /**
         * The new diet's name is the name form field.
         */
        @FormUrlEncoded
        @POST("/diet")
        void dietCreateNew(@Header("Access-Token") String accessToken,
                           @Header("User-ID") String userID,
                           @Field("name") String name,
                           Callback<KeyMessageResponse> response);

        /**
         * The int id is written as decimal text into the id query parameter.
         */
        @DELETE("/diet")
        void dietDelete(@Header("Access-Token") String accessToken,
                        @Header("User-ID") String userID,
                        @Query("id") int dietId,
                        Callback<KeyMessageResponse> response);

        /**
         * The scalar meal fields go in the query string, and only diets and pictures are parts.
         * Query values are turned to text with String.valueOf, so mealPrice 12.5 becomes
         * meal_price=12.5 and 10 becomes meal_price=10.0. The three time strings are sent as
         * given, URL-encoded. Retrofit 1 passes the Integer diet values through the adapter's
         * converter rather than sending them as plain text.
         */
        @Multipart
        @POST("/meal")
        void mealCreateNew(@Header("Access-Token") String accessToken,
                    @Header("User-ID") String userID,
                    @Query("title") String title,
                    @Query("type") String type,
                    @Query("meal_description") String mealDescription,
                    @Query("number_of_servings") int numberOfServings,
                    @Query("meal_price") double mealPrice,
                    @Query("meal_start_at") String mealStartAt,
                    @Query("takeout_ends") String takeoutEnds,
                    @Query("booking_ends") String bookingEnds,
                    @PartMap Map<String, Integer> diets,
                    @PartMap Map<String, TypedFile> pictures,
                    Callback<MealCreatedResponse> response);

        /**
         * Same fields as mealCreateNew, with the meal id added as a path segment; it is also a
         * POST, not a PUT.
         */
        @Multipart
        @POST("/meal/{meal_id}")
        void mealUpdate(@Header("Access-Token") String accessToken,
                @Header("User-ID") String userID,
                @Path("meal_id") String mealId,
                @Query("title") String title,
                @Query("type") String type,
                @Query("meal_description") String mealDescription,
                @Query("number_of_servings") int numberOfServings,
                @Query("meal_price") double mealPrice,
                @Query("meal_start_at") String mealStartAt,
                @Query("takeout_ends") String takeoutEnds,
                @Query("booking_ends") String bookingEnds,
                @PartMap Map<String, Integer> diets,
                @PartMap Map<String, TypedFile> pictures,
                Callback<MealCreatedResponse> response);

        /**
         * reviewData and reviewDetails are string parts and ratings are integer parts, all keyed by
         * the caller. Only meal_id goes in the query.
         */
        @Multipart
        @POST("/guest/reviews")
        void createGuestReview(@Header("Access-Token") String accessToken,
                               @Header("User-ID") String userID,
                               @PartMap Map<String, String> reviewData,
                               @Query("meal_id") String mealId,
                               @PartMap Map<String, Integer> ratings,
                               @PartMap Map<String, String> reviewDetails,
                               Callback<KeyMessageResponse> response);

        /**
         * The part names come from the map keys the caller builds; each value is one uploaded
         * file.
         */
        @Multipart
        @POST("/me/gallery-picture")
        void userAddGalleryPictures(@Header("Access-Token") String accessToken,
                                    @Header("User-ID") String userID,
                                    @PartMap Map<String, TypedFile> pictures,
                                    Callback<KeyMessageResponse> response);

        /**
         * Same part-map scheme as userAddGalleryPictures, on the profile-picture path.
         */
        @Multipart
        @POST("/me/profile-picture")
        void userAddProfilePictures(@Header("Access-Token") String accessToken,
                                    @Header("User-ID") String userID,
                                    @PartMap Map<String, TypedFile> pictures,
                                    Callback<KeyMessageResponse> response);

        /**
         * POST applies a code sent as the promo_code form field; activePromoCode reads the current
         * one and gets the same reply type.
         */
        @FormUrlEncoded
        @POST("/me/promo-code")
        void applyPromoCode(@Header("Access-Token") String accessToken,
                            @Header("User-ID") String userID,
                            @Field("promo_code") String promoCode,
                            Callback<PromoCodeResponse> response);

        /**
         * Read side of /me/promo-code.
         */
        @GET("/me/promo-code")
        void activePromoCode(@Header("Access-Token") String accessToken,
                             @Header("User-ID") String userID,
                             Callback<PromoCodeResponse> response);

        /**
         * A PUT whose three values travel as query parameters, with no body; a null value is left
         * out of the URL.
         */
        @PUT("/me")
        void userEditData(@Header("Access-Token") String accessToken,
                          @Header("User-ID") String userID,
                          @Query("first_name") String firstName,
                          @Query("last_name") String lastName,
                          @Query("email") String email,
                          Callback<KeyMessageResponse> response);

        /**
         * test_state is sent as the decimal text of the int.
         */
        @FormUrlEncoded
        @PATCH("/push-token/update-test-state")
        void updateTestState(@Header("Access-Token") String accessToken,
                             @Header("User-ID") String userID,
                             @Field("test_state") int testState,
                             Callback<KeyMessageResponse> response);

        /**
         * Takes no session headers; the Facebook access token is the only input.
         */
        @FormUrlEncoded
        @POST("/user/facebook-connect")
        void facebookConnect(@Field("facebook_access_token") String token,
                             Callback<FbConnectResponse> response);

        /**
         * Reply is wrapped in FbFriendsResponse, while userFacebookCooks returns a plain list of
         * users.
         */
        @GET("/me/facebook-friends")
        void userFacebookFriends(@Header("Access-Token") String accessToken,
                                 @Header("User-ID") String userID,
                                 Callback<FbFriendsResponse> response);

        /**
         * Plain list of UserResponse.
         */
        @GET("/me/facebook-cooks")
        void userFacebookCooks(@Header("Access-Token") String accessToken,
                               @Header("User-ID") String userID,
                               Callback<List<UserResponse>> response);

        /**
         * Reads the current user's profile using only the session headers.
         */
        @GET("/me")
        void userFetchData(@Header("Access-Token") String accessToken,
                           @Header("User-ID") String userID,
                           Callback<UserResponse> response);

        /**
         * All three password values go as form fields; the confirmation is sent as given and not
         * compared here.
         */
        @FormUrlEncoded
        @POST("/me/change-password")
        void changePassword(@Header("Access-Token") String accessToken,
                            @Header("User-ID") String userID,
                            @Field("current_password") String oldPassword,
                            @Field("new_password") String newPassword,
                            @Field("new_password_confirmation") String confirmNewPassword,
                            Callback<KeyMessageResponse> response);

        /**
         * Read-only call with only the session headers.
         */
        @GET("/me/meal/followed-cooks")
        void followedCooksMeals(@Header("Access-Token") String accessToken,
                                @Header("User-ID") String userID,
                                Callback<FollowedCooksMealsResponse> response);

    }

    /**
     * Shows a popup for a failed request. Network failures get a fixed no-connection message at
     * most once per two seconds, timed by the second of the day stored under ERROR_SHOWN_TIME.
     * Every other kind of failure gets a message that Helper builds from the error.
     */
    public static void handleFailure(Context context, RetrofitError error) {

        // Created before the kind is checked, so the suppressed path also creates it and returns
        // without showing it.
        final AppetitPopupDialog dialog = new AppetitPopupDialog(context);

        // Only NETWORK failures are throttled; HTTP, conversion and unexpected errors always reach
        // the popup.
        if (error.getKind() == RetrofitError.Kind.NETWORK) {

            // The default "0" lets the first network failure show. A stored value that is not a
            // decimal integer makes Integer.valueOf throw NumberFormatException.
            int lastTimeShown = Integer.valueOf(Prefs.readFromPreferences(context, ERROR_SHOWN_TIME, "0"));
            // Seconds since midnight, 0 to 86399, so the value wraps at midnight.
            int currentTime = DateTime.now().getSecondOfDay();
            // Shows when at least two seconds have passed: with 100 stored, now 102 shows. Now 101
            // fails this test, and since 100 < 103 the next test holds and the method returns
            // without a popup.
            if (currentTime >= lastTimeShown + 2) {
                //show popup
                dialog.setDescription(context.getString(R.string.internet_not_available));
                // Saves the time of this popup, so network failures in the next two seconds are
                // suppressed.
                Prefs.save(context, ERROR_SHOWN_TIME, String.valueOf(DateTime.now().getSecondOfDay()));
            } else if (Integer.valueOf(Prefs.readFromPreferences(context, ERROR_SHOWN_TIME, "0")) < DateTime.now().getSecondOfDay() + 2) {
                //dont show anything
                return;
            } else {
                //show popup
                dialog.setDescription(context.getString(R.string.internet_not_available));
                // Reached only when the stored second is at least two ahead of now, which happens
                // after midnight wraps the clock. With 86399 stored and now 5, both earlier tests
                // fail, so the popup shows and the new time is saved.
                Prefs.save(context, ERROR_SHOWN_TIME, String.valueOf(DateTime.now().getSecondOfDay()));
            }
        } else {
            // The text comes from Helper, built from the error and the context.
            dialog.setDescription(Helper.getErrorLocalizedMessageV2(error, context));
        }
        // Reached on every path except the suppressed one, which returned above.
        dialog.show();
        // Logged after show, so the line appears only when a popup was shown.
        Log.e("ERROR_TAG", "Popup shown");
    }

    /**
     * Builds a new OkHttpClient, RestAdapter and service on each call, stores it in myService and
     * returns it, so each call yields a separate instance. The context is kept by the interceptor,
     * which reads the device id from it.
     */
    public static MyService getAPIService(final Context context) {

        // Only Italian is passed through; any other default-locale language sends en. The locale
        // is read here once, so a service built before a locale change keeps the old value.
        String lang = "en";
        if(java.util.Locale.getDefault().getLanguage().equals("it")){
            lang = "it";
        }

        // Final copy so that the anonymous interceptor can capture it.
        final String language = lang;

        // Retrofit 1 calls intercept for each request made through this service, so all six
        // headers go on every call, including the ones without session headers.
        RequestInterceptor requestInterceptor = new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                // Carries the en or it value chosen above.
                request.addHeader("Accept-Language", language);
                request.addHeader("Device-Brand", android.os.Build.BRAND);
                // Filled from Build.DEVICE.
                request.addHeader("Device-Model", android.os.Build.DEVICE);
                request.addHeader("Device-OS-Name", "Android");
                request.addHeader("Device-OS-Version", android.os.Build.VERSION.RELEASE);
                // Read through the captured context on every request rather than once when the
                // service is built.
                request.addHeader("Device-Identifier", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            }
        };

        // Built fresh here, so timeouts set on it apply only to this service.
        OkHttpClient client = new OkHttpClient();
        // 100000 ms, which is 100 seconds, for reads and writes; the connect timeout keeps
        // OkHttp's default.
        client.setReadTimeout(100000, TimeUnit.MILLISECONDS);
        client.setWriteTimeout(100000, TimeUnit.MILLISECONDS);

            // The base URL comes from the server_url_v2 string resource, and each interface path
            // is appended to it. No converter or executor is set, so Retrofit 1's defaults apply:
            // Gson for bodies and, on Android, callbacks delivered on the main thread.
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setRequestInterceptor(requestInterceptor)
                    .setClient(new OkClient(client))
                    .setEndpoint(context.getString(R.string.server_url_v2))
                    .build();
            // Retrofit validates the interface annotations and returns the runtime implementation.
            myService = restAdapter.create(MyService.class);
            // Returns the instance just built, the same one now held in myService.
            return myService;
    }

}
