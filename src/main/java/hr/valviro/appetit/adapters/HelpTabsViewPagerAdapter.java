/*
 * Supplies the pages of the help pager: position 0 gets a new contact tab and every other position
 * a new FAQ tab. Count and titles come from the constructor, so the titles array needs at least
 * numOfTabs entries, and getItem builds a fresh fragment on every call.
 */
package hr.valviro.appetit.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import hr.valviro.appetit.fragments.BaseFragment;
import hr.valviro.appetit.fragments.HelpContactTab;
import hr.valviro.appetit.fragments.HelpFaqTab;

public class HelpTabsViewPagerAdapter extends FragmentStatePagerAdapter {

    private CharSequence Titles[];
    private int NumbOfTabs;

    public HelpTabsViewPagerAdapter(FragmentManager fm, CharSequence mTitles[],
                                    int numOfTabs) {
        super(fm);

        this.Titles = mTitles;
        this.NumbOfTabs = numOfTabs;
    }

    @Override
    public Fragment getItem(int position) {

        BaseFragment baseFragment;
        if (position == 0) {

            baseFragment = new HelpContactTab();
        } else {

            baseFragment = new HelpFaqTab();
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
