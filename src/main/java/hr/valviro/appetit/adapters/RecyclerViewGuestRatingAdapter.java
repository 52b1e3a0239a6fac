/*
 * Builds the guest rating list. Position 0 is a header row; after it comes one row per guest, so
 * guest index equals position minus one. Each guest row sets a rate on its item, 1 for thumbs up
 * or 0 for thumbs down. A thumbs down also shows a feedback field whose text is copied into that
 * item's feedback message. The ratings and messages are written straight into the guest list
 * passed in. The description fields are also exposed through getEtDescriptions.
 */
package hr.valviro.appetit.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import hr.valviro.appetit.R;
import hr.valviro.appetit.helper.Constants;
import hr.valviro.appetit.helper.ContentManager;
import hr.valviro.appetit.models.RequestsItem;
import hr.valviro.appetit.models.UserResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecyclerViewGuestRatingAdapter extends RecyclerView.Adapter<RecyclerViewGuestRatingAdapter.GuestRatingViewHolder> implements Constants{

    private Context context;
    private List<RequestsItem> guests;
    /**
     * One entry per guest, in guest order, so the caller can read them: the description field of
     * the row that shows the guest, or null while no row shows it.
     */
    private List<EditText> etDescriptions;

    public RecyclerViewGuestRatingAdapter(Context context, List<RequestsItem> guests) {
        this.context = context;
        this.guests = guests;

        // nCopies returns a fixed list that cannot be changed. Copying it into an ArrayList allows
        // set() while keeping exactly one null slot per guest from the start.
        etDescriptions = new ArrayList<>(Collections.<EditText>nCopies(guests.size(), null));
    }

    /**
     * Returns the live list, so its entries change as rows are bound and recycled.
     */
    public List<EditText> getEtDescriptions(){
        return etDescriptions;
    }

    @Override
    public GuestRatingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;

        // getItemViewType gives TYPE_HEADER only for position 0; every other position inflates a
        // guest row.
        if (viewType == TYPE_HEADER)
            view = LayoutInflater.from(context).inflate(R.layout.item_guest_rating_header, parent, false);
        else
            view = LayoutInflater.from(context).inflate(R.layout.item_guest_rating, parent, false);

        return new GuestRatingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final GuestRatingViewHolder holder, int position) {
        // The header row binds nothing. Guest rows map back by one, so adapter position 3 shows
        // guest 2.
        if (position>0){
            final int pos = position-1;

            UserResponse user = guests.get(pos).getUser();

            holder.tvName.setText(user.getFirstName() + ' ' + user.getLastName());


            // Uses the first profile photo's original-size URL, or the placeholder when the user
            // has none.
            if (user.getProfilePhotos() != null && user.getProfilePhotos().size()>0){
                ContentManager.loadImage(context, user.getProfilePhotos().get(0).getOriginal(), holder.ivImage);
            } else
                holder.ivImage.setImageResource(R.drawable.avatar_placeholder);

            // The row shows the guest's own rate (1 unless the user gave a thumbs down), so a
            // recycled or rebound row keeps each guest's choice and feedback.
            boolean thumbsDown = guests.get(pos).getRate() == 0;
            holder.ibThumbsUp.setBackgroundResource(thumbsDown ? R.drawable.thumbs_up : R.drawable.thumbs_up_active);
            holder.ibThumbsDown.setBackgroundResource(thumbsDown ? R.drawable.thumbs_down_active : R.drawable.thumbs_down);
            holder.etDescription.setVisibility(thumbsDown ? View.VISIBLE : View.GONE);


            // Thumbs up sets rate 1 and hides the feedback field. Any text already typed stays in
            // the guest's feedback message.
            holder.ibThumbsUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.ibThumbsDown.setBackgroundResource(R.drawable.thumbs_down);
                    holder.ibThumbsUp.setBackgroundResource(R.drawable.thumbs_up_active);

                    holder.etDescription.setVisibility(View.GONE);

                    guests.get(pos).setRate(1);
                }
            });

            // Thumbs down sets rate 0 and shows the field for feedback.
            holder.ibThumbsDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.ibThumbsDown.setBackgroundResource(R.drawable.thumbs_down_active);
                    holder.ibThumbsUp.setBackgroundResource(R.drawable.thumbs_up);

                    holder.etDescription.setVisibility(View.VISIBLE);

                    guests.get(pos).setRate(0);
                }
            });

            // Every text change copies the whole field into the guest's feedback message. The
            // watcher of the guest the row showed before goes first.
            holder.etDescription.removeTextChangedListener(holder.descriptionWatcher);
            // Removing the old watcher first matters here. Otherwise setText would fire that
            // watcher and write this guest's text into the previous guest's feedback message.
            holder.etDescription.setText(guests.get(pos).getFeedbackMessage());
            // The new watcher captures this guest's index, so edits land only on the guest the row
            // now shows.
            holder.descriptionWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    guests.get(pos).setFeedbackMessage(holder.etDescription.getText().toString());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            };
            holder.etDescription.addTextChangedListener(holder.descriptionWatcher);

            // A recycled field may still sit in the slot of the guest it showed before. Clearing
            // that slot keeps each field under one guest only. For example, a row moving from
            // guest 0 to guest 5 nulls slot 0 and fills slot 5.
            if (etDescriptions.contains(holder.etDescription)) {
                etDescriptions.set(etDescriptions.indexOf(holder.etDescription), null);
            }
            etDescriptions.set(pos, holder.etDescription);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HEADER : TYPE_CONTENT;
    }

    @Override
    public int getItemCount() {
        // The extra row is the header, so an empty guest list still shows one row.
        return guests.size()+1;
    }

    public class GuestRatingViewHolder extends RecyclerView.ViewHolder {

        public TextView tvName;
        public ImageView ivImage;
        public ImageButton ibThumbsUp;
        public ImageButton ibThumbsDown;
        public EditText etDescription;
        /**
         * Kept on the holder so the next bind can remove it before reusing the field.
         */
        public TextWatcher descriptionWatcher;

        public GuestRatingViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.item_tv_guest_rating_name);
            ivImage = (ImageView) itemView.findViewById(R.id.item_iv_guest_rating_image);
            ibThumbsUp = (ImageButton) itemView.findViewById(R.id.item_ib_guest_rating_thumbs_up);
            ibThumbsDown = (ImageButton) itemView.findViewById(R.id.item_ib_guest_rating_thumbs_down);
            etDescription = (EditText) itemView.findViewById(R.id.item_et_guest_rating_description);
        }
    }
}
