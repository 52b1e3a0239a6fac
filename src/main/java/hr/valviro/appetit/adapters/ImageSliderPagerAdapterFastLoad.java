/*
 * Pager adapter that shows full-width 16:9 meal images, loaded by URL through ContentManager. With
 * a null URL list it reports one page holding a grey background, so the slider is never empty;
 * otherwise it has one page per URL. Each page is an inflated view that is added to the container
 * and returned as its own key. That is why isViewFromObject compares by identity and destroyItem
 * removes that same view.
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
import hr.valviro.appetit.helper.Helper;

import java.util.List;

public class ImageSliderPagerAdapterFastLoad extends PagerAdapter {

    private Context context;

    private List<String> imgMealUrls;

    public ImageSliderPagerAdapterFastLoad(Context context, List<String> imgMealUrls) {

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
                .inflate(R.layout.image_slider_item, container, false);

        ImageView imageView = (ImageView) viewItem.findViewById(R.id.img_view_slider);

        Helper.setRatio16By9FullWidth(context, imageView);

        if (imgMealUrls != null) {
            ContentManager.loadImage(context, imgMealUrls.get(position), imageView);

        } else {

            imageView.setImageResource(R.drawable.grey_bg);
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
