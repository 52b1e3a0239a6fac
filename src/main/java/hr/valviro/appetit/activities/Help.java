package hr.valviro.appetit.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import hr.valviro.appetit.R;
import hr.valviro.appetit.adapters.HelpTabsViewPagerAdapter;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.other.SlidingTabLayout;

/**
 * Help screen from the drawer: a contact tab and an FAQ tab under a tab strip.
 */
public class Help extends BaseActivity {

    public static Intent newInstance(Context context, int navigationDrawerPosition) {
        Intent intent = new Intent(context, Help.class);
        intent.putExtra(KEY_NAVIGATION_DRAWER_POSITION, navigationDrawerPosition);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        // setContentView has already looked up the toolbar.
        new Helper().setDrawer(this, getApplicationContext(), toolbar, true);
        setTabs();
    }

    private void setTabs() {
        // HelpTabsViewPagerAdapter shows the contact tab at position 0 and the FAQ tab after it.
        CharSequence[] titles = new CharSequence[]{getString(R.string.help_tab_contact), getString(R.string.help_tab_faq)};
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new HelpTabsViewPagerAdapter(getSupportFragmentManager(), titles, titles.length));

        slidingTabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
        slidingTabLayout.setDistributeEvenly(true);
        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.tabs_scroll_color);
            }
        });
        slidingTabLayout.setViewPager(pager);
    }
}
