/*
 * Read-only list of users showing a name and a picture. For each, it picks the first field that is
 * present. Nothing is sent or changed; the adapter only reads the list it was given.
 */
package hr.valviro.appetit.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import hr.valviro.appetit.R;
import hr.valviro.appetit.helper.ContentManager;
import hr.valviro.appetit.models.UserResponse;

import java.util.List;

public class RecyclerViewFbFriendsAdapter extends RecyclerView.Adapter<RecyclerViewFbFriendsAdapter.FbFriendsViewHolder> {

    private Context context;
    private List<UserResponse> fbFriends;

    public RecyclerViewFbFriendsAdapter(Context context, List<UserResponse> fbFriends) {
        this.context = context;
        this.fbFriends = fbFriends;
    }

    @Override
    public FbFriendsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_mutual_friend_row, parent, false);
        return new FbFriendsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FbFriendsViewHolder holder, int position) {

        // A null list entry is skipped, so its row keeps whatever its views already hold.
        if (fbFriends.get(position)!=null) {
            // Prefers the single name field. Otherwise it uses "first last" only when both parts
            // are non-null. If all are missing, the text is left as it was.
            if (fbFriends.get(position).getName()!=null)
                holder.tvName.setText(fbFriends.get(position).getName());
            else if ((fbFriends.get(position).getFirstName()!=null)&&(fbFriends.get(position).getLastName()!=null))
                holder.tvName.setText(fbFriends.get(position).getFirstName()+" "+fbFriends.get(position).getLastName());

            // Order of choice: the direct photo URL, then the first profile photo's original URL,
            // then the placeholder image.
            if (fbFriends.get(position).getPhoto()!=null)
                ContentManager.loadImage(context, fbFriends.get(position).getPhoto(), holder.ivPicture);
            else if (fbFriends.get(position).getProfilePhotos()!=null && !fbFriends.get(position).getProfilePhotos().isEmpty())
                ContentManager.loadImage(context, fbFriends.get(position).getProfilePhotos().get(0).getOriginal(), holder.ivPicture);
            else
                holder.ivPicture.setImageResource(R.drawable.avatar_placeholder);
        }
    }

    @Override
    public int getItemCount() {
        // One row per entry, null entries included.
        return fbFriends.size();
    }

    public class FbFriendsViewHolder extends RecyclerView.ViewHolder {

        public TextView tvName;
        public ImageView ivPicture;

        public FbFriendsViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.item_tv_facebook_friend_name);
            ivPicture = (ImageView) itemView.findViewById(R.id.item_iv_facebook_friend_image);
        }
    }
}
