/*
 * Supplies the pages of the profile pager: position 0 gets a new user tab and every other position
 * a new cook tab. Count and titles come from the constructor, so the titles array needs at least
 * numOfTabs entries, and getItem builds a fresh fragment on every call.
 */
package hr.valviro.appetit.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import hr.valviro.appetit.fragments.BaseFragment;
import hr.valviro.appetit.fragments.ProfileCookTab;
import hr.valviro.appetit.fragments.ProfileUserTab;

public class ProfileTabsViewPagerAdapter extends FragmentStatePagerAdapter {

    private CharSequence Titles[];
    private int NumbOfTabs;

    public ProfileTabsViewPagerAdapter(FragmentManager fm, CharSequence mTitles[],
                                       int numOfTabs) {
        super(fm);

        this.Titles = mTitles;
        this.NumbOfTabs = numOfTabs;
    }

    @Override
    public Fragment getItem(int position) {

        BaseFragment baseFragment;
        if (position == 0) {

            baseFragment = new ProfileUserTab();
        } else {

            baseFragment = new ProfileCookTab();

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
