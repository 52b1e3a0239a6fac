/*
 * Lists users with follow and unfollow buttons, swapping the buttons at once when tapped and then
 * sending followCook or unfollowCook. Both requests use the access token and user id read from
 * Prefs. The host activity must implement both callback interfaces, because the constructor casts
 * it to each one. A successful reply reports the tapped row position back to that activity. A
 * failed reply rebinds every row from the list and passes the error to APIManager.handleFailure.
 * The adapter never changes a user's followed flag itself; the buttons are redrawn from
 * getIsFollowed on each bind.
 */
package hr.valviro.appetit.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import hr.valviro.appetit.R;
import hr.valviro.appetit.activities.BaseActivity;
import hr.valviro.appetit.api.APIManager;
import hr.valviro.appetit.helper.Constants;
import hr.valviro.appetit.helper.ContentManager;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.models.FollowedCookResponse;
import hr.valviro.appetit.models.KeyMessageResponse;
import hr.valviro.appetit.models.UserResponse;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RecyclerViewFbCooksAdapter extends RecyclerView.Adapter<RecyclerViewFbCooksAdapter.FbFriendsViewHolder> implements Constants {

    private BaseActivity activity;
    private List<UserResponse> fbFriends;

    private String followId;
    private String unfollowId;
    /**
     * Both callback fields point to the same activity object, cast in the constructor.
     */
    private FollowedCallback followedCallback;
    private UnfollowedCallback unfollowedCallback;

    /**
     * Called with the adapter position the row had when it was bound, not a user id.
     */
    public interface FollowedCallback{
        void onFbCookFollowed(int position);
    }

    public interface UnfollowedCallback{
        void onFbCookUnfollowed(int position);
    }

    /**
     * Each request gets its own callback with the row it was sent for, so a second tap before the
     * reply can't change which row is reported. On success the host activity is told which row
     * was followed. When the activity is not in the foreground the result is ignored.
     */
    private Callback<FollowedCookResponse> callbackFollowed(final int clickedPosition) {
        return new Callback<FollowedCookResponse>() {
            @Override
            public void success(FollowedCookResponse followedCookResponse, Response response) {
                if (activity.isInForeground()) {
                    followedCallback.onFbCookFollowed(clickedPosition);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (activity.isInForeground()) {
                    // Rebinding lets onBindViewHolder set the buttons again from getIsFollowed,
                    // which the tap did not change. This undoes the early button swap.
                    notifyDataSetChanged();
                    APIManager.handleFailure(activity, error);
                }
            }
        };
    }

    /**
     * Counterpart of callbackFollowed for unfollowing. The position is captured per request in the
     * same way, and success goes to UnfollowedCallback.
     */
    private Callback<KeyMessageResponse> callbackUnfollowed(final int clickedPosition) {
        return new Callback<KeyMessageResponse>() {
            @Override
            public void success(KeyMessageResponse keyMessageResponse, Response response) {
                if (activity.isInForeground()) {
                    unfollowedCallback.onFbCookUnfollowed(clickedPosition);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (activity.isInForeground()) {
                    notifyDataSetChanged();
                    APIManager.handleFailure(activity, error);
                }
            }
        };
    }

    public RecyclerViewFbCooksAdapter(BaseActivity activity, List<UserResponse> fbCooks) {
        this.activity = activity;
        this.fbFriends = fbCooks;
        // A ClassCastException is thrown here if the activity does not implement both
        // FollowedCallback and UnfollowedCallback.
        this.followedCallback = (FollowedCallback)activity;
        this.unfollowedCallback = (UnfollowedCallback)activity;
    }

    @Override
    public FbFriendsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_follow_friend_row, parent, false);
        return new FbFriendsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final FbFriendsViewHolder holder, final int position) {
        if (fbFriends.get(position)!=null) {
            holder.tvName.setText(fbFriends.get(position).getFirstName()+ " "+fbFriends.get(position).getLastName());
        }

        // Uses the original-size URL of the first profile photo. Otherwise the placeholder is set,
        // which also clears a picture left by the user a recycled row showed before.
        if (fbFriends.get(position).getProfilePhotos()!=null && !fbFriends.get(position).getProfilePhotos().isEmpty())
            ContentManager.loadImage(activity, fbFriends.get(position).getProfilePhotos().get(0).getOriginal(), holder.ivPicture);
        else
            holder.ivPicture.setImageResource(R.drawable.avatar_placeholder);

        // A value of 1 means followed. The swap runs only when the wrong button is visible. For
        // example, a fresh holder has both visible, so isFollowed 1 hides Follow and shows the
        // heart, while 0 hides the heart and shows Follow.
        if (fbFriends.get(position).getIsFollowed() == 1) {
            if (holder.btnFollow.getVisibility() == View.VISIBLE) {
                holder.btnFollow.setVisibility(View.INVISIBLE);
                holder.btnFollow.setEnabled(false);

                holder.btnHeartUnfollow.setVisibility(View.VISIBLE);
                holder.btnHeartUnfollow.setEnabled(true);
            }
        } else {
            if (holder.btnHeartUnfollow.getVisibility() == View.VISIBLE) {
                holder.btnHeartUnfollow.setVisibility(View.INVISIBLE);
                holder.btnHeartUnfollow.setEnabled(false);

                holder.btnFollow.setVisibility(View.VISIBLE);
                holder.btnFollow.setEnabled(true);
            }
        }

        // Shows the unfollow button before the request goes out; callbackFollowed reports this
        // row.
        holder.btnFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Helper.showUnfollowButton(holder.btnFollow, holder.btnHeartUnfollow);
                holder.btnFollow.setEnabled(false);
                holder.btnHeartUnfollow.setEnabled(true);

                // The id comes from the position captured at bind time, so the request targets the
                // user this row showed when it was bound.
                followId = fbFriends.get(position).getId();
                APIManager.getAPIService(activity).followCook(Prefs.read(activity, USER_ACCESS_TOKEN), Prefs.read(activity, USER_ID),
                        fbFriends.get(position).getId(), callbackFollowed(position));
            }
        });

        // Mirror of the follow tap: the follow button returns first, then unfollowCook is called
        // and callbackUnfollowed reports this row.
        holder.btnHeartUnfollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Helper.showFollowButton(holder.btnFollow, holder.btnHeartUnfollow);
                holder.btnFollow.setEnabled(true);
                holder.btnHeartUnfollow.setEnabled(false);

                unfollowId = fbFriends.get(position).getId();
                // Token and user id are read from Prefs on each tap, so the values current at that
                // moment are used.
                APIManager.getAPIService(activity).unfollowCook(Prefs.read(activity, USER_ACCESS_TOKEN), Prefs.read(activity, USER_ID),
                        fbFriends.get(position).getId(), callbackUnfollowed(position));
            }
        });
    }

    @Override
    public int getItemCount() {
        // One row per user in the list.
        return fbFriends.size();
    }

    public class FbFriendsViewHolder extends RecyclerView.ViewHolder {

        public TextView tvName;
        public ImageView ivPicture;
        public Button btnHeartUnfollow;
        public Button btnFollow;

        public FbFriendsViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.friend_name);
            ivPicture = (ImageView) itemView.findViewById(R.id.friend_image);

            btnHeartUnfollow = (Button) itemView.findViewById(R.id.btn_item_cook_unfollow);
            btnFollow = (Button) itemView.findViewById(R.id.btn_item_cook_follow);

            // Both buttons start visible so that the first bind's visibility checks in
            // onBindViewHolder hide whichever one does not match the user.
            btnFollow.setVisibility(View.VISIBLE);
            btnHeartUnfollow.setVisibility(View.VISIBLE);
        }
    }
}
