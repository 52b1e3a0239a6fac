/*
 * Lists mutual interests in the same row layout used for mutual friends, showing each interest's
 * name and image. Images load through Picasso, and the logo is shown when there is no URL or the
 * load fails.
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
import hr.valviro.appetit.models.MutualInterestsItem;

import java.util.List;

public class RecyclerViewInterestsAdapter extends RecyclerView.Adapter<RecyclerViewInterestsAdapter.FbFriendsViewHolder> {

    private Context context;
    private List<MutualInterestsItem> mutualInterests;

    public RecyclerViewInterestsAdapter(Context context, List<MutualInterestsItem> mutualInterests) {
        this.context = context;
        this.mutualInterests = mutualInterests;
    }

    @Override
    public FbFriendsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_mutual_friend_row, parent, false);
        return new FbFriendsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FbFriendsViewHolder holder, int position) {

        // A null name leaves the row's text as it already was.
        if (mutualInterests.get(position).getName() != null)
            holder.tvName.setText(mutualInterests.get(position).getName());

        // fit() and centerCrop() scale the image to fill the view and crop the overflow. error()
        // puts the logo in place when loading fails.
        if (mutualInterests.get(position).getImageUrl() != null)
            Picasso.with(context).load(mutualInterests.get(position).getImageUrl())
                    .error(R.drawable.logo)
                    .fit()
                    .centerCrop()
                    .into(holder.ivPicture);

        else
            holder.ivPicture.setImageResource(R.drawable.logo);

    }

    @Override
    public int getItemCount() {
        // One row per interest.
        return mutualInterests.size();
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
