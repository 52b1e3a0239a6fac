/*
 * Shows the signed-in user's profile: name, thumbs-up and thumbs-down counts, photo and saved
 * payment card, plus buttons to edit the profile, change the password, add a card and open cooking
 * friends. onCreateView fills the views from stored preferences. Each onResume reloads the cached
 * card and starts two requests, one for user data and one for the payment method. The user-data
 * callback refreshes the counts, name and photo, and it stores the "isCook" and
 * "isCookRequestSent" flags that ProfileCookTab reads. The card field and the CACHE_CREDIT_CARD
 * cache hold the card state between callbacks, and each card path leaves exactly one of three
 * views visible: card details, add-card prompt or loader.
 */
package hr.valviro.appetit.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import hr.valviro.appetit.R;
import hr.valviro.appetit.activities.AddChangeCardActivity;
import hr.valviro.appetit.activities.ChangePassword;
import hr.valviro.appetit.activities.EditProfile;
import hr.valviro.appetit.activities.FollowFriends;
import hr.valviro.appetit.api.APIManager;
import hr.valviro.appetit.helper.Constants;
import hr.valviro.appetit.helper.ContentManager;
import hr.valviro.appetit.helper.NavigationManager;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.models.CardMessageResponse;
import hr.valviro.appetit.models.UserResponse;

import java.io.File;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/*
 * Profile user tab fragment
 */

public class ProfileUserTab extends BaseFragment implements View.OnClickListener, Constants {

    private LinearLayout btnChangePassword;
    private LinearLayout btnProfileEdit;
    private View rootView;
    private ImageView imgProfile;
    private LinearLayout btnAddCard;
    private TextView tvName;
    private TextView tvThumbsUp;
    private TextView tvThumbsDown;
    private LinearLayout cardHolder;
    private TextView tvAddCard;
    private LinearLayout btnMyCookFriends;
    private List<UserResponse.ProfileGallery> myImages;
    private LinearLayout llCardLoaderHolder;

