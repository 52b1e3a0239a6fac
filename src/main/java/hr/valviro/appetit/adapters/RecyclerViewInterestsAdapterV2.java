/*
 * Shows a list of mutual-interest items as rows in the mutual-friend row layout, one row per list
 * element, each with a name and a picture. RecyclerView calls onCreateViewHolder to inflate a row
 * and cache its views in an FbFriendsViewHolder, then onBindViewHolder to fill those views for a
 * position. getItemCount and each bind read the list the constructor was given.
 */
package hr.valviro.appetit.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import hr.valviro.appetit.R;
import hr.valviro.appetit.models.MutualInterestsItemV2;

import java.util.List;

public class RecyclerViewInterestsAdapterV2 extends RecyclerView.Adapter<RecyclerViewInterestsAdapterV2.FbFriendsViewHolder> {

    private Context context;
    private List<MutualInterestsItemV2> mutualInterests;

    public RecyclerViewInterestsAdapterV2(Context context, List<MutualInterestsItemV2> mutualInterests) {
        this.context = context;
        this.mutualInterests = mutualInterests;
    }

    @Override
    public RecyclerViewInterestsAdapterV2.FbFriendsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_mutual_friend_row, parent, false);
        return new FbFriendsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerViewInterestsAdapterV2.FbFriendsViewHolder holder, int position) {

        if (mutualInterests.get(position).getName() != null) {
            holder.tvName.setText(mutualInterests.get(position).getName());
        }

        // Picasso fetches the photo, swaps in the logo if the load fails, and scales it with fit
        // and centerCrop to fill the view's bounds. A null photo skips the request and sets the
        // logo directly.
        if (mutualInterests.get(position).getPhoto() != null) {
            Picasso.with(context).load(mutualInterests.get(position).getPhoto()).error(R.drawable.logo).fit().centerCrop().into(holder.ivPicture);
        } else {
            holder.ivPicture.setImageResource(R.drawable.logo);
        }
    }

    @Override
    public int getItemCount() {
        return mutualInterests.size();
    }

    public class FbFriendsViewHolder extends RecyclerView.ViewHolder {

        public TextView tvName;
        public ImageView ivPicture;

        /**
         * Each view is found once here when the row is created, so later binds of this holder only
         * set content.
         */
        public FbFriendsViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.item_tv_facebook_friend_name);
            ivPicture = (ImageView) itemView.findViewById(R.id.item_iv_facebook_friend_image);
        }
    }
}
