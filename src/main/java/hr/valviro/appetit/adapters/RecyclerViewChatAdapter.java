/*
 * Shows the chat messages of one meal and chooses each row's layout by sender: the current user
 * (read from Prefs under USER_ID), the meal's cook, or any other guest. getItemViewType decides
 * the sender and onCreateViewHolder inflates the matching layout. onBindViewHolder calls
 * getItemViewType again to decide whether to prefix the sender's name. Every row shows the
 * message, its formatted time, and either the sender's first photo or a placeholder.
 */
package hr.valviro.appetit.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import hr.valviro.appetit.R;
import hr.valviro.appetit.helper.Constants;
import hr.valviro.appetit.helper.ContentManager;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.models.ChatMessage;
import hr.valviro.appetit.models.MealListItem;

import java.util.List;

public class RecyclerViewChatAdapter extends RecyclerView.Adapter<RecyclerViewChatAdapter.ChatViewHolder> implements Constants {

    // View types: messages from the cook, from the current user and from other guests
    private static final int VIEW_COOK = 0;
    private static final int VIEW_ME = 1;
    private static final int VIEW_OTHER_GUEST = 2;

    private Context context;
    private MealListItem meal;
    private List<ChatMessage> chats;

    public RecyclerViewChatAdapter(Context context, MealListItem meal, List<ChatMessage> chats) {
        this.context = context;
        this.meal = meal;
        this.chats = chats;
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = null;
        // view stays null for an unknown type; only the three constants come from getItemViewType.
        switch (viewType) {
            case VIEW_COOK:
                view = LayoutInflater.from(context).inflate(R.layout.item_chat_left_row, parent, false);
                break;
            case VIEW_ME:
                view = LayoutInflater.from(context).inflate(R.layout.item_chat_right_row, parent, false);
                break;
            case VIEW_OTHER_GUEST:
                view = LayoutInflater.from(context).inflate(R.layout.item_chat_left_grey_row, parent, false);
        }
        return new ChatViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {

        // The current-user check comes first, so a cook reading their own meal's chat sees their
        // messages as VIEW_ME. Both checks call equals on the message user's id, so that id must
        // be set.
        return chats.get(position).getUser().getId().equals(Prefs.read(context, USER_ID)) ?
                VIEW_ME : chats.get(position).getUser().getId().equals(meal.getCook().getId()) ?
                VIEW_COOK : VIEW_OTHER_GUEST;

    }

    @Override
    public void onBindViewHolder(ChatViewHolder holder, int position) {

        if(getItemViewType(position) == VIEW_OTHER_GUEST) {

            // The name and the message are both HTML-escaped before the name is wrapped in bold,
            // so markup typed into a chat shows as text. String.valueOf turns a null name or
            // message into the text null.
            holder.tvMessage.setText(Html.fromHtml(
                    "<b>" + TextUtils.htmlEncode(String.valueOf(chats.get(position).getUser().getFirstName())) + ":</b> " +
                            TextUtils.htmlEncode(String.valueOf(chats.get(position).getMessage()))
            ));
        } else {

            // Own and cook messages are set as plain text without a name, so any HTML in them is
            // shown as typed.
            holder.tvMessage.setText(chats.get(position).getMessage());
        }

        holder.tvTime.setText(chats.get(position).getCreatedAtFormatted(context));

        // A photo is loaded only when the sender has at least one. Otherwise the placeholder is
        // set, so a recycled row doesn't keep the previous sender's picture.
        if(chats.get(position).getUser().getProfilePhotos() != null &&
                !chats.get(position).getUser().getProfilePhotos().isEmpty()) {
            ContentManager.loadImage(context, chats.get(position).getUser().getProfilePhotos().get(0).getOriginal(), holder.ivPhoto);
        } else {
            holder.ivPhoto.setImageResource(R.drawable.avatar_placeholder);
        }
    }

    @Override
    public int getItemCount() {
        return chats.size();
    }

    public class ChatViewHolder extends RecyclerView.ViewHolder {

        public TextView tvMessage;
        public TextView tvTime;
        public ImageView ivPhoto;

        public ChatViewHolder(View itemView) {
            super(itemView);

            tvMessage = (TextView) itemView.findViewById(R.id.tv_chat_message);
            tvTime = (TextView) itemView.findViewById(R.id.tv_chat_time);
            ivPhoto = (ImageView) itemView.findViewById(R.id.iv_chat_photo);

        }

    }

}
