/*
 * Pager adapter for guest photos that loads each URL into an image page through ContentManager. A
 * null URL list yields a single page showing the avatar placeholder; otherwise there is one page
 * per URL. No aspect ratio is applied to the image here. Each inflated page view serves as its own
 * key: it is added in instantiateItem and removed in destroyItem.
 */
package hr.valviro.appetit.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import hr.valviro.appetit.R;
import hr.valviro.appetit.helper.ContentManager;

import java.util.List;

public class ImageSliderPagerAdapterGuest extends PagerAdapter {

    private Context context;

    private List<String> imgMealUrls;

    public ImageSliderPagerAdapterGuest(Context context, List<String> imgMealUrls) {

        this.context = context;
        this.imgMealUrls = imgMealUrls;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // The context must be an Activity, because it is cast to reach the layout inflater.
        View viewItem = ((Activity) context).getLayoutInflater()
                .inflate(R.layout.image_slider_guest_item, container, false);

        ImageView imageView = (ImageView) viewItem.findViewById(R.id.img_view_slider);

        if (imgMealUrls != null) {
            ContentManager.loadImage(context, imgMealUrls.get(position), imageView);

        } else {

            imageView.setImageResource(R.drawable.avatar_placeholder);
        }

        container.addView(viewItem);

        return viewItem;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        container.removeView((View) object);
    }

    @Override
    public int getCount() {

        return (imgMealUrls == null) ? 1 : imgMealUrls.size();
    }

}
