/*
 * Shows FAQ categories as rows whose title expands or collapses a block holding all of that
 * category's questions and answers. Each bind builds one HTML string from the category's items and
 * puts it in the description text. It also installs a click listener on the title. That listener
 * flips the description's visibility and swaps the arrow icon. The open or closed state is kept
 * only in the row's views, not in the FAQ items.
 */
package hr.valviro.appetit.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hr.valviro.appetit.R;
import hr.valviro.appetit.models.HelpResponse;

import java.util.List;

public class RecyclerViewFaqAdapter extends RecyclerView.Adapter<RecyclerViewFaqAdapter.FaqViewHolder> {

    private Context context;
    /**
     * Category list read by position on every bind; the adapter never changes it.
     */
    private List<HelpResponse.FaqItem> faqItems;

    public RecyclerViewFaqAdapter(Context context, List<HelpResponse.FaqItem> faqItems) {
        this.context = context;
        this.faqItems = faqItems;
    }

    @Override
    public FaqViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_faq, parent, false);
        return new FaqViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final FaqViewHolder holder, int position) {
        final HelpResponse.FaqItem item = faqItems.get(position);
        holder.tvTitle.setText(item.getCategoryName());

        // The listener reads the current visibility instead of storing a flag, so each tap
        // reverses whatever the row now shows. A visible block is hidden and gets the drop_down
        // arrow; a hidden or gone one is shown with drop_down_reverse.
        holder.titleHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 if (holder.descriptionHolder.getVisibility() == View.VISIBLE) {
                    holder.descriptionHolder.setVisibility(View.GONE);
                    holder.ivDropdown.setImageResource(R.drawable.drop_down);
                } else {
                    holder.descriptionHolder.setVisibility(View.VISIBLE);
                    holder.ivDropdown.setImageResource(R.drawable.drop_down_reverse);
                }
            }
        });

        List<HelpResponse.FaqItem.FaqCategoryItem> descriptionItems = item.getItems();

        // Each question is written in bold grey, followed by two line breaks, then its answer and
        // three breaks. For example, two items give Q1, A1, Q2, A2 in that order. An empty item
        // list gives an empty description.
        StringBuilder stringBuilder = new StringBuilder();

        for (int j = 0; j < descriptionItems.size(); j++) {
            stringBuilder.append("<strong><font color='#747373'>" + descriptionItems.get(j).getQuestion() + "</font></strong><br><br>");
            stringBuilder.append(descriptionItems.get(j).getAnswer() + "<br><br><br>");
        }

        // fromHtml turns the tags into styled text, and LinkMovementMethod makes any links inside
        // the answers respond to taps.
        holder.tvDescription.setText(Html.fromHtml(stringBuilder.toString()));
        holder.tvDescription.setMovementMethod(LinkMovementMethod.getInstance());


    }

    @Override
    public int getItemCount() {
        // One row per category.
        return faqItems.size();
    }

    public class FaqViewHolder extends RecyclerView.ViewHolder {

        TextView tvTitle;
        RelativeLayout titleHolder;
        ImageView ivDropdown;
        LinearLayout descriptionHolder;
        TextView tvDescription;

        public FaqViewHolder(View itemView) {
            super(itemView);
            tvTitle = (TextView) itemView.findViewById(R.id.item_faq_title);
            titleHolder = (RelativeLayout) itemView.findViewById(R.id.item_faq_title_holder);
            ivDropdown = (ImageView) itemView.findViewById(R.id.item_faq_arrow);
            descriptionHolder = (LinearLayout) itemView.findViewById(R.id.item_faq_description_holder);
            tvDescription = (TextView) itemView.findViewById(R.id.item_faq_description_text);
        }
    }
}
