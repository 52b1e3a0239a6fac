/*
 * Binds a list of notifications into RecyclerView rows and reports row taps through an optional
 * OnItemClickListener. onBindViewHolder reads the notification at the position and fills the
 * holder's image, title, message, time and unread marker, using one helper per view. It then
 * attaches a fresh click listener. The list is kept by reference, so changes to it appear once the
 * adapter is notified.
 */
package hr.valviro.appetit.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import hr.valviro.appetit.R;
import hr.valviro.appetit.helper.ContentManager;
import hr.valviro.appetit.models.Notification;
import hr.valviro.appetit.models.UserResponse;

import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {

    private final List<Notification> notificationList;
    private final Context context;
    private OnItemClickListener onItemClickListener;

    public NotificationAdapter(Context context, List<Notification> notificationList) {

        this.context = context;
        this.notificationList = notificationList;
    }

    @Override
    public NotificationAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_notification, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        Notification notification = notificationList.get(position);

        // Notifications keyed CookApproved show the app logo; every other key shows the sender's
        // photo. getKey must not return null, since equals is called on it.
        if (!notification.getKey().equals("CookApproved")) {
            setupProfilePhoto(holder.imageView, notification.getUser());
        } else {
            holder.imageView.setImageResource(R.drawable.logo);
        }

        setupTitle(holder.titleView, notification.getTitle());
        setupMessage(holder.messageView, notification);
        setupTime(holder.timeView, notification.getCreatedAtFormatted(context));
        setupIsRead(holder.isReadView, notification.isRead());

        holder.itemView.setOnClickListener(onClickListener(holder));
    }

    private void setupProfilePhoto(ImageView imageView, UserResponse user) {

        // Falls back to the logo when there is no user or no photos, which also clears a recycled
        // row; otherwise the first photo's original-size URL is loaded.
        if (user != null && user.getProfilePhotos() != null && !user.getProfilePhotos().isEmpty()) {
            ContentManager.loadImage(context,
                    user.getProfilePhotos().get(0).getOriginal(), imageView);
        } else {
            imageView.setImageResource(R.drawable.logo);
        }
    }

    private void setupTitle(TextView titleView, String title) {

        // A missing title hides the view with GONE, so it takes no space in the row.
        if (title != null) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
    }

    private void setupMessage(TextView messageView, Notification notification) {

        messageView.setText(Html.fromHtml(notification.getMessage()));
        // Without a title the message may use two lines; with a title it is cut to one.
        if (notification.getTitle() == null) {
            messageView.setMaxLines(2);
        } else {
            messageView.setMaxLines(1);
        }
    }

    private void setupTime(TextView timeView, String createdAtFormatted) {

        timeView.setText(createdAtFormatted);
    }

    private void setupIsRead(View isReadView, boolean read) {

        // INVISIBLE rather than GONE keeps the space the marker takes, so read rows keep the same
        // layout as unread ones.
        if (read) {
            isReadView.setVisibility(View.INVISIBLE);
        } else {
            isReadView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {

        // The list given to the constructor must not be null, since it is read directly here.
        return notificationList.size();
    }

    /**
     * Looks up the five row views once for each inflated row, so later bindings reuse them instead
     * of searching again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private final ImageView imageView;
        private final TextView titleView;
        private final TextView messageView;
        private final TextView timeView;
        private final View isReadView;

        public ViewHolder(View itemView) {
            super(itemView);

            imageView = (ImageView) itemView.findViewById(R.id.image);
            titleView = (TextView) itemView.findViewById(R.id.title);
            messageView = (TextView) itemView.findViewById(R.id.message);
            timeView = (TextView) itemView.findViewById(R.id.time);
            isReadView = itemView.findViewById(R.id.is_read);
        }
    }

    /**
     * The position is read from the holder when the row is tapped, so rows moved by an insert open
     * their own notification. The listener field is read at click time, so a listener set after
     * binding still receives taps, and taps are ignored while none is set.
     */
    private View.OnClickListener onClickListener(final ViewHolder holder) {

        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (onItemClickListener != null)
                    onItemClickListener.onItemClick(view, holder.getAdapterPosition());
            }
        };
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {

        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Receives the tapped row view and its adapter position, which is RecyclerView.NO_POSITION if
     * the row is no longer in the adapter's data.
     */
    public interface OnItemClickListener {

        void onItemClick(View view, int position);
    }
}
