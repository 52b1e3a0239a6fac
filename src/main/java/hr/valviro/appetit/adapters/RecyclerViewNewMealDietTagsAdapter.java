/*
 * Shows the names of the selected diets as a list of text rows, one DietListItem per row. The
 * holder caches the name view, and binding only sets its text. The adapter keeps the caller's list
 * object, so changes to that list show up after a notify call.
 */
package hr.valviro.appetit.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hr.valviro.appetit.R;
import hr.valviro.appetit.models.DietListItem;

import java.util.List;

public class RecyclerViewNewMealDietTagsAdapter extends RecyclerView.Adapter<RecyclerViewNewMealDietTagsAdapter.DietViewHolder> {

    private List<DietListItem> diets;

    public static class DietViewHolder extends RecyclerView.ViewHolder {
        public TextView name;

        public DietViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.tv_new_meal_diet_tag_selected_name);
        }
    }

    public RecyclerViewNewMealDietTagsAdapter(List<DietListItem> diets) {
        this.diets = diets;
    }

    @Override
    public DietViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. The parent's context
        // supplies the inflater, so no Context is stored.
        View diet = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_diet_tags_selected_row, parent, false);
        return new DietViewHolder(diet);
    }

    @Override
    public void onBindViewHolder(DietViewHolder holder, int position) {
        DietListItem diet = diets.get(position);
        // Every bind overwrites the text, so a recycled row never keeps an earlier diet name.
        holder.name.setText(diet.getName());
    }

    @Override
    public int getItemCount() {
        // Counts the same list that onBindViewHolder reads, so the positions always fall within
        // it.
        return diets.size();
    }

}
