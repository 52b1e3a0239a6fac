/*
 * Shows the chat for one meal. The meal comes either serialized in the starting intent or, when
 * that is absent, as an id in preferences that checkMeal fetches with a singleMeal request.
 * Messages arrive from a socket room as EventBus events. The adapter can only be built once both
 * the meal and the message list exist, so setupAdapter is called from every path that may supply
 * the last of them: the meal fetch, the existing-messages event and a live message. While resumed,
 * the screen sits in the room for mealId and receives sticky events, and onPause leaves the room
 * and unregisters.
 */
package hr.valviro.appetit.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import de.greenrobot.event.EventBus;

import hr.valviro.appetit.R;
import hr.valviro.appetit.adapters.RecyclerViewChatAdapter;
import hr.valviro.appetit.api.APIManagerV2;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.helper.NavigationManager;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.helper.ProgressManager;
import hr.valviro.appetit.helper.SocketIOManager;
import hr.valviro.appetit.models.ChatMessage;
import hr.valviro.appetit.models.ExistingMessagesEvent;
import hr.valviro.appetit.models.MealListItem;
import hr.valviro.appetit.models.PushEnabledEvent;
import hr.valviro.appetit.other.AppetitPopupDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class Chat extends BaseActivity implements View.OnClickListener{

    private Toolbar toolbar;
    private MealListItem meal;
    private TextView cookName;
    private RecyclerView rvChat;
    /**
     * Messages handed to the adapter, with index 0 drawn at the bottom by the reversed layout. It
     * stays null until an existing-messages event or a first live message arrives, and both come
     * only after onResume registers for events.
     */
    private List<ChatMessage> chats;
    private View chatNotificationButton;
    private Helper helper;
    /**
     * Id of the socket room joined in onResume, also saved on recreation. It is taken from the
     * intent meal in getAllExtras or from the preference that checkMeal reads.
     */
    private String mealId;
    private LinearLayoutManager layoutManager;
    private View chatNotificationButtonHolder;

    /**
     * Stays null until setupAdapter has both chats and meal. onEvent sets it back to null when a
     * fresh existing-message list arrives, so that a new adapter is built over the new list.
     */
    private RecyclerView.Adapter rvChatAdapter;

    /**
     * Passes the meal as a serialized string under KEY_OBJECT, which getAllExtras turns back into
     * a MealListItem.
     */
    public static Intent newInstance(Context c, MealListItem meal){
        Intent i = new Intent(c, Chat.class);
        i.putExtra(KEY_OBJECT, Helper.serializeObject(meal));
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // Views must be found before getAllExtras, because setupData writes to the notification
        // button and the toolbar title.
        initializeViews();
        getAllExtras();

        // Opened by the stored id (since removed) and made again, e.g. turned: the saved id is
        // stored again for checkMeal.
        if (meal == null && savedInstanceState != null && savedInstanceState.getString(CHAT_MEAL_ID) != null) {
            Prefs.save(activity, CHAT_MEAL_ID, savedInstanceState.getString(CHAT_MEAL_ID));
        }

        // Does work only when no meal came in the intent; it then consumes the id stored under
        // CHAT_MEAL_ID.
        checkMeal();

        // Here chats is still null, because no event can arrive before onResume registers, so this
        // call leaves the adapter null.
        setupAdapter();

        setupSendButton();

        helper = new Helper();
        helper.setDrawer(this, getApplicationContext(), toolbar, false);
    }

    private void checkMeal() {

        if(meal == null){
            // A stored value equal to FAILED is handled as an error. The dialog cannot be
            // cancelled, so its OK button is the only way out, and it goes to the main screen.
            if(Prefs.read(activity,CHAT_MEAL_ID).equals(FAILED)){
                final AppetitPopupDialog dialog = new AppetitPopupDialog(activity);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setDescription(getString(R.string.unknown_error));
                dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        NavigationManager.startActivity(activity, MainActivity.newInstance(getApplicationContext()));
                    }
                });
                dialog.show();
            }else{
                // The id is read once and then removed, so after recreation checkMeal relies on
                // onCreate writing the saved id back first.
                mealId = Prefs.read(activity,CHAT_MEAL_ID);
                Prefs.remove(activity,CHAT_MEAL_ID);

                ProgressManager.getDefault().show(activity);
                APIManagerV2.getAPIService(activity).singleMeal(Prefs.read(activity, USER_ACCESS_TOKEN), Prefs.read(activity, USER_ID), mealId, new retrofit.Callback<MealListItem>() {
                    @Override
                    public void success(MealListItem mealListItem, Response response) {
                        // Results that arrive while the activity is not in the foreground are
                        // ignored.
                        if(isInForeground()){
                            ProgressManager.getDefault().close(activity);

                            // With the meal now known, setupAdapter can build the adapter if
                            // messages were already received.
                            meal = mealListItem;
                            setupData();
                            setupAdapter();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if(isInForeground()){
                            ProgressManager.getDefault().close(activity);
                            final AppetitPopupDialog dialog = new AppetitPopupDialog(activity);
                            dialog.setCancelable(false);
                            dialog.setCanceledOnTouchOutside(false);
                            // Any failure of the meal request, network errors included, is
                            // reported with the meal_ended text and sends the user to the main
                            // screen.
                            dialog.setDescription(getString(R.string.meal_ended));
                            dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();

                                    NavigationManager.startActivity(activity, MainActivity.newInstance(getApplicationContext()));
                                }
                            });
                            dialog.show();
                        }
                    }
                });
            }

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the room id across recreation; onCreate copies it back into preferences when the
        // intent brings no meal.
        outState.putString(CHAT_MEAL_ID, mealId);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Join meal room
        SocketIOManager.with(this).joinRoom(mealId);

        // Register EventBus to listen for incoming and existing messages
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leave room
        SocketIOManager.with(this).leaveRoom();

        // Unregister EventBus
        EventBus.getDefault().unregister(this);
    }
    /**
     * Subscribe to receive existing messages
     * @param event - EventBus
     */
    @SuppressWarnings("unused")
    public void onEvent(ExistingMessagesEvent event) {

        // Remove event to prevent it from being delivered again
        EventBus.getDefault().removeStickyEvent(event);

        // Setup chats and adapter
        chats = new ArrayList<>(event.getMessageList());
        // Swap list order
        Collections.reverse(chats);

        // Reset adapter
        rvChatAdapter = null;
        // The adapter was cleared just above, so this builds a new one over the reversed list, or
        // leaves it null while the meal is still loading. For example, an event list m1, m2, m3
        // becomes chats m3, m2, m1, so m3 sits at index 0 and is drawn at the bottom.
        setupAdapter();
    }

    /**
     * Subscribe to receive chat messages
     * @param event - EventBus
     */
    @SuppressWarnings("unused")
    public void onEvent(ChatMessage event) {

        // Remove event to prevent it from being delivered again
        EventBus.getDefault().removeStickyEvent(event);

        // Check null for extra measure
        if (chats == null) {
            // A live message may come before the existing list, so the list is started empty.
            chats = new ArrayList<>();
        }

        // Add new message on top of the list
        chats.add(0, event);

        // Create new adapter if one doesn't exist
        if(rvChatAdapter == null) {
            setupAdapter();
        }

        // Meal not loaded yet, the adapter is created once it is
        if(rvChatAdapter == null) {
            // Returning here skips the insert notification. The message stays in chats and appears
            // in the adapter that setupAdapter builds after the meal request succeeds.
            return;
        }

        // Important: Notify adapter after changing dataset
        rvChatAdapter.notifyItemInserted(0);

        // Auto scroll to the newest message if user is < 5 records away from it
        if (layoutManager.findFirstVisibleItemPosition() < 5) {
            // Positions count up from the bottom because of the reversed layout. With the first
            // visible position at 3 the view scrolls down to the new message; at 5 or more, the
            // reader's place is kept.
            rvChat.smoothScrollToPosition(0);
        }
    }

    /**
     * Subscribe to receive push event
     * @param event - EventBus
     */
    @SuppressWarnings("unused")
    public void onEvent(PushEnabledEvent event) {

        // Remove event to prevent it from being delivered again
        EventBus.getDefault().removeStickyEvent(event);

        // The event's push flag decides the button's selected state, and the holder's click
        // listener is set again.
        setupChatNotificationButton(event);
    }

    /**
     * Input is trimmed, so text made only of whitespace is not sent. Sending also waits for the
     * meal to be loaded, and the field is cleared only after a send.
     */
    private void setupSendButton() {
        findViewById(R.id.chat_send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText chatInput = (EditText) findViewById(R.id.chat_input);
                String message = chatInput.getText().toString().trim();
                // Send message only if its not empty
                if(!message.isEmpty()) {
                    if(meal != null) {
                        SocketIOManager.with(Chat.this).sendMessage(message);
                        chatInput.setText(null);
                    }
                }
            }
        });
    }

    /**
     * Without extras, meal stays null and checkMeal falls back to the stored id. With extras, the
     * KEY_OBJECT string must decode to a meal, because its id is read straight away.
     */
    private void getAllExtras() {

        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            TypeToken<MealListItem> type = new TypeToken<MealListItem>(){};
            meal = Helper.deserializeObject(extras.getString(KEY_OBJECT),type);

            mealId = meal.getId();

            setupData();
        }

    }

    /**
     * Hides the notification toggle when the signed-in user is the meal's cook, then shows the
     * cook's first name as the toolbar title.
     */
    private void setupData() {
        if(meal.getCook().getId().equals(Prefs.read(activity, USER_ID))){
            chatNotificationButton.setVisibility(View.GONE);
        }

        if(meal != null){
            cookName = (TextView) findViewById(R.id.toolbar_title);
            cookName.setText(meal.getCook().getFirstName());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_chat_close:

                NavigationManager.startActivity(activity, MainActivity.newInstance(context));

                break;
        }
    }

    public void initializeViews(){
        rvChat = (RecyclerView) findViewById(R.id.rv_chat);
        layoutManager = new LinearLayoutManager(this);
        // The reversed layout draws index 0 at the bottom, which matches the order of chats, where
        // live messages are inserted at index 0.
        layoutManager.setReverseLayout(true);
        rvChat.setLayoutManager(layoutManager);
        chatNotificationButton = findViewById(R.id.chat_notification_button);
        chatNotificationButtonHolder = findViewById(R.id.chat_notification_button_holder);
        // Sets the first state with no event, which marks the button selected, that is,
        // notifications shown as off.
        setupChatNotificationButton();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
    }

    private void setupChatNotificationButton() {
        setupChatNotificationButton(null);
    }

    /**
     * Selected means push is off. Only an event reporting push enabled clears it; null or a
     * disabled event selects it. Each click flips the state, shows a short popup and sends the
     * matching push request over the socket.
     */
    private void setupChatNotificationButton(PushEnabledEvent event) {

        // Check push notification state from the event
        if(event != null && event.isPushEnabled()) {
            chatNotificationButton.setSelected(false);
        } else {
            chatNotificationButton.setSelected(true);
        }

        // Setup button click listener
        if(chatNotificationButtonHolder != null){
            chatNotificationButtonHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggle button state
                    chatNotificationButton.setSelected(!chatNotificationButton.isSelected());
                    if (chatNotificationButton.isSelected()) {
                        // Disable push notifications
                        showSmallPopup(getString(R.string.chat_notifications_off));
                        SocketIOManager.with(Chat.this).turnOffPush();
                    }
                    else {
                        // Enable push notifications
                        showSmallPopup(getString(R.string.chat_notifications_on));
                        SocketIOManager.with(Chat.this).turnOnPush();
                    }
                }
            });
        }
    }

    /**
     * Builds the adapter only when both chats and meal exist, and otherwise leaves it null. Once
     * it is built, later calls just refresh the whole list.
     */
    public void setupAdapter(){
        if (rvChatAdapter == null) {
            // Create chat adapter
            if (chats != null && meal != null) {
                rvChatAdapter = new RecyclerViewChatAdapter(this, meal, chats);
            }
            if (rvChatAdapter != null) {
                rvChat.setAdapter(rvChatAdapter);
            }
        } else {
            rvChatAdapter.notifyDataSetChanged();
        }
    }
}
