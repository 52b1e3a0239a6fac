/*
 * Binds a list of MealListItem entries to cook-history rows in a RecyclerView. Each row shows the
 * title, rating, meal photo and, when present, the date, price and sold portions.
 * onCreateViewHolder inflates a row and sizes its container and image to 16:9 once per holder.
 * onBindViewHolder fills those cached views for a position on every bind, choosing the date text
 * by build flavor and showing or hiding the date, price and portions blocks by the day read from
 * the start string. Row taps go with their position to an optional listener set through
 * setOnItemClickListener.
 */
package hr.valviro.appetit.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import hr.valviro.appetit.BuildConfig;
import hr.valviro.appetit.R;
import hr.valviro.appetit.helper.Constants;
import hr.valviro.appetit.helper.ContentManager;
import hr.valviro.appetit.helper.DateTimeHelper;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.models.MealListItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Implements Constants so DATE_FORMAT and FLAVOR_ZAGREB can be used without qualification.
 */
public class RecyclerViewCookHistoryAdapter extends RecyclerView.Adapter<RecyclerViewCookHistoryAdapter.CookHistoryViewHolder> implements Constants {

    /**
     * Held by reference, not copied, and read on every bind and count, so the caller must notify
     * the adapter after changing it.
     */
    private List<MealListItem> cookHistory;
    private Context context;
    /**
     * Null until setOnItemClickListener is called, and taps are ignored while it stays null.
     */
    private OnItemClickListener onItemClickListener;


    public RecyclerViewCookHistoryAdapter(Context context, List<MealListItem> cookHistory) {
        this.context = context;
        this.cookHistory = cookHistory;
    }

    @Override
    public CookHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(context).inflate(R.layout.item_cook_row, parent, false);
        CookHistoryViewHolder cookHistoryViewHolder = new CookHistoryViewHolder(view);
        // Sizing is done at creation rather than in binding, so it runs once per inflated row; 10
        // is passed to Helper as the margin value.
        Helper.setRatio16By9WithMargin(context, cookHistoryViewHolder.rlHolder, 10);
        Helper.setRatio16By9WithMargin(context, cookHistoryViewHolder.ivMeal, 10);

