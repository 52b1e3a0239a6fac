/*
 * Shows incoming meal requests as rows with the requester's name, photo, thumbs counts, portions,
 * mutual friends and interests, and a countdown of how long the cook can still respond. Two
 * adapter-wide settings shape every row: the response type picks the eat-out or take-out block,
 * and the guests flag hides the countdown. Each countdown is measured against secondDate, which is
 * captured once in the constructor, so it counts down from when the adapter was built rather than
 * when the row is bound. Row clicks go through onClickListener to an optional OnItemClickListener
 * registered with setOnItemClickListener.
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
import hr.valviro.appetit.helper.Constants;
import hr.valviro.appetit.helper.ContentManager;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.models.RequestsItemV2;
import hr.valviro.appetit.models.RequestsResponseV2;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Period;

public class RecyclerViewMealRequestsAdapterV2 extends RecyclerView.Adapter<RecyclerViewMealRequestsAdapterV2.MealRequestsViewHolder> implements Constants {

    private Context context;

    private boolean guests = false;
    private RequestsResponseV2 response;
    /**
     * Adapter creation time. Each request's response window in seconds is added to this to get its
     * deadline.
     */
    private DateTime secondDate;

    /**
     * Callback that receives the clicked row view and its adapter position.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private List<RequestsItemV2> requests;

    private OnItemClickListener onItemClickListener;

    public RecyclerViewMealRequestsAdapterV2(Context context, List<RequestsItemV2> requests, RequestsResponseV2 response, boolean guests) {
        this.context = context;
        this.requests = requests;
        this.guests = guests;
        this.response = response;
        secondDate = DateTime.now();
    }

    @Override
    public MealRequestsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_cook_active_request_row, parent, false);
        return new MealRequestsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MealRequestsViewHolder holder, int position) {

        // The type comes from the shared response, not from the item, so every row shows the same
        // block. getType must return non-null because equals is called on it.
        if (response.getType().equals(TYPE_EAT_OUT)) {
            holder.eatOutHolder.setVisibility(View.VISIBLE);
            holder.takeOutHolder.setVisibility(View.GONE);
        } else {
            holder.eatOutHolder.setVisibility(View.GONE);
            holder.takeOutHolder.setVisibility(View.VISIBLE);
        }

        // Example: adapter built at 12:00:00 with cookCanRespondInSeconds 300, bound at 12:01:30,
        // gives a Period of 3 min 30 s. Only the minutes and seconds fields are read, so 3700 s
        // remaining (1 h 1 min 40 s) displays as 1:40.
        Period difference = new Period(DateTime.now(), secondDate.plusSeconds(requests.get(position).getCookCanRespondInSeconds()));

        int minutes = difference.getMinutes();
        int seconds = difference.getSeconds();

        // After the deadline the Period is negative and its fields are zero or below. Clamping
        // both fields makes an expired request read 0:00.
        if (minutes < 0) {
            minutes = 0;
        }

        if (seconds < 0) {
            seconds = 0;
        }

        holder.tvName.setText(requests.get(position).getUser().getFirstName() + " " + requests.get(position).getUser().getLastName());
        // %02d pads the seconds, so 3 minutes 5 seconds shows as 3:05.
        holder.tvTime.setText(String.format("%d:%02d", minutes, seconds));
        // Concatenating with "" turns the int into a String. Passing a bare int to setText would
        // be treated as a string resource id.
        holder.tvThumbsUp.setText("" + requests.get(position).getUser().getThumbsUp());
        holder.tvThumbsDown.setText("" + requests.get(position).getUser().getThumbsDown());
        holder.tvAmountEatOut.setText("" + requests.get(position).getNumberOfPortions());
        holder.tvAmountTakeOut.setText("" + requests.get(position).getNumberOfPortions());

        // Only the first profile photo is shown; the placeholder is used when the photo list is
        // null or empty.
        if (requests.get(position).getUser().getProfilePhotos() != null && !requests.get(position).getUser().getProfilePhotos().isEmpty() && requests.get(position).getUser().getProfilePhotos().get(0) != null) {
            ContentManager.loadImage(context, requests.get(position).getUser().getProfilePhotos().get(0).getOriginal(), holder.ivImage);
        } else {
            holder.ivImage.setImageResource(R.drawable.avatar_placeholder);
        }

        // The flag is fixed for the adapter, so either every row hides the countdown or none does.
        if (guests) {
            holder.tvTime.setVisibility(View.GONE);
        }

        int mutualFriends = 0;
        int mutualInterests = 0;

        // -1 marks a count that is not known. Such counts are shown as 0, not -1.
        if (requests.get(position).getUser().getNumberOfMutualFriends() != -1) {
            mutualFriends = requests.get(position).getUser().getNumberOfMutualFriends();
        }

        if (requests.get(position).getUser().getNumberOfMutualInterests() != -1) {
            mutualInterests = requests.get(position).getUser().getNumberOfMutualInterests();
        }

        // The mutual line is shown only if the stored USER_FB preference is not "false" and the
        // requester has a Facebook uid. It then reads as the friend count and label, a bullet,
        // then the interest count and label.
        if (Prefs.read(context, USER_FB).equals("false") || requests.get(position).getUser().getFbUid() == null) {
            holder.tvMutual.setVisibility(View.GONE);
        } else {
            holder.tvMutual.setVisibility(View.VISIBLE);
            holder.tvMutual.setText(mutualFriends + " " + context.getString(R.string.mutual_friends) + " • " + mutualInterests + " " + context.getString(R.string.mutual_interests));
        }

        // A new listener is made on each bind and captures the position this holder is showing
        // now.
        holder.itemView.setOnClickListener(onClickListener(position));
    }

    @Override
    public int getItemCount() {
        return requests.size();
    }

    public class MealRequestsViewHolder extends RecyclerView.ViewHolder {

        public TextView tvName;
        public TextView tvMutual;
        public TextView tvTime;
        public TextView tvThumbsUp;
        public TextView tvThumbsDown;
        public TextView tvAmountEatOut;
        public TextView tvAmountTakeOut;
        public ImageView ivImage;
        public RelativeLayout eatOutHolder;
        public RelativeLayout takeOutHolder;

        public MealRequestsViewHolder(View itemView) {
            super(itemView);

            tvName = (TextView) itemView.findViewById(R.id.item_tv_cook_active_request_name);
            tvMutual = (TextView) itemView.findViewById(R.id.item_tv_cook_active_request_mutual);
            tvTime = (TextView) itemView.findViewById(R.id.item_tv_cook_active_request_respond_until);
            tvThumbsUp = (TextView) itemView.findViewById(R.id.item_tv_cook_active_request_thumbs_up);
            tvThumbsDown = (TextView) itemView.findViewById(R.id.item_tv_cook_active_request_thumbs_down);
            tvAmountEatOut = (TextView) itemView.findViewById(R.id.item_tv_cook_active_request_amount_eat_out);
            tvAmountTakeOut = (TextView) itemView.findViewById(R.id.item_tv_cook_active_request_amount_take_out);
            ivImage = (ImageView) itemView.findViewById(R.id.item_iv_cook_active_request_image);
            eatOutHolder = (RelativeLayout) itemView.findViewById(R.id.item_eat_out_holder);
            takeOutHolder = (RelativeLayout) itemView.findViewById(R.id.item_take_out_holder);
        }
    }

    /**
     * The position is fixed when the listener is made, but onItemClickListener is looked up at
     * click time. A listener set after binding still receives clicks, and with none set a click
     * does nothing.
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
