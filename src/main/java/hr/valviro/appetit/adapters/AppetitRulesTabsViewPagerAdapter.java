/*
 * Supplies the pages of a rules pager: position 0 gets a new users-rules fragment and every other
 * position gets a new cooks-rules fragment. The page count and titles come from the constructor,
 * so the titles array needs at least numOfTabs entries, and any count above two repeats the cooks
 * tab.
 */
package hr.valviro.appetit.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import hr.valviro.appetit.fragments.BaseFragment;
import hr.valviro.appetit.fragments.RulesCooksTab;
import hr.valviro.appetit.fragments.RulesUsersTab;

public class AppetitRulesTabsViewPagerAdapter extends FragmentStatePagerAdapter {

    private CharSequence Titles[];
    private int NumbOfTabs;

    public AppetitRulesTabsViewPagerAdapter(FragmentManager fm, CharSequence mTitles[],
                                            int numOfTabs) {
        super(fm);

        this.Titles = mTitles;
        this.NumbOfTabs = numOfTabs;
    }

    @Override
    public Fragment getItem(int position) {

        BaseFragment baseFragment;
        if (position == 0) {

            baseFragment = new RulesUsersTab();
        } else {

            baseFragment = new RulesCooksTab();

        }
        return baseFragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        return Titles[position];
    }

    @Override
    public int getCount() {

        return NumbOfTabs;
    }
}
