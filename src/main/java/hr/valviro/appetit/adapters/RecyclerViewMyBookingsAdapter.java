/*
 * Binds a user's bookings to RecyclerView rows. onCreateViewHolder inflates a row and sizes its
 * image areas once. onBindViewHolder then fills the name, price, start time, first photo, diet
 * tags or description, status icon and rating from the MyBookingsListItem at that position. The
 * adapter keeps the list object it was given rather than a copy, so callers must notify it after
 * changing that list. Row clicks are forwarded to the listener set through setOnItemClickListener,
 * together with the position captured at bind time.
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

import hr.valviro.appetit.BuildConfig;
import hr.valviro.appetit.R;
import hr.valviro.appetit.helper.Constants;
import hr.valviro.appetit.helper.ContentManager;
import hr.valviro.appetit.helper.DateTimeHelper;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.models.DietListItem;
import hr.valviro.appetit.models.MyBookingsListItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Implements Constants so that FLAVOR_ZAGREB, DATE_FORMAT, STATUS_PENDING, TYPE_EAT_OUT and
 * similar values can be used without qualification.
 */
public class RecyclerViewMyBookingsAdapter extends RecyclerView.Adapter<RecyclerViewMyBookingsAdapter.MyBookingsViewHolder> implements Constants {

    private List<MyBookingsListItem> myBookings;
    private Context context;

    /**
     * Stays null until setOnItemClickListener is called, and clicks are ignored while it is null.
     */
    private OnItemClickListener onItemClickListener;

    public RecyclerViewMyBookingsAdapter(Context context, List<MyBookingsListItem> myBookings) {
        this.myBookings = myBookings;
        this.context = context;
    }