    /**
     * Last known card, from the cache or the server; null means none is known, and the loader or
     * the add prompt is shown instead of card details.
     */
    private CardMessageResponse card;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_profile_user, container, false);
        initializeViews();
        setupData();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        fetchCardFromCache();
        fetchUserData();
        setupCard();
        fetchMyCardData();
        tvName.setText(Prefs.read(activity, USER_FIRST_NAME) + " " + Prefs.read(activity, USER_LAST_NAME));
    }

    /**
     * Copies the card into the views, or shows the loader while no card is known.
     */
    private void setupCard() {
        if (card != null) {
            ((TextView) rootView.findViewById(R.id.tv_profile_card_name)).setText(card.getCardData().getCardType());
            ((TextView) rootView.findViewById(R.id.tv_profile_card_mask)).setText(card.getCardData().getMaskedNumber().substring(9, card.getCardData().getMaskedNumber().length()));
            tvAddCard.setVisibility(View.GONE);
            cardHolder.setVisibility(View.VISIBLE);
            llCardLoaderHolder.setVisibility(View.GONE);
        } else {
            // With no cached card, nothing is known yet, so the loader shows instead of the
            // add-card prompt until the server replies.
            llCardLoaderHolder.setVisibility(View.VISIBLE);
            tvAddCard.setVisibility(View.GONE);
            cardHolder.setVisibility(View.GONE);
        }
    }

    private void fetchCardFromCache() {
        // The anonymous TypeToken subclass carries the generic type that the cache reader needs to
        // deserialise a CardMessageResponse.
        card = Prefs.readCache(getActivity(), CACHE_CREDIT_CARD, new TypeToken<CardMessageResponse>() {
        });
    }

    private void setupData() {
        // Fills the views from stored preferences so they show values before the user-data request
        // returns.
        tvName.setText(Prefs.read(getActivity(), USER_FIRST_NAME) + " " + Prefs.read(getActivity(), USER_LAST_NAME));
        tvThumbsUp.setText(Prefs.read(getActivity(), USER_THUMBS_UP));
        tvThumbsDown.setText(Prefs.read(getActivity(), USER_THUMBS_DOWN));

        // A FAILED value means no stored path: a local file is tried first, then the URL, and
        // otherwise the layout's default image stays.
        if (!Prefs.read(getActivity(), USER_IMG_LOCAL).equals(FAILED)) {
            Picasso.with(activity).load(new File(Prefs.read(getActivity(), USER_IMG_LOCAL))).error(R.drawable.avatar_placeholder).into(imgProfile);
        } else if (!Prefs.read(getActivity(), USER_IMG_URL).equals(FAILED)) {
            ContentManager.loadImage(getActivity(), Prefs.read(getActivity(), USER_IMG_URL), imgProfile);
        }

        // USER_FB is stored as a string; with "false" the cooking-friends button is hidden.
        if(Prefs.read(getActivity(), USER_FB).equals("false")) {
            btnMyCookFriends.setVisibility(View.GONE);
        }
    }

    private void fetchUserData() {
        APIManager.getAPIService(getActivity()).userFetchData(Prefs.read(getActivity(), USER_ACCESS_TOKEN), Prefs.read(getActivity(), USER_ID), callbackUserData);
    }

    private void initializeViews() {
        btnChangePassword = (LinearLayout) rootView.findViewById(R.id.btn_profile_change_password);
        btnChangePassword.setOnClickListener(this);

        // The opposite test to setupData, so change-password and cooking-friends are never both
        // visible: "false" shows change-password only, and any other value shows cooking-friends
        // only.
        if (!Prefs.read(getActivity(), USER_FB).equals("false")) {
            btnChangePassword.setVisibility(View.GONE);
        }

        cardHolder = (LinearLayout) rootView.findViewById(R.id.profile_card_holder);
        tvAddCard = (TextView) rootView.findViewById(R.id.tv_profile_add_card);
        tvAddCard.setVisibility(View.VISIBLE);
        cardHolder.setVisibility(View.GONE);
        // Overrides the VISIBLE set just above, so the prompt starts INVISIBLE and setupCard later
        // decides what shows.
        tvAddCard.setVisibility(View.INVISIBLE);
        btnMyCookFriends = (LinearLayout) rootView.findViewById(R.id.btn_profile_my_cook_friends);
        btnMyCookFriends.setOnClickListener(this);
        btnProfileEdit = (LinearLayout) rootView.findViewById(R.id.btn_profile_edit);
        btnProfileEdit.setOnClickListener(this);
        imgProfile = (ImageView) rootView.findViewById(R.id.img_profile_user);
        tvName = (TextView) rootView.findViewById(R.id.tv_profile_user_name);
        tvThumbsDown = (TextView) rootView.findViewById(R.id.tv_profile_thumbs_down);
        tvThumbsUp = (TextView) rootView.findViewById(R.id.tv_profile_thumbs_up);
        btnAddCard = (LinearLayout) rootView.findViewById(R.id.btn_profile_add_card);
        btnAddCard.setOnClickListener(this);
        llCardLoaderHolder = (LinearLayout) rootView.findViewById(R.id.ll_card_loader_holder);

    }

    /**
     * Repeats setupCard's choice of visible views, then asks the server for the current payment
     * method, handled by callbackCardData.
     */
    private void fetchMyCardData() {
        if (card == null) {
            tvAddCard.setVisibility(View.GONE);
            cardHolder.setVisibility(View.GONE);
            llCardLoaderHolder.setVisibility(View.VISIBLE);

        } else {
            tvAddCard.setVisibility(View.GONE);
            cardHolder.setVisibility(View.VISIBLE);
            llCardLoaderHolder.setVisibility(View.GONE);
        }

        APIManager.getAPIService(getActivity()).getPaymentMethod(Prefs.read(getActivity(), USER_ACCESS_TOKEN), Prefs.read(getActivity(), USER_ID), callbackCardData);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_profile_edit:
                NavigationManager.startActivity(activity, new Intent(getActivity(), EditProfile.class));
                break;
            case R.id.btn_profile_change_password:
                NavigationManager.startActivity(activity, new Intent(getActivity(), ChangePassword.class));
                break;
            case R.id.btn_profile_add_card:
                NavigationManager.startActivity(activity, new Intent(getActivity(), AddChangeCardActivity.class));
                break;
            case R.id.btn_profile_my_cook_friends:
                NavigationManager.startActivity(activity, new Intent(getActivity(), FollowFriends.class).putExtra("myCookingFriends", true));
                break;
            default:
                break;
        }
    }


    /**
     * Replaces the values read from preferences with fresh server data.
     */
    private Callback<UserResponse> callbackUserData = new Callback<UserResponse>() {
        @Override
        public void success(UserResponse userResponse, Response response) {
            if (isInForeground()) {
                // Appending "" turns the numeric counts into strings for setText.
                tvThumbsUp.setText(userResponse.getThumbsRate().getThumbsUp() + "");
                tvThumbsDown.setText(userResponse.getThumbsRate().getThumbsDown() + "");
                tvName.setText(userResponse.getFirstName() + " " + userResponse.getLastName());

                // Any value other than 1 is stored as "0"; ProfileCookTab reads these strings the
                // next time its view is created.
                if (userResponse.getIsCook() == 1) {
                    Prefs.saveToPreferences(activity, "isCook", "1");
                } else {
                    Prefs.saveToPreferences(activity, "isCook", "0");
                }

                if (userResponse.getIsCookRequestSent() == 1) {
                    Prefs.saveToPreferences(activity, "isCookRequestSent", "1");
                } else {
                    Prefs.saveToPreferences(activity, "isCookRequestSent", "0");
                }

                // Built even when the stored path is FAILED; it is used only after that case has
                // been ruled out below.
                File file = new File(Prefs.read(getActivity(), USER_IMG_LOCAL));

                // Prefer the locally stored photo when it matches the one on the server
                if (userResponse.getProfilePhotos() != null && !userResponse.getProfilePhotos().isEmpty()) {
                    if (!Prefs.read(getActivity(), USER_IMG_LOCAL).equals(FAILED)) {
                        // Matches by file name: a stored path "/x/y/abc.jpg" gives "/abc.jpg", and
                        // the local file is used only if the server URL contains that name and the
                        // file exists. This needs a stored path containing "/".
                        if (userResponse.getProfilePhotos().get(0).getOriginal().contains(Prefs.read(getActivity(), USER_IMG_LOCAL).substring(Prefs.read(getActivity(), USER_IMG_LOCAL).lastIndexOf("/"), Prefs.read(getActivity(), USER_IMG_LOCAL).length())) && file != null && file.exists()) {
                            Picasso.with(activity).load(file).error(R.drawable.avatar_placeholder).into(imgProfile);
                        } else {
                            // The local copy is missing or differs from the server photo, so the
                            // server URL is loaded.
                            ContentManager.loadImage(getActivity(), userResponse.getProfilePhotos().get(0).getOriginal(), imgProfile);
                        }
                    } else {
                        ContentManager.loadImage(getActivity(), userResponse.getProfilePhotos().get(0).getOriginal(), imgProfile);
                    }
                }
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                APIManager.handleFailure(activity, error);
            }
        }
    };

    /**
     * Applies the server's answer about the payment card and keeps the cache in step with it.
     */
    private Callback<CardMessageResponse> callbackCardData = new Callback<CardMessageResponse>() {
        @Override
        public void success(CardMessageResponse cardMessageResponse, Response response) {
            if (isInForeground()) {
                // A null body, or one without card data, means the user has no card, so the
                // add-card prompt is shown.
                if (cardMessageResponse != null && cardMessageResponse.getCardData() != null) {
                    card = cardMessageResponse;
                    // Caching the card lets the next onResume show it before this request returns.
                    Prefs.storeCache(getActivity(), card, CACHE_CREDIT_CARD);
                    ((TextView) rootView.findViewById(R.id.tv_profile_card_name)).setText(cardMessageResponse.getCardData().getCardType());
                    ((TextView) rootView.findViewById(R.id.tv_profile_card_mask)).setText(cardMessageResponse.getCardData().getMaskedNumber().substring(9, cardMessageResponse.getCardData().getMaskedNumber().length()));
                    tvAddCard.setVisibility(View.GONE);
                    cardHolder.setVisibility(View.VISIBLE);

                } else {
                    // The card is gone, so the field and the cache forget it too.
                    card = null;
                    Prefs.remove(getActivity(), CACHE_CREDIT_CARD);
                    tvAddCard.setVisibility(View.VISIBLE);
                    cardHolder.setVisibility(View.GONE);
                }
                // The loader is hidden on both paths, because the server has answered.
                llCardLoaderHolder.setVisibility(View.GONE);

            }
        }

        @Override
        public void failure(RetrofitError error) {
            // Keeps the last known card on screen if there is one; otherwise shows the add prompt.
            // The loader is hidden in both cases.
            if (isInForeground()) {
                APIManager.handleFailure(activity, error);
                if (card != null) {
                    cardHolder.setVisibility(View.VISIBLE);
                    llCardLoaderHolder.setVisibility(View.GONE);
                    tvAddCard.setVisibility(View.GONE);
                } else {
                    cardHolder.setVisibility(View.GONE);
                    llCardLoaderHolder.setVisibility(View.GONE);
                    tvAddCard.setVisibility(View.VISIBLE);
                }
            }
        }
    };
}
