/*
 * Shows gallery photos for editing, with delete confirmation and drag-to-reorder through the
 * advrecyclerview DraggableItemAdapter. type selects the row layout: 0 gives the meal-photo row
 * with a 16:9 image, and any other value gives the profile-photo row. A confirmed delete only
 * reports the photo id and position to the host, which handles the removal. A drag moves the item
 * within this adapter's list and then reports the photo's new index.
 */
package hr.valviro.appetit.adapters;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;

import hr.valviro.appetit.R;
import hr.valviro.appetit.helper.Constants;
import hr.valviro.appetit.helper.ContentManager;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.models.UserResponse;
import hr.valviro.appetit.other.AppetitPopupDialog;
import hr.valviro.appetit.other.ViewUtils;

import java.util.List;

public class RecyclerViewProfileEditPhotosAdapter extends RecyclerView.Adapter<RecyclerViewProfileEditPhotosAdapter.EditPhotosViewHolder> implements Constants, DraggableItemAdapter<RecyclerViewProfileEditPhotosAdapter.EditPhotosViewHolder>{

    private List<UserResponse.ProfileGallery> imgPaths;
    private Context context;
    private DeletePhotoCallback deletePhotoCallback;
    private PhotoOrderCallback photoOrderCallback;

    // 0 -> Meal Photo
    // 1 -> Profile Photo
    private int type = 0;

    public RecyclerViewProfileEditPhotosAdapter(Context context, List<UserResponse.ProfileGallery> imgPhotos, int type) {
        this.imgPaths = imgPhotos;
        this.context = context;
        // Both callbacks come from casting the context, so the hosting Context must implement
        // DeletePhotoCallback and PhotoOrderCallback, or construction fails with
        // ClassCastException.
        this.deletePhotoCallback = (DeletePhotoCallback) context;
        this.photoOrderCallback = (PhotoOrderCallback) context;
        this.type = type;

        // DraggableItemAdapter requires stable ID, and also
        // have to implement the getItemId() method appropriately.
        setHasStableIds(true);
    }

    public class EditPhotosViewHolder extends AbstractDraggableItemViewHolder {
        RelativeLayout rlHolder;
        ImageView imgPhoto;
        LinearLayout btnDelete;

        public EditPhotosViewHolder(View itemView) {
            super(itemView);

            rlHolder = (RelativeLayout) itemView.findViewById(R.id.rl_edit_image_holder);
            imgPhoto = (ImageView) itemView.findViewById(R.id.item_edit_photo_img);
            btnDelete = (LinearLayout) itemView.findViewById(R.id.item_edit_photo_delete_btn);
        }
    }

    @Override
    public EditPhotosViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = null;

        if(type == 0) {
            itemView = LayoutInflater.from(context)
                    .inflate(R.layout.item_edit_image_row, parent, false);
        } else {
            itemView = LayoutInflater.from(context)
                    .inflate(R.layout.item_edit_profile_image_row, parent, false);
        }

        return new EditPhotosViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(EditPhotosViewHolder holder, final int position) {
        ContentManager.loadImage(context, imgPaths.get(position).getOriginal(), holder.imgPhoto);

        if (type == 0) {
            // Only meal-photo rows are sized, and they are sized on every bind with a margin of
            // 15. Profile rows keep their layout size.
            Helper.setRatio16By9WithMargin(context, holder.imgPhoto, 15);
        }

        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on each tap. Only its positive button gets a listener
                // here.
                final AppetitPopupDialog dialog = new AppetitPopupDialog(context);
                dialog.setTitle(context.getString(R.string.warning));
                dialog.setDescription(context.getString(R.string.are_you_sure_delete_photo));
                dialog.setPositiveButtonText(context.getString(R.string.yes));
                dialog.setNegativeButtonText(context.getString(R.string.no));
                dialog.setPositiveNegativeButtons(true);

                dialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        // The position is the one captured at bind time. onMoveItem calls
                        // notifyDataSetChanged, which rebinds the rows, so after a drag this
                        // position follows the new order.
                        deletePhotoCallback.onPhotoDeleted(imgPaths.get(position).getId(), position);
                    }
                });

                dialog.show();
            }
        });

    }

    @Override
    public long getItemId(int position) {
        // Each photo id must be a decimal string that fits in a long, e.g. "42" gives 42, or
        // Long.parseLong throws NumberFormatException. The stable ids let the drag library follow
        // an item while it moves.
        return Long.parseLong(imgPaths.get(position).getId());
    }

    @Override
    public int getItemCount() {
        return imgPaths.size();
    }

    @Override
    public boolean onCheckCanStartDrag(EditPhotosViewHolder holder, int position, int x, int y) {
        // x, y --- relative from the itemView's top-left
        final View containerView = holder.rlHolder;
        final View dragHandleView = holder.imgPhoto;

        // x and y are relative to the item view, so the container's left and top plus its
        // translation are subtracted to get the point in the container's own coordinates. Adding
        // 0.5f before the int cast rounds a non-negative translation to the nearest pixel, e.g.
        // 2.6 becomes 3.
        final int offsetX = containerView.getLeft() + (int) (ViewCompat.getTranslationX(containerView) + 0.5f);
        final int offsetY = containerView.getTop() + (int) (ViewCompat.getTranslationY(containerView) + 0.5f);

        // A drag starts only when ViewUtils.hitTest accepts this point within rlHolder.
        return ViewUtils.hitTest(containerView, x - offsetX, y - offsetY);
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(EditPhotosViewHolder editPhotosViewHolder, int i) {
        // Returning null puts no range limit on where an item can be dragged.
        return null;
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition){
        // Dropping an item where it started changes nothing, and no order callback is sent.
        if (fromPosition == toPosition) {
            return;
        }

        // The item is removed first and then inserted at toPosition in the shortened list. For
        // [A,B,C,D] moved from 0 to 2, removal gives [B,C,D] and insertion gives [B,C,A,D], so A
        // ends at index 2.
        final UserResponse.ProfileGallery item = imgPaths.remove(fromPosition);

        imgPaths.add(toPosition, item);
        // Rebinds every row, so the positions captured by the delete listeners match the new
        // order.
        notifyDataSetChanged();

        // The host gets only the moved photo's id and its final index. The items shifted by the
        // move are not reported one by one.
        photoOrderCallback.OnOrderChanged(item.getId(), toPosition);
    }

    /**
     * Called after the user confirms. It carries the photo id and the adapter position captured at
     * bind.
     */
    public interface DeletePhotoCallback {
        void onPhotoDeleted(String photoID, int position);
    }

    /**
     * Called once per completed move with the moved photo's id and its new list index.
     */
    public interface PhotoOrderCallback {
        void OnOrderChanged(String photoID, int position);
    }
}