    @Override
    public MyBookingsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.item_my_bookings_row, parent, false);
        MyBookingsViewHolder viewHolder = new MyBookingsViewHolder(itemView);

        // The size is set once per holder, not on every bind, because it does not depend on the
        // item, so a recycled row keeps it. Both the holder layout and the image inside it are
        // sized with the same 10 margin.
        Helper.setRatio16By9WithMargin(context, viewHolder.imgMealHolder, 10);
        Helper.setRatio16By9WithMargin(context, viewHolder.imgMeal, 10);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(MyBookingsViewHolder holder, int position) {
        MyBookingsListItem currentItem = myBookings.get(position);

        holder.tvName.setText(currentItem.getMeal().getTitle());
        // Cents in the default locale, e.g. 12.5 gives "12.50", or "12,50" where the locale
        // uses a comma.
        holder.tvPrice.setText(String.format("%.2f", currentItem.getMeal().getPrice()));

        // Build flavour check: only the Zagreb version shows a relative date
        if (BuildConfig.FLAVOR.equals(FLAVOR_ZAGREB)) {

            // In this flavour all formatting is left to DateTimeHelper, and the raw start string
            // is not parsed here.
            holder.tvTime.setText(DateTimeHelper.getRelativeDateWithTimeAndDaynameFormatted(
                    context, currentItem.getMeal().getDateTimeStart()));

        } else {
            // Reads fixed character positions of the start string: 11 to 15 hold the hour and
            // minute, 8 to 9 the day and 5 to 6 the month. A start such as "yyyy-MM-dd 18:30:00"
            // with day "05" and month "03" ends as "18:30h - <month 3 name> 5 (Thu)". The string
            // is parsed with DATE_FORMAT only to get the weekday.
            String res = currentItem.getMeal().getDateTimeStart().substring(11, 16) + "h";
            SimpleDateFormat inFormat = new SimpleDateFormat(DATE_FORMAT);
            Date date = null;
            try {
                date = inFormat.parse(currentItem.getMeal().getDateTimeStart());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Short day-of-week name, e.g. "Thu"
            SimpleDateFormat outFormat = new SimpleDateFormat("EEE");
            String dayOfTheWeek = outFormat.format(date);

            // Integer.parseInt drops a leading zero, so a day of "05" prints as 5.
            int dayOfTheMonth = Integer.parseInt(currentItem.getMeal().getDateTimeStart().substring(8,10));
            // The two month characters become a number, e.g. "03" gives 3, which
            // Helper.getMonthName turns into the shown name.
            String monthName = Helper.getMonthName(Integer.parseInt(currentItem.getMeal().getDateTimeStart().substring(5, 7)));

            res += " - " + monthName + " " + dayOfTheMonth;
            res += " (" + dayOfTheWeek + ")";
            holder.tvTime.setText(res);
        }

        // Only the first photo is shown. With no photo the grey background is set, so a
        // recycled row doesn't keep the previous meal's image.
        if (currentItem.getMeal().getPhotos() != null && !currentItem.getMeal().getPhotos().isEmpty()) {
            ContentManager.loadImage(context, currentItem.getMeal().getPhotos().get(0).getOriginal(), holder.imgMeal);
        } else {
            holder.imgMeal.setImageResource(R.drawable.grey_bg);
        }

        // Diet names are joined with " • ", and no separator follows the last one, so [Vegan,
        // Gluten free] gives "Vegan • Gluten free".
        StringBuilder description = new StringBuilder();
        if (currentItem.getMeal().getDiets() != null) {
            List<DietListItem> diets = currentItem.getMeal().getDiets();
            for (int i = 0; i < diets.size(); i++) {
                description.append(diets.get(i).getName());
                if (i < diets.size() - 1) {
                    description.append(" \u2022 ");
                }
            }

            // An empty diet list leaves the builder empty, so the meal description is shown
            // instead, just as with a null list.
            if(description.toString().trim().equals("")) {
                holder.tvDiets.setText(currentItem.getMeal().getDescription());
            } else {
                holder.tvDiets.setText(description.toString());
            }
        } else {
            holder.tvDiets.setText(currentItem.getMeal().getDescription());
        }

        // The checks run in a fixed order: pending first, then an inactive meal, then paid. A
        // pending booking therefore gets the history icon even when its meal is inactive, at least
        // until the block below runs.
        String status = currentItem.getStatus();
        if(status.equals(STATUS_PENDING)){
            holder.imgMealStatus.setImageResource(R.drawable.meal_status_history);
        }else if(currentItem.getMeal().getIsActive() == 0) {

            if(currentItem.getMeal().getType().equals(TYPE_EAT_OUT)) {
                holder.imgMealStatus.setImageResource(R.drawable.meal_status_eat_out);
            }else {
                holder.imgMealStatus.setImageResource(R.drawable.meal_status_take_out);
            }
        }else if(status.equals(Helper.STATUS_PAID)){
            holder.imgMealStatus.setImageResource(R.drawable.meal_status_approved);
        }else {
            // Other statuses show no icon, as a new row does; a recycled row drops the previous one.
            holder.imgMealStatus.setImageDrawable(null);
        }

        // This runs after the status chain, so for any inactive meal the eat-out or take-out icon
        // replaces whatever the chain set, including the pending one.
        if(currentItem.getMeal().getIsActive() == 0) {
            if (currentItem.getMeal().getType().equals(TYPE_EAT_OUT)) {
                holder.imgMealStatus.setImageResource(R.drawable.meal_status_eat_out);
            } else {
                holder.imgMealStatus.setImageResource(R.drawable.meal_status_take_out);
            }
        }

        // Shows one decimal in the default locale, so an average of 4.25 shows as "4.3".
        holder.tvRating.setText(String.format("%.1f", currentItem.getMeal().getAverageMealRate()));


        // A new listener is set on every bind, replacing the one left by the row's previous item,
        // and it carries this bind's position.
        holder.itemView.setOnClickListener(onClickListener(position));
    }

    @Override
    public int getItemCount() {
        return myBookings.size();
    }

    /**
     * On item click listener.
     */
    private View.OnClickListener onClickListener(final int position) {
        // onItemClickListener is read at click time, so a listener set after the rows were bound
        // still receives their clicks.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(v, position);
                }
            }
        };
    }

    /**
     * View holder for current item.
     */
    public class MyBookingsViewHolder extends RecyclerView.ViewHolder {
        private TextView  tvName;
        private TextView  tvDiets;
        private TextView  tvRating;
        private TextView  tvTime;
        private TextView  tvPrice;
        private ImageView imgMeal;
        private ImageView imgMealStatus;
        /**
         * Used only in onCreateViewHolder for sizing. Nothing in binding touches it.
         */
        private RelativeLayout imgMealHolder;


        public MyBookingsViewHolder(View itemView) {
            super(itemView);

            // Views are looked up once per holder, so onBindViewHolder does not search the row on
            // every bind.
            tvName = (TextView)  itemView.findViewById(R.id.item_tv_my_bookings_meal_name);
            tvDiets = (TextView) itemView.findViewById(R.id.item_tv_my_bookings_meal_diet);
            tvRating = (TextView) itemView.findViewById(R.id.item_tv_my_bookings_meal_rating);
            tvTime = (TextView) itemView.findViewById(R.id.item_tv_my_bookings_meal_time);
            tvPrice = (TextView) itemView.findViewById(R.id.item_tv_my_bookings_meal_price);
            imgMeal = (ImageView) itemView.findViewById(R.id.item_iv_my_bookings_meal_image);
            imgMealStatus = (ImageView) itemView.findViewById(R.id.item_iv_my_bookings_meal_status);
            imgMealHolder = (RelativeLayout) itemView.findViewById(R.id.item_my_bookings_meal_image_holder);
        }
    }

    /**
     * Receives the clicked row view and the position that was captured when that row was last
     * bound.
     */
    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    /**
     * May be called before or after binding. Passing null stops click delivery.
     */
    public void setOnItemClickListener(final OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
