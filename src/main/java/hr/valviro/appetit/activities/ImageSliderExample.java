/*
 * Activity that only sets the image slider example layout as its content.
 */
package hr.valviro.appetit.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import hr.valviro.appetit.R;

public class ImageSliderExample extends BaseActivity {

    ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_slider_example);
    }
}
