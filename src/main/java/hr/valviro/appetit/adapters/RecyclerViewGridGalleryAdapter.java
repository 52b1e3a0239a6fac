/*
 * Shows profile gallery photos, one image cell per entry, each loaded through ContentManager from
 * the photo's original URL.
 */
package hr.valviro.appetit.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import hr.valviro.appetit.R;
import hr.valviro.appetit.helper.ContentManager;
import hr.valviro.appetit.models.UserResponse;

import java.util.List;

public class RecyclerViewGridGalleryAdapter extends RecyclerView.Adapter<RecyclerViewGridGalleryAdapter.GalleryViewHolder> {

    private Context context;
    private List<UserResponse.ProfileGallery> gallery;

    public RecyclerViewGridGalleryAdapter(Context context, List<UserResponse.ProfileGallery> gallery) {
        this.context = context;
        this.gallery = gallery;
    }

    @Override
    public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_gallery_photo, parent, false);
        return new GalleryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GalleryViewHolder holder, int position) {
        // Loads the original-size URL for every cell; the list is read and never changed.
        ContentManager.loadImage(context, gallery.get(position).getOriginal(), holder.ivPhoto);
    }

    @Override
    public int getItemCount() {
        // One cell per gallery entry.
        return gallery.size();
    }

    public class GalleryViewHolder extends RecyclerView.ViewHolder {

        public ImageView ivPhoto;

        public GalleryViewHolder(View itemView) {
            super(itemView);
            ivPhoto = (ImageView) itemView.findViewById(R.id.item_iv_gallery_photo);
        }
    }
}