        return cookHistoryViewHolder;
    }

    @Override
    public void onBindViewHolder(CookHistoryViewHolder holder, final int position) {
        MealListItem meal = cookHistory.get(position);
        Date dateTimeStart = null;
        // A new formatter is built on each bind to parse the start string with the shared
        // DATE_FORMAT pattern; a parse failure is only printed.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        try {
            dateTimeStart = sdf.parse(meal.getDateTimeStart());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // The "EEE" pattern yields the short weekday name in the default locale, used in the
        // parenthesised part of the non-Zagreb label.
        SimpleDateFormat format = new SimpleDateFormat("EEE");
        String day = format.format(dateTimeStart);
        // The day of month is read straight from characters 8 and 9 of the raw start string, not
        // from the parsed Date, so "05" there gives 5; a day of 0 takes the else branch.
        int dayOfMonth = Integer.parseInt(meal.getDateTimeStart().substring(8, 10));
        if (dayOfMonth > 0) {
            // Build flavor check
            if(BuildConfig.FLAVOR.equals(FLAVOR_ZAGREB))
            {
                holder.tvDate.setText(DateTimeHelper.getRelativeDateWithDaynameFormatted(context,meal.getDateTimeStart()));
            } else {
                // Characters 5 and 6 hold the month number, which Helper turns into a name; with
                // month name M, day 5 and weekday W the label reads "M 5 (W)".
                String mealDateTimeMonth = Helper.getMonthName(Integer.parseInt(meal.getDateTimeStart().substring(5, 7)));
                holder.tvDate.setText(mealDateTimeMonth + " " + dayOfMonth + " (" + day + ")");
            }
            // Concatenating with an empty string turns the price into text with no number or
            // currency formatting.
            holder.tvPrice.setText(meal.getPrice() + "");
            holder.tvPortions.setText(meal.getNumberOfSoldPortions() + " " + context.getString(R.string.sold_portions));

            // VISIBLE is set explicitly because a recycled holder may have been hidden by the else
            // branch for an earlier item.
            holder.llDate.setVisibility(View.VISIBLE);
            holder.llPortions.setVisibility(View.VISIBLE);
            holder.rlPriceHolder.setVisibility(View.VISIBLE);
        } else {
            // The texts are cleared and the blocks made INVISIBLE rather than GONE, so they keep
            // their space in the row.
            holder.tvDate.setText("");
            holder.tvPrice.setText("");
            holder.tvPortions.setText("");

            holder.llDate.setVisibility(View.INVISIBLE);
            holder.llPortions.setVisibility(View.INVISIBLE);
            holder.rlPriceHolder.setVisibility(View.INVISIBLE);
        }

        holder.tvName.setText(meal.getTitle());
        // The rating is shown with one decimal in the default locale, so 4.25 gives "4.3" where a
        // point is the decimal separator.
        holder.tvRating.setText(String.format("%.1f", meal.getAverageMealRate()));
        // The status icon is hidden on every bind in this list.
        holder.ivStatus.setVisibility(View.INVISIBLE);

        if (meal.getPhotos() != null && !meal.getPhotos().isEmpty()) {
            // Load main meal image
            ContentManager.loadImage(context, meal.getPhotos().get(0).getOriginal(), holder.ivMeal);
            // Put all the images in cache
            for (int i = 0; i < meal.getPhotos().size(); i++) {
                // fetch() downloads each photo, including the first one already shown, into
                // Picasso's cache without a target view.
                Picasso.with(context).load(meal.getPhotos().get(i).getOriginal()).fetch();
            }
        }

        // A new listener is made on each bind so it carries the position this holder is bound to
        // now.
        holder.itemView.setOnClickListener(onClickListener(position));
    }

    @Override
    public int getItemCount() {
        return cookHistory.size();
    }

    private View.OnClickListener onClickListener(final int position) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops taps that arrive before a listener has been registered.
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
     * An inner class, so each holder keeps a reference to its adapter; all row views are looked up
     * once here so binding avoids repeated findViewById calls.
     */
    public class CookHistoryViewHolder extends RecyclerView.ViewHolder {
        public TextView tvName, tvDate, tvPortions, tvRating, tvPrice;
        public ImageView ivStatus, ivMeal;
        public RelativeLayout rlHolder;
        public RelativeLayout rlPriceHolder;
        public LinearLayout llDate, llPortions;

        public CookHistoryViewHolder(View itemView) {
            super(itemView);
            this.tvName = (TextView) itemView.findViewById(R.id.item_tv_cook_history_meal_name);
            this.tvDate = (TextView) itemView.findViewById(R.id.item_tv_cook_history_date);
            this.tvPortions = (TextView) itemView.findViewById(R.id.item_tv_cook_history_portions);
            this.tvRating = (TextView) itemView.findViewById(R.id.item_tv_cook_history_meal_rating);
            this.tvPrice = (TextView) itemView.findViewById(R.id.item_tv_cook_history_meal_price);

            this.ivStatus = (ImageView) itemView.findViewById(R.id.item_iv_cook_history_meal_status);
            this.ivMeal = (ImageView) itemView.findViewById(R.id.item_iv_cook_history_meal_image);

            this.rlHolder = (RelativeLayout) itemView.findViewById(R.id.rl_cook_item_holder);
            this.rlPriceHolder = (RelativeLayout) itemView.findViewById(R.id.item_rl_cook_meal_price);
            this.llDate = (LinearLayout) itemView.findViewById(R.id.item_date_cook_meal);
            this.llPortions = (LinearLayout) itemView.findViewById(R.id.item_portions_cook_meal);

        }
    }
}
