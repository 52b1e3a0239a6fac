/*
 * Binds active cook request items to RecyclerView rows that show the requesting user's full name,
 * formatted distance, address and profile photo. onCreateViewHolder inflates the row and the
 * holder caches its four views. onBindViewHolder fills them from the item's user on each bind. A
 * row tap is passed with its position to an optional listener registered through
 * setOnItemClickListener.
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
import hr.valviro.appetit.models.CookRequestsActiveResponse;

import java.util.List;

public class RecyclerViewCookRequestsAdapter extends RecyclerView.Adapter<RecyclerViewCookRequestsAdapter.CookRequestsViewHolder> {

    /**
     * Nested CookRequestItem entries held by reference; the caller must notify the adapter after
     * changing the list.
     */
    private List<CookRequestsActiveResponse.CookRequests.CookRequestItem> cookRequests;
    private Context context;
    private OnItemClickListener onItemClickListener;


    public RecyclerViewCookRequestsAdapter(Context context, List<CookRequestsActiveResponse.CookRequests.CookRequestItem> cookRequests) {
        this.context = context;
        this.cookRequests = cookRequests;
    }

    @Override
    public CookRequestsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(context).inflate(R.layout.item_cook_request_requests_row, parent, false);
        return new CookRequestsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CookRequestsViewHolder holder, final int position) {
        CookRequestsActiveResponse.CookRequests.CookRequestItem cookRequest = cookRequests.get(position);
        // First and last name are joined by one space; getUser() is dereferenced for each field
        // without a check, so every item needs a non-null user.
        holder.tvName.setText(cookRequest.getUser().getFirstName() + " " + cookRequest.getUser().getLastName());
        holder.tvDistance.setText(cookRequest.getUser().getDistanceFormatted());
        holder.tvAddress.setText(cookRequest.getUser().getAddress());
        // The list must be both non-null and non-empty before index 0 is read, and only the first
        // profile photo is shown.
        if (cookRequest.getUser().getProfilePhotos() != null && !cookRequest.getUser().getProfilePhotos().isEmpty()) {
            ContentManager.loadImage(context, cookRequest.getUser().getProfilePhotos().get(0).getOriginal(), holder.ivImage);
        } else {
            // The placeholder also replaces a photo left over from a recycled row, so each bind
            // sets some image.
            holder.ivImage.setImageResource(R.drawable.avatar_placeholder);
        }

        // Each bind installs a fresh listener that carries this row's current position.
        holder.itemView.setOnClickListener(onClickListener(position));
    }

    @Override
    public int getItemCount() {
        return cookRequests.size();
    }

    private View.OnClickListener onClickListener(final int position) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps made before setOnItemClickListener is called are dropped.
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(v, position);
                }
            }
        };
    }

    public void setOnItemClickListener(final OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Caches the name, distance, address and image views, looked up once per inflated row.
     */
    public class CookRequestsViewHolder extends RecyclerView.ViewHolder {
        public TextView tvName;
        public TextView tvDistance;
        public TextView tvAddress;
        public ImageView ivImage;

        public CookRequestsViewHolder(View itemView) {
            super(itemView);
            this.tvName = (TextView) itemView.findViewById(R.id.item_tv_cook_request_name);
            this.tvDistance = (TextView) itemView.findViewById(R.id.item_tv_cook_request_distance);
            this.tvAddress = (TextView) itemView.findViewById(R.id.item_tv_cook_request_address);
            this.ivImage = (ImageView) itemView.findViewById(R.id.item_iv_cook_request_image);

        }
    }
}
