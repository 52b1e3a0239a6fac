/*
 * Loads images into views through Picasso, with an overload each for a URL string, a drawable
 * resource id and a file, plus a URL overload that hands the bitmap to a Picasso Target. Each
 * ImageView overload fits and center-crops the image and shows grey_bg if loading fails; when an
 * input is missing it sets avatar_placeholder directly.
 */
package hr.valviro.appetit.helper;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import hr.valviro.appetit.R;

import java.io.File;

/**
 * Handles the logic for the view of the app. Shows the content on UI.
 */
public class ContentManager {

    public static void loadImage(Context context, String imageUrl, ImageView target) {
        // A null or empty URL, like a null context, skips Picasso and falls to the placeholder
        // branch; a null target does nothing at all.
        if (context != null && imageUrl != null && !imageUrl.isEmpty() && target != null) {
            Picasso.with(context).load(imageUrl).error(R.drawable.grey_bg)
                    .fit()
                    .centerCrop()
                    .into(target);
        } else if (target != null) {
            target.setImageResource(R.drawable.avatar_placeholder);
        }
    }

    public static void loadImage(Context context, int resourceId, ImageView target) {
        // Resource id 0 counts as no resource, since Android never assigns 0 to a valid resource.
        if (context != null && resourceId != 0 && target != null) {
            Picasso.with(context).load(resourceId).error(R.drawable.grey_bg)
                    .fit()
                    .centerCrop()
                    .into(target);
        } else if (target != null) {
            target.setImageResource(R.drawable.avatar_placeholder);
        }
    }

    public static void loadImage(Context context, File resourceFile, ImageView target) {
        // The file is not checked for existence here; a missing file reaches Picasso and ends with
        // the grey_bg error image.
        if (context != null && resourceFile != null && target != null) {
            Picasso.with(context).load(resourceFile).error(R.drawable.grey_bg)
                    .fit()
                    .centerCrop()
                    .into(target);
        } else if (target != null) {
            target.setImageResource(R.drawable.avatar_placeholder);
        }
    }

    /**
     * Fit and center-crop are left out because Picasso can only fit into an ImageView; with a
     * missing context or URL the target is never called back.
     */
    public static void loadImage(Context context, String imageUrl, Target target) {
        if (context != null && imageUrl != null && !imageUrl.isEmpty()) {
            Picasso.with(context).load(imageUrl).error(R.drawable.grey_bg).into(target);
        }
    }
}
