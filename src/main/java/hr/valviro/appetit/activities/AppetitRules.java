package hr.valviro.appetit.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import hr.valviro.appetit.R;
import hr.valviro.appetit.adapters.AppetitRulesTabsViewPagerAdapter;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.other.SlidingTabLayout;

public class AppetitRules extends BaseActivity {

    private Toolbar toolbar;            // Declaring the Toolbar Object

    private CharSequence Titles[];      // This will Store the Titles of the Tabs which are Going to be passed when ViewPagerAdapter is created
    /**
     * This count must match the number of titles filled in setTabs, because the adapter receives
     * both the count and the titles.
     */
    private int numOfTabs =2;            // This will Store the Number of Tabs

    private AppetitRulesTabsViewPagerAdapter adapter;

    private ViewPager pager;


    public static Intent newInstance(Context context){
        // The drawer position defaults to 4 and is passed under the extra key "navDrawPos".
        return newInstance(context, 4);
    }

    public static Intent newInstance(Context context, int navigationDrawerPosition){
        Intent intent = new Intent(context,AppetitRules.class);
        intent.putExtra(KEY_NAVIGATION_DRAWER_POSITION, navigationDrawerPosition);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appetit_rules);
        initializeViews();
        setTabs();
    }

    public  void initializeViews(){
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar has to be looked up before the drawer is attached to it.
        new Helper().setDrawer(this, getApplicationContext(), toolbar,true);
    }

    public void setTabs(){
        // Creating TitlesArray Passing it to ViewPagerAdapter class Constructor
        Titles = new String[numOfTabs];
        Titles[0]=getString(R.string.users);
        Titles[1]=getString(R.string.cooks);
        adapter =  new AppetitRulesTabsViewPagerAdapter(getSupportFragmentManager(),Titles,numOfTabs);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);

        // Assiging the Sliding Tab Layout View
        slidingTabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
        slidingTabLayout.setDistributeEvenly(true); // To make the Tabs Fixed set this true, This makes the tabs Space Evenly in Available width

        // Setting Custom Color for the Scroll bar indicator of the Tab View
        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                // Every tab position uses the same indicator color.
                return getResources().getColor(R.color.tabs_scroll_color);
            }
        });
        // The pager must already have its adapter here so the tabs can be built from its titles.
        slidingTabLayout.setViewPager(pager);
    }
}
