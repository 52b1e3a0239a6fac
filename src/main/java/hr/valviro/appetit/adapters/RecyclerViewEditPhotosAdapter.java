/*
 * Shows local photo files as draggable rows that can be reordered and deleted. The constructor
 * casts the given Context to both DeletePhotoCallback and PhotoOrderCallback, so the host must
 * implement both. It also turns on stable ids taken from each ImageModel's id. A delete tap opens
 * a yes/no dialog and reports the position to the host only on yes. A drag move reorders the
 * backing list, rebinds every row and tells the host the order changed.
 */
package hr.valviro.appetit.adapters;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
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
import hr.valviro.appetit.models.ImageModel;
import hr.valviro.appetit.other.AppetitPopupDialog;
import hr.valviro.appetit.other.ViewUtils;

import java.io.File;
import java.util.List;

public class RecyclerViewEditPhotosAdapter extends RecyclerView.Adapter<RecyclerViewEditPhotosAdapter.EditPhotosViewHolder> implements DraggableItemAdapter<RecyclerViewEditPhotosAdapter.EditPhotosViewHolder> {

    /**
     * Reordered in place by onMoveItem, so after OnOrderChanged the host can read the new order
     * from this same list.
     */
    private List<ImageModel> imgPaths;
    private Context context;
    private DeletePhotoCallback deletePhotoCallback;
    private PhotoOrderCallback photoOrderCallback;

    public RecyclerViewEditPhotosAdapter(Context context, List<ImageModel> imgPhotos) {
        this.imgPaths = imgPhotos;
        this.context = context;
        // Throws ClassCastException here if the context does not implement both callbacks.
        deletePhotoCallback = (DeletePhotoCallback) context;
        photoOrderCallback = (PhotoOrderCallback) context;
        // Ids come from getItemId, so each ImageModel id must be distinct within the list.
        setHasStableIds(true);
    }

    @Override
    public EditPhotosViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_edit_image_row, parent, false);
        return new EditPhotosViewHolder(view);
    }

    @Override
    public void onBindViewHolder(EditPhotosViewHolder holder, final int position) {
        // Each url is treated as a local file path and loaded through ContentManager.
        File img = new File(imgPaths.get(position).getUrl());
        ContentManager.loadImage(context, img, holder.imgPhoto);
        // Sizing is reapplied on each bind, with 15 passed as the margin value.
        Helper.setRatio16By9WithMargin(context, holder.imgPhoto, 15);

        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on each tap, and only its positive button gets a listener
                // here, which dismisses the dialog and then notifies the host.
                final AppetitPopupDialog dialog = new AppetitPopupDialog(context);
                dialog.setTitle(context.getString(R.string.warning));
                dialog.setDescription(context.getString(R.string.are_you_sure_delete_photo));
                dialog.setPositiveNegativeButtons(true);
                dialog.setPositiveButtonText(context.getString(R.string.yes));
                dialog.setNegativeButtonText(context.getString(R.string.no));
                dialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // Uses the position captured at bind time; this adapter does not remove
                        // the item itself, which is left to the host.
                        deletePhotoCallback.onPhotoDeleted(position);
                    }
                });
                dialog.show();
            }
        });
    }

    @Override
    public long getItemId(int position) {
        return imgPaths.get(position).getId();
    }

    @Override
    public int getItemCount() {
        return imgPaths.size();
    }

    @Override
    public boolean onCheckCanStartDrag(EditPhotosViewHolder editPhotosViewHolder, int position, int x, int y) {
        final View containerView = editPhotosViewHolder.rlHolder;
        final View itemView = editPhotosViewHolder.imgPhoto;

        // Each offset is the container's layout position plus its translation, rounded to nearest
        // by adding 0.5 before the cast. For example, left 20 and translation 3.6 give offsetX 24,
        // so a touch at x 30 is tested at 6 inside the container.
        final int offsetX = containerView.getLeft() + (int) (ViewCompat.getTranslationX(containerView) + 0.5f);
        final int offsetY = containerView.getTop() + (int) (ViewCompat.getTranslationY(containerView) + 0.5f);

        // Drag starts only when the touch falls inside the item container
        return ViewUtils.hitTest(containerView, x - offsetX, y - offsetY);
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(EditPhotosViewHolder editPhotosViewHolder, int position) {
        // No draggable range is supplied for any row.
        return null;
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        Log.d(Constants.TAG, "onMoveItem(fromPosition = " + fromPosition + ", toPosition = " + toPosition + ")");

        // Equal positions are skipped so a drop in place fires no callback. Remove-then-insert
        // shifts the items in between: moving 0 to 2 in [A,B,C] gives [B,C,A].
        if (fromPosition != toPosition) {
            final ImageModel item = imgPaths.remove(fromPosition);
            imgPaths.add(toPosition, item);
            // Rebinds every row, which also refreshes the positions captured by the delete
            // listeners.
            notifyDataSetChanged();
            photoOrderCallback.OnOrderChanged();
        }
    }


    /**
     * Extends the drag library's holder base class so the drag manager can work with each row;
     * caches the photo, delete button and container views.
     */
    public class EditPhotosViewHolder extends AbstractDraggableItemViewHolder {
        public ImageView imgPhoto;
        public LinearLayout btnDelete;
        public RelativeLayout rlHolder;

        public EditPhotosViewHolder(View itemView) {
            super(itemView);
            this.imgPhoto = (ImageView) itemView.findViewById(R.id.item_edit_photo_img);
            this.btnDelete = (LinearLayout) itemView.findViewById(R.id.item_edit_photo_delete_btn);
            this.rlHolder = (RelativeLayout) itemView.findViewById(R.id.rl_edit_image_holder);

        }
    }

    /**
     * Implemented by the host context and called with the row's position after the user confirms
     * deletion.
     */
    public interface DeletePhotoCallback {
        void onPhotoDeleted(int position);
    }

    /**
     * Implemented by the host context and called after a move has reordered the backing list.
     */
    public interface PhotoOrderCallback {
        void OnOrderChanged();
    }
}
