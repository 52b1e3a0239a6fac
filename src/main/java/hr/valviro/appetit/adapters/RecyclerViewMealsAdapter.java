/*
 * Renders meal list items as cards showing title, cook avatar, price, servings left, start time
 * and date, distance, cook rating, meal photo and a diet line. Several parts depend on
 * BuildConfig.FLAVOR: the Zagreb flavor shows eat-out and take-out badges, a relative date with
 * the day name, and bold uppercase diet names, while the Bali flavor always hides the sold-out
 * overlay. onCreateViewHolder inflates a card and sizes its image and sold-out overlay to 16:9
 * once per holder, and onBindViewHolder fills every view for a position. Row clicks are forwarded
 * through onClickListener to an optional OnItemClickListener.
 */
package hr.valviro.appetit.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.app.AppCompatActivity;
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
import hr.valviro.appetit.models.DietListItem;
import hr.valviro.appetit.models.MealListItem;

import java.text.DateFormat;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Adapter for listing meals in recycler view.
 */
public class RecyclerViewMealsAdapter extends RecyclerView.Adapter<RecyclerViewMealsAdapter.MealViewHolder> implements Constants {

    private Context context;
    private List<MealListItem> meals;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private OnItemClickListener onItemClickListener;

    /**
     * The activity is stored as a plain Context and used for inflating, string lookups and image
     * loading.
     */
    public RecyclerViewMealsAdapter(AppCompatActivity context, List<MealListItem> meals) {
        this.context = context;
        this.meals = meals;
    }

