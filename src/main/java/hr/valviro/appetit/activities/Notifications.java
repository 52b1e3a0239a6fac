/*
 * Shows the signed-in user's notifications and routes each tap to the matching screen or message.
 * The list is first loaded from the V2 API in onCreate. After that, sticky EventBus notifications
 * are merged into the same list while the activity is resumed, with new ones at the top. A tap
 * marks the item read over the socket and switches on its key. Some keys open a detail screen
 * straight away; others first fetch the related meal, booking, request or cook request and pick a
 * screen or an info popup from that response. The clicked item's id is kept in a field that the
 * shared response callbacks read.
 */
package hr.valviro.appetit.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import de.greenrobot.event.EventBus;

import hr.valviro.appetit.R;
import hr.valviro.appetit.adapters.NotificationAdapter;
import hr.valviro.appetit.api.APIManager;
import hr.valviro.appetit.api.APIManagerV2;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.helper.NavigationManager;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.helper.ProgressManager;
import hr.valviro.appetit.helper.SocketIOManager;
import hr.valviro.appetit.models.CookRequestsActiveResponse;
import hr.valviro.appetit.models.DietListItem;
import hr.valviro.appetit.models.MealListItem;
import hr.valviro.appetit.models.MealListResponse;
import hr.valviro.appetit.models.MyBookingsListItem;
import hr.valviro.appetit.models.MyBookingsResponse;
import hr.valviro.appetit.models.Notification;
import hr.valviro.appetit.models.NotificationEvent;
import hr.valviro.appetit.models.RequestsItem;
import hr.valviro.appetit.models.RequestsResponse;
import hr.valviro.appetit.models.SingleBookingResponse;
import hr.valviro.appetit.models.SingleCookRequest;
import hr.valviro.appetit.models.SingleMealResponse;
import hr.valviro.appetit.other.AppetitPopupDialog;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Notifications extends BaseActivity {

    /**
     * Single backing list for the adapter. It is created lazily by whichever runs first, the
     * server load or a live event. It is only added to or replaced in place afterwards, so the
     * instance given to the adapter stays the one that changes.
     */
    private List<Notification> notificationList;
    /**
     * Created once and reused. Later changes only notify it instead of building a new adapter.
     */
    private NotificationAdapter notificationAdapter;
    /**
     * Id of the last tapped notification's item. Every response callback compares against it when
     * the response arrives, so it must still hold the tapped item's id at that point.
     */
    private String itemId;
    /**
     * Description of the last tapped "CookAcceptedYourRequest" notification, kept until the
     * booking response arrives so it can be passed on as the "message" extra.
     */
    private String messageTemp;
    private boolean isGuestsScreen = false;

    /**
     * Latest list returned by the server. setupNotificationList reads it, so it is assigned before
     * initView runs.
     */
    private List<Notification> serverResponse;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before setNavigationDrawer and parseView look up views in it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        setNavigationDrawer();
        parseView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered as sticky, so a NotificationEvent posted while this screen was paused or not
        // yet shown is delivered right after resume.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregistering while paused leaves events posted meanwhile as sticky, so they are picked
        // up by the next registerSticky in onResume.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Called by EventBus for each NotificationEvent while registered. It consumes the event and
     * merges its notification into the list; a null notification is ignored.
     */
    public void onEvent(NotificationEvent event) {
        // Removing the sticky copy stops the same event from being delivered again at the next
        // onResume.
        EventBus.getDefault().removeStickyEvent(event);

        Notification notification = event.getNotification();

        if (notification != null) {
            handleNotification(notification);
        }
    }

    /**
     * Merges one notification into the list and returns whether anything was done: false only for
     * null. Matching uses Notification's equals. A new item goes to index 0; a known item is
     * replaced where it stands and that row is refreshed.
     */
    private boolean handleNotification(Notification notification) {
        if (notification != null) {
            if (notificationList == null) {
                notificationList = new ArrayList<>();
            }

            if (notificationAdapter == null) {
                setupNotificationAdapter();
            }

            // Example: list [A, B] and event C gives [C, A, B] plus an insert at 0. An event equal
            // to B replaces index 1 and refreshes row 1 instead.
            if (!notificationList.contains(notification)) {
                notificationList.add(0, notification);
                notificationAdapter.notifyItemInserted(0);
            } else {
                // contains just returned true, so indexOf finds a valid index here and set cannot
                // go out of range.
                int position = notificationList.indexOf(notification);

                notificationList.set(position, notification);
                notificationAdapter.notifyItemChanged(position);
            }

            return true;
        }

        return false;
    }

    /**
     * Attaches the shared navigation drawer to this screen's toolbar through Helper; the final
     * false is passed through as given.
     */
    private void setNavigationDrawer() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        Helper helper = new Helper();
        helper.setDrawer(this, getApplicationContext(), toolbar, false);
    }

    /**
     * Shows the progress overlay and requests the notification list for the stored token and user
     * id. onParseCallback's success or failure closes the overlay.
     */
    private void parseView() {
        ProgressManager.getDefault().show(activity);
        APIManagerV2.getAPIService(context).getNotifications(Prefs.read(activity, USER_ACCESS_TOKEN), Prefs.read(activity, USER_ID), onParseCallback());
    }

    /**
     * Builds the callback for the initial load. A non-null body is merged into the list. A null
     * body or a failed request shows the empty-state holder instead.
     */
    private Callback<List<Notification>> onParseCallback() {
        return new Callback<List<Notification>>() {
            @Override
            public void success(List<Notification> notificationListResponse, Response response) {
                // When the screen is not in the foreground, the whole success branch is skipped,
                // including storing the response and closing the overlay.
                if (isInForeground()) {
                    serverResponse = notificationListResponse;

                    // Only a null body counts as no content. An empty list still goes through
                    // initView and ends up with an adapter that has no server items.
                    if (notificationListResponse != null) {
                        initView();
                    } else {
                        showNoContent();
                    }

                    ProgressManager.getDefault().close(activity);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // The empty state is shown first; then the overlay closes and the shared V2
                // handler processes the error.
                showNoContent();

                ProgressManager.getDefault().close(activity);
                APIManagerV2.handleFailure(activity, error);
            }
        };
    }

    /**
     * Only makes the empty-state holder visible. Nothing here hides it again.
     */
    private void showNoContent() {
        findViewById(R.id.no_content_holder).setVisibility(View.VISIBLE);
    }

    /**
     * The list must be merged before the adapter is set up or notified, so the adapter sees the
     * merged contents.
     */
    private void initView() {
        setupNotificationList();
        setupNotificationAdapter();
    }

    /**
     * Merges serverResponse into the existing list. Server items end up at the end in server
     * order, while live-only items that arrived earlier stay in front.
     */
    private void setupNotificationList() {
        if (notificationList == null) {
            notificationList = new ArrayList<>();
        }

        // Removing equal items first stops duplicates. Example: local [C, A] and server [A, B]
        // gives [C] after removeAll and [C, A, B] after addAll.
        notificationList.removeAll(serverResponse);
        notificationList.addAll(serverResponse);
    }

    /**
     * The first call creates the adapter, attaches it to recyclerView and installs the click
     * listener. Every later call only tells the existing adapter that its data changed.
     */
    private void setupNotificationAdapter() {
        if (notificationAdapter == null) {
            // The adapter is handed notificationList itself, so this must run after the list
            // exists; both callers create the list first.
            notificationAdapter = new NotificationAdapter(this, notificationList);

            if (notificationAdapter != null) {
                recyclerView.setAdapter(notificationAdapter);
                notificationAdapter.setOnItemClickListener(onItemClickListener());
            }
        } else {
            // Used after a server merge when a live event already created the adapter, because the
            // merge can reorder and add many rows at once.
            notificationAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the click handler. It marks the tapped notification read, keeps its item id for the
     * callbacks, and routes on the notification's key. Keys not listed below do nothing beyond the
     * read marking.
     */
    private NotificationAdapter.OnItemClickListener onItemClickListener() {
        return new NotificationAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position is an index into notificationList, which is the list the adapter
                // shows.
                final Notification notification = notificationList.get(position);

                // The read mark is sent over the socket only for unread items. The local isRead
                // value checked by the cases below is the one read here.
                if (!notification.isRead()) {
                    SocketIOManager.with(Notifications.this).readNotification(notification.getId());
                }

                // Stored in a field rather than passed along, because the response callbacks are
                // shared fields and read it when they complete.
                itemId = notification.getItemId();

                String title = notification.getTitle();
                String message = notification.getMessage();
                String description = notification.getDescription();

                // Detail screens get the description, or the message when no description is
                // present.
                if (description == null) {
                    description = message;
                }

                // Each case either starts a screen right away or shows the progress overlay, sends
                // one request and leaves the next step to that request's callback.
                switch (notification.getKey()) {
                    case "Notification":
                        NavigationManager.startActivity(activity, new Intent(getApplicationContext(), NotificationMessageDetails.class).putExtra("title", title).putExtra("message", description).putExtra("notification", true));
                        break;
                    case "MealHasBeenCanceled":
                        NavigationManager.startActivity(activity, new Intent(getApplicationContext(), NotificationMessageDetails.class).putExtra("mealCanceled", true).putExtra("message", description));
                        break;
                    case "RateCook":
                        // Already read means the rating was handled before, so the info popup is
                        // shown without asking the server.
                        if (notification.isRead()) {
                            AppetitPopupDialog appetitDialog = new AppetitPopupDialog(activity);
                            appetitDialog.setTitle(getString(R.string.info));
                            appetitDialog.setDescription(getString(R.string.cook_rated));
                            appetitDialog.show();
                        } else {
                            // The REPORT_SENT preference is cleared before a new rating flow
                            // starts. The booking is then fetched and
                            // callbackSingleBookingCookRating decides between the rating screen
                            // and a popup.
                            Prefs.remove(activity, REPORT_SENT);
                            ProgressManager.getDefault().show(activity);
                            APIManager.getAPIService(getApplicationContext()).userSingleBooking(Prefs.read(getApplicationContext(), USER_ACCESS_TOKEN), Prefs.read(getApplicationContext(), USER_ID), itemId, callbackSingleBookingCookRating);
                        }
                        break;
                    case "RateGuests":
                        // Same pattern as RateCook but for the cook rating guests: read items only
                        // show the info popup, and unread ones fetch the meal for
                        // callbackSingleMeal.
                        if (notification.isRead()) {
                            AppetitPopupDialog appetitDialog = new AppetitPopupDialog(activity);
                            appetitDialog.setTitle(getString(R.string.info));
                            appetitDialog.setDescription(getString(R.string.guests_rated));
                            appetitDialog.show();
                        } else {
                            ProgressManager.getDefault().show(activity);
                            APIManager.getAPIService(activity).singleMeal(Prefs.read(activity, USER_ACCESS_TOKEN), Prefs.read(activity, USER_ID), itemId, callbackSingleMeal);
                        }
                        break;
                    case "TimeOut":
                        NavigationManager.startActivity(activity, new Intent(getApplicationContext(), NotificationMessageDetails.class).putExtra("timeOut", true).putExtra("message", description));
                        break;
                    case "CookRequestSent":
                        // Only a staff flag stored as "1" may review cook requests. No progress
                        // overlay is shown on this path, and callbackVerifyCookRequests does not
                        // close one either.
                        if (Prefs.read(getApplicationContext(), IS_STAFF).equals("1")) {
                            APIManager.getAPIService(getApplicationContext()).singleCookRequest(Prefs.read(getApplicationContext(), USER_ACCESS_TOKEN), Prefs.read(getApplicationContext(), USER_ID), itemId, callbackVerifyCookRequests);
                        } else {
                            AppetitPopupDialog appetitDialog = new AppetitPopupDialog(Notifications.this);
                            appetitDialog.setDescription(getString(R.string.not_allowed));
                            appetitDialog.show();
                        }
                        break;
                    case "CookApproved":
                        NavigationManager.startActivity(activity, new Intent(getApplicationContext(), NotificationMessageDetails.class).putExtra("cookRequestAccepted", true).putExtra("message", description));
                        break;
                    case "CookDeclined":
                        NavigationManager.startActivity(activity, new Intent(getApplicationContext(), NotificationMessageDetails.class).putExtra("cookRequestDeclined", true).putExtra("message", description));
                        break;
                    case "FbFriendBecomeCook":
                        NavigationManager.startActivity(activity, new Intent(getApplicationContext(), FollowFriends.class).putExtra("myCookingFriends", true));
                        break;
                    case "BookedMeal":
                        isGuestsScreen = true;
                        ProgressManager.getDefault().show(activity);
                        // Fetches the cook's requests; callbackRequestsGuests looks for a guest
                        // whose meal id equals itemId.
                        APIManager.getAPIService(getApplicationContext()).requests(Prefs.read(getApplicationContext(), USER_ACCESS_TOKEN), Prefs.read(getApplicationContext(), USER_ID), callbackRequestsGuests);
                        break;
                    case "UserSentRequest":
                        ProgressManager.getDefault().show(activity);
                        // callbackUserRequests matches itemId against each request's user id
                        // rather than a meal id.
                        APIManager.getAPIService(getApplicationContext()).requests(Prefs.read(getApplicationContext(), USER_ACCESS_TOKEN), Prefs.read(getApplicationContext(), USER_ID), callbackUserRequests);
                        break;
                    case "UserRejectedRequest":
                        NavigationManager.startActivity(activity, new Intent(getApplicationContext(), NotificationMessageDetails.class).putExtra("notAccepted", true).putExtra("hideButton", true).putExtra("message", description));
                        break;
                    case "PaymentFailed":
                        NavigationManager.startActivity(activity, new Intent(getApplicationContext(), NotificationMessageDetails.class).putExtra("paymentFailed", true).putExtra("message", description));
                        break;
                    case "CookAcceptedYourRequest":
                        // Saved before the request is sent so callbackSingleBookingAccepted can
                        // forward it as the "message" extra.
                        messageTemp = description;
                        ProgressManager.getDefault().show(activity);
                        APIManager.getAPIService(activity).userSingleBooking(Prefs.read(activity, USER_ACCESS_TOKEN), Prefs.read(activity, USER_ID), itemId, callbackSingleBookingAccepted);
                        break;
                    case "CookRejectedYourRequest":
                        NavigationManager.startActivity(activity, new Intent(getApplicationContext(), NotificationMessageDetails.class).putExtra("notAccepted", true).putExtra("message", description));
                        break;
                    case "NewMessageReceived":
                        ProgressManager.getDefault().show(activity);
                        // callbackSingleMealMessageReceived opens the meal's chat only while the
                        // meal is still active.
                        APIManager.getAPIService(getApplicationContext()).singleMeal(Prefs.read(getApplicationContext(), USER_ACCESS_TOKEN), Prefs.read(getApplicationContext(), USER_ID), itemId, callbackSingleMealMessageReceived);
                        break;
                }
            }
        };
    }

    /**
     * Looks for itemId among the returned meals. If a match has zero seconds left, the meal-ended
     * popup is shown; otherwise its chat opens. With no match, the bookings are queried next and
     * the overlay stays open for callbackMyBookings to close.
     */
    private Callback<MealListResponse> callbackMeals = new Callback<MealListResponse>() {
        @Override
        public void success(MealListResponse mealResponse, Response response) {
            if (isInForeground()) {
                if (mealResponse != null && mealResponse.getMeals() != null) {
                    for (int x = 0; x < mealResponse.getMeals().size(); x++) {
                        if (mealResponse.getMeals().get(x).getId().equals(itemId)) {
                            // Exactly zero remaining seconds is what counts as ended here; any
                            // other value opens the chat.
                            if (mealResponse.getMeals().get(x).getMealEndInSeconds() == 0) {
                                showMealEndedPopup();
                            } else {
                                NavigationManager.startActivity(activity, Chat.newInstance(getApplicationContext(), mealResponse.getMeals().get(x)));
                            }

                            ProgressManager.getDefault().close(activity);
                            // Returning here skips the bookings query below, which is only for
                            // items not found among the meals.
                            return;
                        }
                    }
                }

                // Not among the user's meals, look through the user's bookings
                APIManager.getAPIService(getApplicationContext()).userMyBookings(Prefs.read(getApplicationContext(), USER_ACCESS_TOKEN), Prefs.read(getApplicationContext(), USER_ID), callbackMyBookings);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);
                APIManager.handleFailure(activity, error);
            }
        }
    };

    /**
     * Second step of the chat lookup. It matches itemId against each booking's meal id, with the
     * same ended-or-chat choice as callbackMeals, and closes the overlay on every success path.
     */
    private Callback<MyBookingsResponse> callbackMyBookings = new Callback<MyBookingsResponse>() {
        @Override
        public void success(MyBookingsResponse myBookingsResponse, Response response) {
            if (isInForeground()) {
                if (myBookingsResponse != null && myBookingsResponse.getMyBookings() != null) {
                    for (int x = 0; x < myBookingsResponse.getMyBookings().size(); x++) {
                        if (myBookingsResponse.getMyBookings().get(x).getMeal().getId().equals(itemId)) {
                            if (myBookingsResponse.getMyBookings().get(x).getMeal().getMealEndInSeconds() == 0) {
                                showMealEndedPopup();
                            } else {
                                NavigationManager.startActivity(activity, Chat.newInstance(getApplicationContext(), myBookingsResponse.getMyBookings().get(x).getMeal()));
                            }

                            ProgressManager.getDefault().close(activity);
                            return;
                        }
                    }
                }

                // Reached when nothing matched or the body was empty. Only the overlay closes; no
                // popup is shown.
                ProgressManager.getDefault().close(activity);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);
                APIManager.handleFailure(activity, error);
            }
        }
    };

    /**
     * Response for "NewMessageReceived". An inactive meal gives the ended popup, an active one
     * opens its chat, and a null body or missing meal shows nothing.
     */
    private Callback<SingleMealResponse> callbackSingleMealMessageReceived = new Callback<SingleMealResponse>() {
        @Override
        public void success(SingleMealResponse singleMealResponse, Response response) {
            if (isInForeground()) {
                // The overlay closes before any branch, so every foreground success path leaves it
                // closed.
                ProgressManager.getDefault().close(activity);

                if (singleMealResponse != null && singleMealResponse.getSingleMeal() != null) {
                    // Example: an isActive value of 0 gives the popup; 1 or any other value opens
                    // Chat.
                    if (singleMealResponse.getSingleMeal().getIsActive() == 0) {
                        showMealEndedPopup();
                    } else {
                        ProgressManager.getDefault().close(activity);
                        NavigationManager.startActivity(activity, Chat.newInstance(getApplicationContext(), singleMealResponse.getSingleMeal()));
                    }
                }
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);
                APIManager.handleFailure(activity, error);
            }
        }
    };

    /**
     * Response for "BookedMeal". The first guest whose meal id equals itemId opens the active cook
     * screen. Otherwise the meal-ended popup is shown.
     */
    private Callback<RequestsResponse> callbackRequestsGuests = new Callback<RequestsResponse>() {
        @Override
        public void success(RequestsResponse arrangedMealsResponse, Response response) {
            if (isInForeground()) {
                if (arrangedMealsResponse != null && arrangedMealsResponse.getGuests() != null) {
                    for (int x = 0; x < arrangedMealsResponse.getGuests().size(); x++) {
                        // Only the meal id is compared, so any guest of that meal is enough to
                        // open the screen.
                        if (arrangedMealsResponse.getGuests().get(x).getMealId().equals(itemId)) {
                            ProgressManager.getDefault().close(activity);
                            NavigationManager.startActivity(activity, new Intent(getApplicationContext(), CookActiveV2.class));
                            return;
                        }
                    }
                }

                // Also reached when the body or its guest list is null, not only when no guest
                // matched.
                AppetitPopupDialog appetitDialog = new AppetitPopupDialog(Notifications.this);
                appetitDialog.setTitle(context.getString(R.string.info));
                appetitDialog.setDescription(context.getString(R.string.meal_ended));
                appetitDialog.show();

                ProgressManager.getDefault().close(activity);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);
                APIManager.handleFailure(activity, error);
            }
        }
    };

    /**
     * Looks for itemId among the returned meals. The first match with at least one guest opens
     * guest rating with the guests serialized into KEY_OBJECT. A match with no guests falls
     * through to the not-found popup.
     */
    private Callback<MealListResponse> callbackMyMealsGuests = new Callback<MealListResponse>() {
        @Override
        public void success(MealListResponse myMealsResponse, Response response) {
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);

                if (myMealsResponse != null && myMealsResponse.getMeals() != null) {
                    for (int x = 0; x < myMealsResponse.getMeals().size(); x++) {
                        if (myMealsResponse.getMeals().get(x).getId().equals(itemId)) {
                            MealListItem meal = myMealsResponse.getMeals().get(x);

                            if (meal.getGuests() != null && meal.getGuests().size() > 0) {
                                NavigationManager.startActivity(activity, new Intent(getApplicationContext(), GuestRating.class).putExtra(KEY_OBJECT, Helper.serializeObject(meal.getGuests())));
                                return;
                            }
                        }
                    }
                }

                // Shown after the loop when no meal matched, when the matching meal had no guests,
                // or when the body was empty.
                AppetitPopupDialog appetitDialog = new AppetitPopupDialog(activity);
                appetitDialog.setDescription(getString(R.string.guest_not_found));
                appetitDialog.show();
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);
                APIManager.handleFailure(activity, error);
            }
        }
    };


    /**
     * Response for "RateGuests". It opens guest rating only when the meal has guests and
     * isGuestsRated is 0, shows the already-rated popup when it is 1, and falls back to the
     * not-found popup in every other case.
     */
    private Callback<SingleMealResponse> callbackSingleMeal = new Callback<SingleMealResponse>() {
        @Override
        public void success(SingleMealResponse singleMealResponse, Response response) {
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);

                if (singleMealResponse != null && singleMealResponse.getSingleMeal() != null) {
                    // Example: 2 guests with flag 0 go to rating; 0 guests with flag 0 skip both
                    // branches and end at the guest-not-found popup.
                    if (singleMealResponse.getSingleMeal().getGuests() != null && singleMealResponse.getSingleMeal().getGuests().size() > 0 && singleMealResponse.getSingleMeal().getIsGuestsRated() == 0) {
                        NavigationManager.startActivity(activity, new Intent(getApplicationContext(), GuestRating.class).putExtra(KEY_OBJECT, Helper.serializeObject(singleMealResponse.getSingleMeal().getGuests())));
                        return;
                    } else if (singleMealResponse.getSingleMeal().getIsGuestsRated() == 1) {
                        AppetitPopupDialog appetitDialog = new AppetitPopupDialog(activity);
                        appetitDialog.setTitle(getString(R.string.info));
                        appetitDialog.setDescription(getString(R.string.guests_rated));
                        appetitDialog.show();

                        return;
                    }
                }

                // Also covers a null body or a missing meal.
                AppetitPopupDialog appetitDialog = new AppetitPopupDialog(activity);
                appetitDialog.setDescription(getString(R.string.guest_not_found));
                appetitDialog.show();
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);
                APIManager.handleFailure(activity, error);
            }
        }
    };

    /**
     * Looks for itemId among the cook requests and fills a CookRequestDetails intent with the meal
     * and the requesting user's details, each sent as a separate extra.
     */
    private Callback<CookRequestsActiveResponse> callbackCookRequests = new Callback<CookRequestsActiveResponse>() {
        @Override
        public void success(CookRequestsActiveResponse myCookRequestsResponse, Response response) {
            if (isInForeground()) {
                if (myCookRequestsResponse != null && myCookRequestsResponse.getAllCookRequests().getCookRequests() != null) {
                    for (int x = 0; x < myCookRequestsResponse.getAllCookRequests().getCookRequests().size(); x++) {
                        if (myCookRequestsResponse.getAllCookRequests().getCookRequests().get(x).getId().equals(itemId)) {
                            CookRequestsActiveResponse.CookRequests.CookRequestItem cookRequestItem = myCookRequestsResponse.getAllCookRequests().getCookRequests().get(x);
                            MealListItem mealItem = cookRequestItem.getMeal();

                            Intent intent = new Intent(getApplicationContext(), CookRequestDetails.class);

                            // The diet names are joined with a separator between them and none
                            // after the last. Example: three diets give name1, separator, name2,
                            // separator, name3. With no diet list, mealDiets is sent as null.
                            StringBuilder sbDiets = new StringBuilder();
                            String textDescription = null;

                            if (cookRequestItem.getMeal().getDiets() != null) {
                                List<DietListItem> dietList = cookRequestItem.getMeal().getDiets();

                                for (int y = 0; y < dietList.size(); y++) {
                                    sbDiets.append(dietList.get(y).getName());

                                    if (y < dietList.size() - 1) {
                                        sbDiets.append(" \\u2022 ");
                                    }
                                }

                                textDescription = sbDiets.toString();
                            }

                            // Photos are sent as indexed extras plus a count. Example: 3 photos
                            // give mealImgUrl0 through mealImgUrl2 and mealImgNumber 3. With no
                            // photos, neither is added.
                            if (mealItem.getPhotos() != null && mealItem.getPhotos().size() > 0) {
                                for (int y = 0; y < mealItem.getPhotos().size(); y++) {
                                    intent.putExtra("mealImgUrl" + y, mealItem.getPhotos().get(y).getOriginal());
                                }

                                intent.putExtra("mealImgNumber", mealItem.getPhotos().size());
                            }

                            // Only the first profile photo of the requesting user is passed.
                            if (cookRequestItem.getUser().getProfilePhotos() != null && !cookRequestItem.getUser().getProfilePhotos().isEmpty()) {
                                intent.putExtra("mealOwnerImg", cookRequestItem.getUser().getProfilePhotos().get(0).getOriginal());
                            }

                            intent.putExtra("mealName", cookRequestItem.getMeal().getTitle());
                            intent.putExtra("mealDescription", cookRequestItem.getMeal().getDescription());
                            intent.putExtra("mealDiets", textDescription);

                            intent.putExtra("userName", cookRequestItem.getUser().getFirstName() + " " + cookRequestItem.getUser().getLastName());
                            intent.putExtra("userAddress", cookRequestItem.getUser().getAddress());
                            intent.putExtra("userAddressNote", cookRequestItem.getUser().getAddressNote());
                            intent.putExtra("userPostal", cookRequestItem.getUser().getPostalCode());
                            intent.putExtra("userCity", cookRequestItem.getUser().getCity());
                            intent.putExtra("userLongitude", cookRequestItem.getUser().getLongitude());
                            intent.putExtra("userLatitude", cookRequestItem.getUser().getLatitude());
                            intent.putExtra("userPhone", cookRequestItem.getUser().getPhone());
                            intent.putExtra("userDescription", cookRequestItem.getUser().getCookDescription());
                            // The user's id goes under the USER_ID key, the same constant used for
                            // the stored user id in Prefs.
                            intent.putExtra("userVerificationTime", cookRequestItem.getVerificationTime());
                            intent.putExtra(USER_ID, cookRequestItem.getUserId());

                            ProgressManager.getDefault().close(activity);
                            NavigationManager.startActivity(activity, intent);
                        }
                    }
                } else {
                    ProgressManager.getDefault().close(activity);
                }
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);
                APIManager.handleFailure(activity, error);
            }
        }
    };

    /**
     * Response for "UserSentRequest". A request whose user id equals itemId opens the active cook
     * screen; otherwise the time-to-respond-ended popup is shown.
     */
    private Callback<RequestsResponse> callbackUserRequests = new Callback<RequestsResponse>() {
        @Override
        public void success(RequestsResponse userRequestsResponse, Response response) {
            if (isInForeground()) {

                if (userRequestsResponse != null) {
                    for (int x = 0; x < userRequestsResponse.getRequests().size(); x++) {
                        RequestsItem requestItem = userRequestsResponse.getRequests().get(x);

                        // Here itemId is treated as a user id, unlike the meal and booking ids
                        // compared in the other callbacks.
                        if (requestItem.getUser().getId().equals(itemId)) {
                            ProgressManager.getDefault().close(activity);
                            NavigationManager.startActivity(activity, new Intent(getApplicationContext(), CookActiveV2.class));
                            return;
                        }
                    }
                }

                // Reached when no request matched or the body was null.
                AppetitPopupDialog appetitDialog = new AppetitPopupDialog(Notifications.this);
                appetitDialog.setTitle(context.getString(R.string.info));
                appetitDialog.setDescription(context.getString(R.string.time_to_respond_ended_canceled));
                appetitDialog.show();

                ProgressManager.getDefault().close(activity);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);
                APIManager.handleFailure(activity, error);
            }
        }
    };

    /**
     * Response for "CookRequestSent". Only a request whose status equals COOK_REQUEST_PENDING
     * opens the cook request screen. Any other status, or a missing request, shows the
     * already-taken popup.
     */
    private Callback<SingleCookRequest> callbackVerifyCookRequests = new Callback<SingleCookRequest>() {
        @Override
        public void success(SingleCookRequest singleCookRequest, Response response) {
            if (isInForeground()) {

                if (singleCookRequest != null && singleCookRequest.getCookRequest() != null) {
                    if (singleCookRequest.getCookRequest().getStatus().equals(COOK_REQUEST_PENDING)) {
                        NavigationManager.startActivity(activity, new Intent(getApplicationContext(), CookRequest.class));
                    } else {
                        showCookRequestPopup();
                    }
                } else {
                    showCookRequestPopup();
                }
            }
        }

        // No overlay was shown for this request, so only the shared error handler runs.
        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                APIManager.handleFailure(activity, error);
            }
        }
    };

    /**
     * Looks for a booking whose own id equals itemId and opens rate-and-review with the cook's and
     * meal's details. The booking id is stored in Prefs under ORDER_ID before the screen starts.
     */
    private Callback<MyBookingsResponse> callbackMyBookingsCookRating = new Callback<MyBookingsResponse>() {
        @Override
        public void success(MyBookingsResponse myBookingsResponse, Response response) {
            if (isInForeground()) {
                if (myBookingsResponse != null && myBookingsResponse.getMyBookings() != null) {
                    for (int x = 0; x < myBookingsResponse.getMyBookings().size(); x++) {
                        if (myBookingsResponse.getMyBookings().get(x).getId().equals(itemId)) {
                            MealListItem meal = myBookingsResponse.getMyBookings().get(x).getMeal();

                            Intent intent = new Intent(getApplicationContext(), RateAndReview.class);
                            intent.putExtra("cookId", meal.getCook().getId());
                            intent.putExtra(MEAL_ID, meal.getId());
                            intent.putExtra("mealName", meal.getTitle());
                            intent.putExtra("cookName", meal.getCook().getFirstName() + " " + meal.getCook().getLastName());

                            // The cook image extra is added only when the first profile photo
                            // exists and has a non-null original URL.
                            if (meal.getCook().getProfilePhotos() != null && !meal.getCook().getProfilePhotos().isEmpty() && meal.getCook().getProfilePhotos().get(0).getOriginal() != null) {
                                intent.putExtra("cookImgUrl", meal.getCook().getProfilePhotos().get(0).getOriginal());
                            }

                            // The empty-string concatenation turns the booking id into the String
                            // that Prefs.save is given.
                            Prefs.save(getApplicationContext(), ORDER_ID, "" + myBookingsResponse.getMyBookings().get(x).getId());

                            NavigationManager.startActivity(activity, intent);

                            ProgressManager.getDefault().close(activity);
                            return;
                        }
                    }
                }

                // Reached when no booking matched or the body was empty.
                AppetitPopupDialog appetitDialog = new AppetitPopupDialog(Notifications.this);
                appetitDialog.setDescription(context.getString(R.string.cook_not_found));
                appetitDialog.show();

                ProgressManager.getDefault().close(activity);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);
                APIManager.handleFailure(activity, error);
            }
        }
    };

    /**
     * Response for an unread "RateCook". A cook-rated flag of 1 gives the info popup. Otherwise
     * the booking id is saved under ORDER_ID and rate-and-review opens with the whole booking
     * serialized into KEY_OBJECT.
     */
    private Callback<SingleBookingResponse> callbackSingleBookingCookRating = new Callback<SingleBookingResponse>() {
        @Override
        public void success(SingleBookingResponse singleBookingResponse, Response response) {
            if (isInForeground()) {
                // The overlay closes first, so all three outcomes below leave it closed.
                ProgressManager.getDefault().close(activity);

                if (singleBookingResponse != null && singleBookingResponse.getBooking() != null) {
                    if (singleBookingResponse.getBooking().getIsCookRated() == 1) {
                        AppetitPopupDialog appetitDialog = new AppetitPopupDialog(activity);
                        appetitDialog.setTitle(getString(R.string.info));
                        appetitDialog.setDescription(getString(R.string.cook_rated));
                        appetitDialog.show();
                    } else {
                        // ORDER_ID is written before the screen starts, so the rating screen can
                        // read it from Prefs when it opens.
                        Prefs.save(getApplicationContext(), ORDER_ID, "" + singleBookingResponse.getBooking().getId());
                        NavigationManager.startActivity(activity, new Intent(getApplicationContext(), RateAndReview.class).putExtra(KEY_OBJECT, Helper.serializeObject(singleBookingResponse.getBooking())));
                    }
                } else {
                    AppetitPopupDialog appetitDialog = new AppetitPopupDialog(Notifications.this);
                    appetitDialog.setDescription(context.getString(R.string.cook_not_found));
                    appetitDialog.show();
                }
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);
                APIManager.handleFailure(activity, error);
            }
        }
    };

    /**
     * Looks for a booking whose id equals itemId and opens RequestAccepted with the meal, cook and
     * booking details. The "message" extra comes from messageTemp. With no match, the
     * time-to-respond-ended popup is shown.
     */
    private Callback<MyBookingsResponse> callbackAcceptedMyBookings = new Callback<MyBookingsResponse>() {
        @Override
        public void success(MyBookingsResponse myBookingsResponse, Response response) {
            if (isInForeground()) {
                if (myBookingsResponse != null && myBookingsResponse.getMyBookings() != null) {
                    for (int x = 0; x < myBookingsResponse.getMyBookings().size(); x++) {
                        if (myBookingsResponse.getMyBookings().get(x).getId().equals(itemId)) {
                            MyBookingsListItem booking = myBookingsResponse.getMyBookings().get(x);
                            MealListItem meal = booking.getMeal();

                            // Joins the meal's diet names the same way as the cook-request
                            // details, with a separator only between names; without diets, the
                            // "diets" extra is null.
                            StringBuilder additionalDescription = new StringBuilder();
                            String description = null;

                            if (meal.getDiets() != null) {
                                List<DietListItem> dietList = meal.getDiets();

                                for (int y = 0; y < dietList.size(); y++) {
                                    additionalDescription.append(dietList.get(y).getName());

                                    if (y < dietList.size() - 1) {
                                        additionalDescription.append(" \\u2022 ");
                                    }
                                }

                                description = additionalDescription.toString();
                            }

                            // The meal's own description is sent under the "description" key.
                            String cookDescription = meal.getDescription();

                            NavigationManager.startActivity(activity, new Intent(getApplicationContext(), RequestAccepted.class)
                                    .putExtra("dateTime", booking.getMeal().getDateTimeStart())
                                    .putExtra("latitude", booking.getMeal().getCook().getLatitude())
                                    .putExtra("longitude", booking.getMeal().getCook().getLongitude())
                                    .putExtra(MEAL_ID, booking.getMealId())
                                    .putExtra("dateTimeStart", booking.getMeal().getDateTimeStart())
                                    .putExtra(MEAL_ID, booking.getMealId())
                                    .putExtra("mealName", booking.getMeal().getTitle())
                                    .putExtra("mealType", booking.getMeal().getType())
                                    .putExtra("dateTimeEnd", booking.getMeal().getDateTimeEnd())
                                    .putExtra("numOfServings", booking.getMeal().getNumOfServings())
                                    .putExtra("numOfServingsAvailable", booking.getMeal().getNumOfServingsAvailable())
                                    .putExtra("mealUrl", booking.getMeal().getPhotos() != null && !booking.getMeal().getPhotos().isEmpty() ? booking.getMeal().getPhotos().get(0).getOriginal() : null)
                                    .putExtra("mealPrice", booking.getMeal().getPrice())
                                    .putExtra("diets", description)
                                    .putExtra("userName", booking.getMeal().getCook().getFirstName() + " " + booking.getMeal().getCook().getLastName())
                                    .putExtra("cookAbout", booking.getMeal().getCook().getCookDescription())
                                    .putExtra("isFollowed", booking.getMeal().getCook().getIsFollowed())
                                    .putExtra("userLongitude", booking.getMeal().getCook().getLongitude())
                                    .putExtra("userLatitude", booking.getMeal().getCook().getLatitude())
                                    .putExtra("cookRating", booking.getMeal().getCook().getAverageCookRate())
                                    .putExtra(ORDER_ID, booking.getId())
                                    .putExtra("address", booking.getMeal().getCook().getAddress())
                                    .putExtra("addressNote", booking.getMeal().getCook().getAddressNote())
                                    .putExtra("description", cookDescription)
                                    .putExtra("message", messageTemp)
                                    .putExtra(KEY_OBJECT, Helper.serializeObject(booking))
                                    .putExtra("description", cookDescription)
                                    .putExtra("bookedMeal", true));

                            ProgressManager.getDefault().close(activity);
                            return;
                        }
                    }
                }

                // The overlay is closed before the popup, whether nothing matched or the body was
                // empty.
                ProgressManager.getDefault().close(activity);

                AppetitPopupDialog appetitDialog = new AppetitPopupDialog(Notifications.this);
                appetitDialog.setTitle(context.getString(R.string.info));
                appetitDialog.setDescription(context.getString(R.string.time_to_respond_ended_canceled));
                appetitDialog.show();
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);
                APIManager.handleFailure(activity, error);
            }
        }
    };

    /**
     * Response for "CookAcceptedYourRequest". An inactive meal gives the ended popup. An active
     * one opens RequestAccepted with the same extras as the bookings-based path, including
     * messageTemp as "message". A null body or booking gives the time-to-respond-ended popup.
     */
    private Callback<SingleBookingResponse> callbackSingleBookingAccepted = new Callback<SingleBookingResponse>() {
        @Override
        public void success(SingleBookingResponse singleBookingResponse, Response response) {
            if (isInForeground()) {
                // The overlay closes before any branch, covering all three outcomes.
                ProgressManager.getDefault().close(activity);

                if (singleBookingResponse != null && singleBookingResponse.getBooking() != null) {
                    MyBookingsListItem booking = singleBookingResponse.getBooking();
                    MealListItem meal = booking.getMeal();

                    // Checked before any extras are built, so nothing is read from an inactive
                    // meal.
                    if (meal.getIsActive() == 0) {
                        showMealEndedPopup();
                    } else {
                        // Example: diets named X and Y produce X, separator, Y; with a null diet
                        // list, "diets" is sent as null.
                        StringBuilder additionalDescription = new StringBuilder();
                        String description = null;

                        if (meal.getDiets() != null) {
                            List<DietListItem> dietList = meal.getDiets();

                            for (int y = 0; y < dietList.size(); y++) {
                                additionalDescription.append(dietList.get(y).getName());

                                if (y < dietList.size() - 1) {
                                    additionalDescription.append(" \\u2022 ");
                                }
                            }

                            description = additionalDescription.toString();
                        }

                        String cookDescription = meal.getDescription();

                        // The photo URL extra uses the first photo's original URL, or null when
                        // the meal has no photos.
                        NavigationManager.startActivity(activity, new Intent(getApplicationContext(), RequestAccepted.class)
                                .putExtra("dateTime", booking.getMeal().getDateTimeStart())
                                .putExtra("latitude", booking.getMeal().getCook().getLatitude())
                                .putExtra("longitude", booking.getMeal().getCook().getLongitude())
                                .putExtra(MEAL_ID, booking.getMealId())
                                .putExtra("dateTimeStart", booking.getMeal().getDateTimeStart())
                                .putExtra(MEAL_ID, booking.getMealId())
                                .putExtra("mealName", booking.getMeal().getTitle())
                                .putExtra("mealType", booking.getMeal().getType())
                                .putExtra("dateTimeEnd", booking.getMeal().getDateTimeEnd())
                                .putExtra("numOfServings", booking.getMeal().getNumOfServings())
                                .putExtra("numOfServingsAvailable", booking.getMeal().getNumOfServingsAvailable())
                                .putExtra("mealUrl", booking.getMeal().getPhotos() != null && !booking.getMeal().getPhotos().isEmpty() ? booking.getMeal().getPhotos().get(0).getOriginal() : null)
                                .putExtra("mealPrice", booking.getMeal().getPrice())
                                .putExtra("diets", description)
                                .putExtra("userName", booking.getMeal().getCook().getFirstName() + " " + booking.getMeal().getCook().getLastName())
                                .putExtra("cookAbout", booking.getMeal().getCook().getCookDescription())
                                .putExtra("isFollowed", booking.getMeal().getCook().getIsFollowed())
                                .putExtra("userLongitude", booking.getMeal().getCook().getLongitude())
                                .putExtra("userLatitude", booking.getMeal().getCook().getLatitude())
                                .putExtra("cookRating", booking.getMeal().getCook().getAverageCookRate())
                                .putExtra(ORDER_ID, booking.getId())
                                .putExtra("address", booking.getMeal().getCook().getAddress())
                                .putExtra("addressNote", booking.getMeal().getCook().getAddressNote())
                                .putExtra("description", cookDescription)
                                .putExtra("message", messageTemp)
                                .putExtra(KEY_OBJECT, Helper.serializeObject(booking))
                                .putExtra("description", cookDescription)
                                .putExtra("bookedMeal", true));
                    }
                } else {
                    // Shown when the booking could not be loaded, before any meal fields are read.
                    AppetitPopupDialog appetitDialog = new AppetitPopupDialog(Notifications.this);
                    appetitDialog.setTitle(context.getString(R.string.info));
                    appetitDialog.setDescription(context.getString(R.string.time_to_respond_ended_canceled));
                    appetitDialog.show();
                }
            }
        }

        @Override
        public void failure(RetrofitError error) {
            // As in the other callbacks, the overlay closes and the shared handler runs only while
            // the screen is in the foreground.
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);
                APIManager.handleFailure(activity, error);
            }
        }
    };

    /**
     * Info popup telling the user the cook request was already taken; used for every non-pending
     * or missing request.
     */
    private void showCookRequestPopup() {
        AppetitPopupDialog appetitDialog = new AppetitPopupDialog(activity);
        appetitDialog.setTitle(getString(R.string.info));
        appetitDialog.setDescription(getString(R.string.someone_already_took_this_request));
        appetitDialog.show();
    }

    /**
     * Shared info popup for a meal that has ended, used by the meal, booking and chat lookups
     * above.
     */
    private void showMealEndedPopup() {
        AppetitPopupDialog appetitDialog = new AppetitPopupDialog(activity);
        appetitDialog.setTitle(getString(R.string.info));
        appetitDialog.setDescription(getString(R.string.meal_ended));
        appetitDialog.show();
    }

}
