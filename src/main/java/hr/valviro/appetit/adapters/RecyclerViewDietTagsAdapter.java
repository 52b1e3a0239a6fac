/*
 * Shows diet tags as rows that toggle a selection flag when tapped. onBindViewHolder sets the tag
 * name and, from the item's isSelected flag, either shows the check icon with the appetit_logo
 * text color or hides it with a fixed hex color. A tap flips the flag on the DietListItem itself
 * and rebinds that row, so the selection state lives in the list objects passed to the
 * constructor.
 */
package hr.valviro.appetit.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import hr.valviro.appetit.R;
import hr.valviro.appetit.models.DietListItem;

import java.util.List;

public class RecyclerViewDietTagsAdapter extends RecyclerView.Adapter<RecyclerViewDietTagsAdapter.DietViewHolder> {

    /**
     * Items are changed in place by taps, so this list always holds the current selection.
     */
    private List<DietListItem> diets;
    private Context context;
    private OnItemClickListener onItemClickListener;


    public RecyclerViewDietTagsAdapter(Context context, List<DietListItem> diets) {
        this.context = context;
        this.diets = diets;
    }

    @Override
    public DietViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the parent's context; the stored context is used only to resolve the color
        // resource while binding.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_diet_tag_row, parent, false);
        return new DietViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DietViewHolder holder, final int position) {

        final DietListItem diet = diets.get(position);

        holder.name.setText(diet.getName());

        // Any failure while applying visibility or color is printed and binding goes on, with the
        // name text already set.
        try {
            if (diet.isSelected()) {
                holder.ivCheck.setVisibility(View.VISIBLE);
                holder.name.setTextColor(context.getResources().getColor(R.color.appetit_logo));
            } else {
                // GONE, unlike INVISIBLE, frees the icon's space in the row.
                holder.ivCheck.setVisibility(View.GONE);
                holder.name.setTextColor(Color.parseColor("#A2A2A2"));
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the flag and rebinds only this row, which reruns the branch above to
                // update icon and color; the position is the one captured at bind time.
                diet.setSelected(!diet.isSelected());
                notifyItemChanged(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return diets.size();
    }

    private View.OnClickListener onClickListener(final int position) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
     * A static nested class, so holders keep no reference to the adapter.
     */
    public static class DietViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public ImageView ivCheck;

        public DietViewHolder(View itemView) {
            super(itemView);
            this.name = (TextView) itemView.findViewById(R.id.tv_item_diet_tag_name);
            this.ivCheck = (ImageView) itemView.findViewById(R.id.img_item_diet_tag_check);

        }
    }
}
