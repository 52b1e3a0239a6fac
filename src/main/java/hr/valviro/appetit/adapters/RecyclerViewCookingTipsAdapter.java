/*
 * Shows cooking tips as RecyclerView rows, each with a title and the tip's first image, or a
 * placeholder drawable when there is none. onCreateViewHolder inflates a row and sizes the tip
 * container and image to 16:9 once per holder. onBindViewHolder fills the title and image for each
 * position. Row taps go with their position to a listener set through setOnItemClickListener, if
 * one is set.
 */
package hr.valviro.appetit.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hr.valviro.appetit.R;
import hr.valviro.appetit.helper.ContentManager;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.models.CookingTipsResponse;

import java.util.List;

public class RecyclerViewCookingTipsAdapter extends RecyclerView.Adapter<RecyclerViewCookingTipsAdapter.CookingTipsViewHolder> {

    /**
     * Tip items held by reference and read on every bind and count; the caller must notify the
     * adapter after changing the list.
     */
    private List<CookingTipsResponse.CookingTipsItem> tips;
    private Context context;
    private OnItemClickListener onItemClickListener;


    public RecyclerViewCookingTipsAdapter(Context context, List<CookingTipsResponse.CookingTipsItem> tips) {
        this.context = context;
        this.tips = tips;
    }

    @Override
    public CookingTipsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(context).inflate(R.layout.item_cooking_tips_row, parent, false);
        CookingTipsViewHolder cookingTipsViewHolder = new CookingTipsViewHolder(view);
        // Sizing is done at creation, not at bind, so a recycled holder keeps the size it got when
        // inflated; 10 is passed to Helper as the margin value.
        Helper.setRatio16By9WithMargin(context, cookingTipsViewHolder.tipHolder, 10);
        Helper.setRatio16By9WithMargin(context, cookingTipsViewHolder.ivImage, 10);
        return cookingTipsViewHolder;
    }

    @Override
    public void onBindViewHolder(final CookingTipsViewHolder holder, final int position) {
        holder.tvName.setText(tips.get(position).getTitle());
        // The && short-circuits, so get(0) runs only when the list is non-empty. A null first entry
        // falls back to the placeholder. The placeholder also clears an image left over from a
        // recycled row.
        if (tips.get(position).getImages() != null && !tips.get(position).getImages().isEmpty() && tips.get(position).getImages().get(0) != null) {
            ContentManager.loadImage(context, tips.get(position).getImages().get(0).getOriginal(), holder.ivImage);
        } else {
            holder.ivImage.setImageResource(R.drawable.avatar_placeholder);
        }

        // A new click listener is made on each bind so it captures the current position.
        holder.itemView.setOnClickListener(onClickListener(position));
    }

    @Override
    public int getItemCount() {
        return tips.size();
    }

    private View.OnClickListener onClickListener(final int position) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener registered, the tap does nothing.
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(v, position);
                }
            }
        };
    }

    public void setOnItemClickListener(final OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Receives the tapped row view and the position it was bound to.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Holds the title, image and container views, found once in the inflated row.
     */
    public class CookingTipsViewHolder extends RecyclerView.ViewHolder {
        public TextView tvName;
        public ImageView ivImage;
        public RelativeLayout tipHolder;

        public CookingTipsViewHolder(View itemView) {
            super(itemView);
            this.tvName = (TextView) itemView.findViewById(R.id.tv_tip_name);
            this.ivImage = (ImageView) itemView.findViewById(R.id.iv_tip_image);
            this.tipHolder = (RelativeLayout) itemView.findViewById(R.id.cooking_tip_holder);

        }
    }
}
