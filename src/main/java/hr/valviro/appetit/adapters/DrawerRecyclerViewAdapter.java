package hr.valviro.appetit.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import hr.valviro.appetit.R;
import hr.valviro.appetit.models.DrawerRow;

import java.util.List;

/**
 * Rows of the navigation drawer: an icon and a title each. The selected row is marked selected
 * (its icon selector shows the active state) and its title takes the app colour. A loading row
 * shows a small progress bar in place of its icon.
 */
public class DrawerRecyclerViewAdapter extends RecyclerView.Adapter<DrawerRecyclerViewAdapter.DrawerViewHolder> {

    public interface ClickListener {
        void itemClicked(View view, int position);
    }

    private Context context;
    private List<DrawerRow> rows;
    private ClickListener clickListener;
    // -1 means no row is selected.
    private int selectedPosition = -1;

    public DrawerRecyclerViewAdapter(Context context, List<DrawerRow> rows) {
        this.context = context;
        this.rows = rows;
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Marks the row at this position as the selected one; -1 clears the selection.
     */
    public void selectItem(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public DrawerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_drawer_row, parent, false);
        return new DrawerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DrawerViewHolder holder, int position) {
        DrawerRow row = rows.get(position);
        holder.title.setText(row.title);
        holder.icon.setImageResource(row.iconId);
        holder.icon.setVisibility(row.isLoading() ? View.INVISIBLE : View.VISIBLE);
        holder.progressBar.setVisibility(row.isLoading() ? View.VISIBLE : View.GONE);

        boolean selected = position == selectedPosition;
        holder.itemView.setSelected(selected);
        if (selected) {
            holder.title.setTextColor(context.getResources().getColor(R.color.appetit_logo));
        } else {
            holder.title.setTextColor(Color.parseColor("#A2A2A2"));
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    class DrawerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView icon;
        TextView title;
        ProgressBar progressBar;

        DrawerViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.image);
            title = (TextView) itemView.findViewById(R.id.title);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                clickListener.itemClicked(v, getAdapterPosition());
            }
        }
    }
}
