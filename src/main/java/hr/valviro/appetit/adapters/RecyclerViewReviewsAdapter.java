/*
 * Lists a cook's reviews under a single header row. Position 0 is always the header, and position
 * n shows reviews.get(n - 1), so the count is reviews.size() + 1 and an empty list still shows the
 * header. getItemViewType picks the header or review layout, and both share ReviewsViewHolder.
 * Only review rows are bound, with meal title, reviewer name, date, optional feedback, reviewer
 * photo and five stars drawn from the rate.
 */
package hr.valviro.appetit.adapters;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hr.valviro.appetit.R;
import hr.valviro.appetit.helper.Constants;
import hr.valviro.appetit.helper.ContentManager;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.models.CookReviewsListItem;

import java.util.List;

public class RecyclerViewReviewsAdapter extends RecyclerView.Adapter<RecyclerViewReviewsAdapter.ReviewsViewHolder> implements Constants {

    private Context context;
    private List<CookReviewsListItem> reviews;

    public RecyclerViewReviewsAdapter(Context context, List<CookReviewsListItem> reviews) {
        this.context = context;
        this.reviews = reviews;
    }

    @Override
    public ReviewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        // viewType comes from getItemViewType, so only position 0 gets the header layout.
        if (viewType == TYPE_HEADER) {
            view = LayoutInflater.from(context)
                    .inflate(R.layout.item_review_header, parent, false);
        } else {

            view = LayoutInflater.from(context)
                    .inflate(R.layout.item_review, parent, false);
        }

        return new ReviewsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ReviewsViewHolder holder, int position) {

        // The header row has no data, so its holder is left as inflated.
        if (position > 0) {

            // The header shifts every review down by one, so position 3 reads reviews.get(2).
            CookReviewsListItem item = reviews.get(position -1);

            //meal name
            if (item.getMeal() != null) {
                holder.tvMealName.setText(item.getMeal().getTitle());
            } else {
                // Cleared rather than skipped, so a recycled row does not show the previous
                // review's meal.
                holder.tvMealName.setText("");
            }

            //reviewer name
            String name = item.getReviewer().getFirstName() + " " + item.getReviewer().getLastName();
            holder.tvReviewerName.setText(name);

            //date
            holder.tvDate.setText(Helper.getDateFromTimestamp(item.getCreatedAt()));




            //content
            if (item.getFeedbackMessage() != null && item.getFeedbackMessage().length() > 0) {
                // Set to VISIBLE explicitly because a recycled row may have been hidden by an
                // earlier review without text.
                holder.tvContent.setVisibility(View.VISIBLE);
                holder.tvContent.setText(item.getFeedbackMessage());
            } else {
                // A null or empty message hides the view with GONE, so the row takes no space for
                // it.
                holder.tvContent.setVisibility(View.GONE);
            }


            ImageView iv = holder.ivReviewerImage;
            if (iv != null && iv.getDrawable() != null && iv.getDrawable() != null) {
                // The previous reviewer's image is cleared before the new one is loaded or the
                // placeholder is set.
                iv.setImageBitmap(null);
            }

            // Shows the first profile photo. Without a photo the placeholder avatar is used.
            if (item.getReviewer() != null && item.getReviewer().getProfilePhotos() != null && !item.getReviewer().getProfilePhotos().isEmpty()) {
                ContentManager.loadImage(context, item.getReviewer().getProfilePhotos().get(0).getOriginal(), holder.ivReviewerImage);
            } else {
                holder.ivReviewerImage.setImageResource(R.drawable.avatar_placeholder);
            }

            //rating


            for (int i = 0; i < 5; i++) {



                // Clear the previous star image
                ImageView ivStar = (ImageView) holder.ratingHolder.getChildAt(i);

                if (ivStar != null && ivStar.getDrawable() != null
                        && ((BitmapDrawable) ivStar.getDrawable()).getBitmap() != null) {
                    ivStar.setImageBitmap(null);
                }

                // Star i is full while i is below the rate, so a rate of 3 fills stars 0 to 2 and
                // leaves stars 3 and 4 empty. Each star is set on every bind, so a recycled row
                // never keeps old stars.
                if (i < item.getRate()) {
                    ivStar.setImageResource(R.drawable.star_full);
                } else {
                    ivStar.setImageResource(R.drawable.star_emptyl);
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Must agree with onBindViewHolder, which treats position 0 as the header and skips it.
        return (position == 0) ? TYPE_HEADER : TYPE_CONTENT;
    }

    @Override
    public int getItemCount() {
        // The extra 1 is the header row.
        return reviews.size() + 1;
    }

    /**
     * View holder for current item.
     */
    public class ReviewsViewHolder extends RecyclerView.ViewHolder {
        public TextView tvMealName;
        public TextView tvReviewerName;
        public TextView tvDate;
        public TextView tvContent;
        public ImageView ivReviewerImage;
        public LinearLayout ratingHolder;

        public ReviewsViewHolder(View view) {
            super(view);
            // The header layout also goes through this constructor. Only review rows use these
            // fields.
            tvMealName = (TextView) view.findViewById(R.id.item_tv_review_meal_name);
            tvReviewerName = (TextView) view.findViewById(R.id.item_tv_review_reviewer_name);
            tvDate = (TextView) view.findViewById(R.id.item_tv_review_date);
            tvContent = (TextView) view.findViewById(R.id.item_tv_review_content);
            ivReviewerImage = (ImageView) view.findViewById(R.id.item_iv_review_image);
            ratingHolder = (LinearLayout) view.findViewById(R.id.item_review_meal_rating_holder);


        }
    }
}
