/*
 * Shows one cooking tip handed over in the launching Intent: an HTML title and description, plus a
 * slider of the tip's pictures. onCreate binds the views through initializeViews first. It then
 * reads the extras and rebuilds the image URL list from a count and indexed keys. That list goes
 * to the pager adapter, and the circle indicator follows the pager's pages. Without extras, an
 * error popup is shown, the activity finishes and onCreate throws.
 */
package hr.valviro.appetit.activities;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hr.valviro.appetit.R;
import hr.valviro.appetit.adapters.ImageSliderPagerAdapterFastLoad;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.other.AppetitPopupDialog;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

public class CookingTipsDetails extends BaseActivity implements View.OnClickListener {

    private RelativeLayout tipsDetailsHolder, imgHolder;
    private TextView tvTitle, tvDescription;

    private ViewPager viewPager;
    private CircleIndicator vpCircleIndicator;

    private String title, description;
    private List<String> imgUrls;

    private boolean isInReview=false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cooking_tips_details);
        // Must run before the extras are read, because the pager, indicator and text views it
        // looks up are used straight after.
        initializeViews();

        Bundle extras = getIntent().getExtras();
        if(extras != null){

            title = extras.getString("title");
            description = extras.getString("description");

            // Images come as a count plus one key per image, zero-based: a count of 3 reads
            // tipImgUrl0, tipImgUrl1 and tipImgUrl2 in that order. A missing count defaults to 0,
            // and the list is then not built.
            if(extras.getInt("tipImgNumber", 0) != 0){
                imgUrls = new ArrayList<>();
                for(int i = 0; i < extras.getInt("tipImgNumber"); i++)
                    imgUrls.add(extras.getString("tipImgUrl"+i));
            }

            // URL's for image slider
            PagerAdapter adapter = new ImageSliderPagerAdapterFastLoad(this, imgUrls);
            viewPager.setAdapter(adapter);
            // The indicator is attached after setAdapter so that its dots reflect the pages the
            // pager now holds.
            vpCircleIndicator.setViewPager(viewPager);

            // Both strings are parsed as HTML, so markup sent by the caller is rendered rather
            // than shown as text.
            tvTitle.setText(Html.fromHtml(title));
            tvDescription.setText(Html.fromHtml(description));

        } else {

            AppetitPopupDialog dialogError = new AppetitPopupDialog(this);
            dialogError.setDescription(getString(R.string.something_went_wrong));
            dialogError.show();

            // The popup is shown and the activity finished, then the IllegalArgumentException
            // leaves onCreate, so nothing after this branch runs.
            finish();
            throw new IllegalArgumentException("No extras");
        }

    }

    /**
     * Method detects all views in xml and set required parameters
     */
    public void initializeViews() {

        tipsDetailsHolder = (RelativeLayout) findViewById(R.id.cooking_tips_details_holder);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        new Helper().setDrawer(this, getApplicationContext(), toolbar, false);

        imgHolder = (RelativeLayout) findViewById(R.id.meal_img_holder);

        viewPager = (ViewPager) findViewById(R.id.vp_image_slider);
        tvTitle = (TextView) findViewById(R.id.tv_cooking_tips_title);
        tvDescription = (TextView) findViewById(R.id.tv_cooking_tips_description);
        // Lets links inside the HTML description respond to taps; without it they display but do
        // nothing.
        tvDescription.setMovementMethod(LinkMovementMethod.getInstance());

        vpCircleIndicator = (CircleIndicator) findViewById(R.id.vp_circle_indicator);

        Helper.setRatio16By9FullWidth(this, imgHolder);
        Helper.setRatio16By9FullWidth(this, viewPager);
    }

    @Override
    public void onClick(View v) {
        // No view ID is matched here, so every click falls to the default and is ignored.
        switch (v.getId()) {

            default:
                break;
        }
    }
}