    @Override
    public MealViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_eat_out_row, parent, false);
        MealViewHolder viewHolder = new MealViewHolder(view);
        // Sizing happens once when the holder is created and lasts for its whole life. The overlay
        // gets the same 16:9 sizing so it exactly covers the image.
        Helper.setRatio16By9WithMargin(context, viewHolder.imgMeal, 10);

        Helper.setRatio16By9WithMargin(context, viewHolder.rlMealSoldHolder, 10);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final MealViewHolder holder, int position) {

        final MealListItem meal = meals.get(position);

        holder.textName.setText(meal.getTitle());

        // Both badges are reset first so a recycled holder does not keep badges from the meal it
        // showed before. Only the Zagreb branch below turns them back on.
        holder.tvEatOutIndicator.setVisibility(View.GONE);
        holder.tvTakeOutIndicator.setVisibility(View.GONE);

        // Build flavor checks: this build is "BaliVersion"
        if (BuildConfig.FLAVOR.equals(FLAVOR_ZAGREB)) {
            // A null or unrecognised type leaves both badges hidden. The combined
            // eat-out-with-take-out type shows both.
            if (meal.getType() != null) {
                if (meal.getType().equals(TYPE_EAT_OUT)) {
                    holder.tvEatOutIndicator.setVisibility(View.VISIBLE);
                } else if (meal.getType().equals(TYPE_TAKE_OUT)) {
                    holder.tvTakeOutIndicator.setVisibility(View.VISIBLE);
                } else if (meal.getType().equals(TYPE_EAT_OUT_WITH_TAKE_OUT)) {
                    holder.tvTakeOutIndicator.setVisibility(View.VISIBLE);
                    holder.tvEatOutIndicator.setVisibility(View.VISIBLE);
                }
            }
        }

        // Only the cook's first profile photo is used. The placeholder covers both a failed load
        // and a missing or empty photo list.
        if (meal.getCook().getProfilePhotos() != null && !meal.getCook().getProfilePhotos().isEmpty()) {
            Picasso.with(context).load(meal.getCook().getProfilePhotos().get(0).getOriginal()).error(R.drawable.avatar_placeholder).fit().centerCrop().into(holder.imgOwner);
        } else {
            holder.imgOwner.setImageResource(R.drawable.avatar_placeholder);
        }

        // Uses the default locale, so 12.5 may print as "12,50".
        holder.textPrice.setText(String.format("%.2f", meal.getPrice()));
        // For example, 3 of 10 servings available shows as 3/10 left.
        holder.textLeft.setText(meal.getNumOfServingsAvailable() + "/" + meal.getNumOfServings() + " left");
        // Takes the characters at indices 11 to 15 of the start string as hour and minute and adds
        // an "h" suffix, so the string must be at least 16 characters long.
        holder.textTime.setText(meal.getDateTimeStart().substring(11, 16) + "h");
        holder.textDistance.setText(meal.getCook().getDistanceFormatted());

        // The sold-out overlay appears exactly when no servings remain.
        if (meal.getNumOfServingsAvailable() == 0) {
            holder.rlMealSoldHolder.setVisibility(View.VISIBLE);
        } else {
            holder.rlMealSoldHolder.setVisibility(View.GONE);
        }

        // True in the Bali build, so this always hides the sold-out overlay and overrides the
        // serving-count check above.
        if (BuildConfig.FLAVOR.equals(FLAVOR_BALI)) {
            holder.rlMealSoldHolder.setVisibility(View.GONE);
        }

        // The same start string is parsed with DATE_FORMAT. parseDateTime throws if the string
        // does not match that pattern.
        DateTimeFormatter formatter = DateTimeFormat.forPattern(DATE_FORMAT);
        DateTime startDateTime = formatter.parseDateTime(meal.getDateTimeStart());

        // Only this branch leaves textDate's visibility as it is. The other branches set it to
        // VISIBLE and then choose "today", "tomorrow" or a full date by comparing the day of year.
        if (BuildConfig.FLAVOR.equals(FLAVOR_ZAGREB)) {
            holder.textDate.setText(DateTimeHelper.getRelativeDateWithDaynameFormatted(context, meal.getDateTimeStart()));
        } else if (DateTime.now().getDayOfYear() == startDateTime.getDayOfYear()) {
            holder.textDate.setVisibility(View.VISIBLE);
            holder.textDate.setText(context.getString(R.string.today));
        } else if (DateTime.now().plusDays(1).getDayOfYear() == startDateTime.getDayOfYear()) {
            holder.textDate.setVisibility(View.VISIBLE);
            holder.textDate.setText(context.getString(R.string.tomorrow));
        } else {
            holder.textDate.setVisibility(View.VISIBLE);
            // Uses the default date style and locale of the device.
            holder.textDate.setText(DateFormat.getDateInstance().format(startDateTime.toDate()));
        }

        // Only the first photo is shown; the grey background is used when the photo list is null or empty.
        if (meal.getPhotos() != null && !meal.getPhotos().isEmpty()) {
            ContentManager.loadImage(context, meal.getPhotos().get(0).getOriginal(), holder.imgMeal);
        } else {
            holder.imgMeal.setImageResource(R.drawable.grey_bg);
        }

        // One decimal place with half-up rounding in the default locale, so 4.25 shows as 4.3.
        holder.textRating.setText(String.format("%.1f", meal.getCook().getAverageCookRate()));

        // The Zagreb branch below can set bold, so the typeface is reset on every bind. Without
        // this a recycled holder could keep bold text for a meal that should not have it.
        holder.textDiet.setTypeface(Typeface.DEFAULT);

        StringBuilder dietDescription = new StringBuilder();
        if (meal.getDiets() != null) {
            List<DietListItem> diets = meal.getDiets();
            // The separator goes only between names, never after the last one. For example, Vegan
            // and Gluten free become "Vegan • Gluten free", or "VEGAN   GLUTEN FREE" in Zagreb.
            for (int i = 0; i < diets.size(); i++) {
                dietDescription.append(diets.get(i).getName());
                if (i < diets.size() - 1) {
                    if (BuildConfig.FLAVOR.equals(FLAVOR_ZAGREB)) {
                        dietDescription.append("   ");
                    } else {
                        dietDescription.append(" • ");
                    }
                }
            }

            // An empty diet list, or names that are all blank, falls back to the meal description.
            if (dietDescription.toString().trim().equals("")) {
                holder.textDiet.setText(meal.getDescription());
            } else {
                if (BuildConfig.FLAVOR.equals(FLAVOR_ZAGREB)) {
                    holder.textDiet.setText(dietDescription.toString().toUpperCase());
                    holder.textDiet.setTypeface(Typeface.DEFAULT_BOLD);
                } else {
                    holder.textDiet.setText(dietDescription.toString());
                }
            }
        } else {
            // A null diet list also falls back to the description.
            holder.textDiet.setText(meal.getDescription());
        }

        holder.itemView.setOnClickListener(onClickListener(position));
    }

    @Override
    public int getItemCount() {
        return meals.size();
    }

    /**
     * Being nested, this holder's private fields can be read directly by the adapter's bind code.
     */
    public static class MealViewHolder extends RecyclerView.ViewHolder {
        private ImageView imgOwner;
        private TextView textPrice;
        private TextView textCurrency;
        private TextView textDistance;
        private TextView textRating;
        private TextView textMealDietDescription;

        private RelativeLayout imgMealHolder;
        private ImageView imgMeal;
        private TextView textTime;
        private TextView textLeft;
        private TextView textName;
        private TextView textDiet;

        private LinearLayout holderBlack;

        private TextView textDate;

        private RelativeLayout rlMealSoldHolder;

        private TextView tvEatOutIndicator;
        private TextView tvTakeOutIndicator;

        public MealViewHolder(View itemView) {
            super(itemView);

            textPrice = (TextView) itemView.findViewById(R.id.meal_price);
            imgOwner = (ImageView) itemView.findViewById(R.id.meal_owner_image);
            imgMeal = (ImageView) itemView.findViewById(R.id.meal_image);
            textCurrency = (TextView) itemView.findViewById(R.id.meal_currency);
            textDistance = (TextView) itemView.findViewById(R.id.meal_distance);
            textTime = (TextView) itemView.findViewById(R.id.meal_time);
            textLeft = (TextView) itemView.findViewById(R.id.meal_left);
            textName = (TextView) itemView.findViewById(R.id.meal_name);
            textDiet = (TextView) itemView.findViewById(R.id.meal_diet);
            textRating = (TextView) itemView.findViewById(R.id.meal_rating);
            textDate = (TextView) itemView.findViewById(R.id.tomorrow_text);

            rlMealSoldHolder = (RelativeLayout) itemView.findViewById(R.id.rl_meal_sold_holder);

            tvEatOutIndicator = (TextView) itemView.findViewById(R.id.tv_eat_out_indicator);
            tvTakeOutIndicator = (TextView) itemView.findViewById(R.id.tv_take_out_indicator);
        }
    }

    /**
     * The position is captured when the row is bound, and onItemClickListener is read when the
     * click happens. With no listener set, clicks are ignored.
     */
    private View.OnClickListener onClickListener(final int position) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != onItemClickListener) {
                    onItemClickListener.onItemClick(v, position);
                }
            }
        };
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }
}
