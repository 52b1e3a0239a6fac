/*
 * Supplies the pages of the cook-request pager: position 0 gets a new requests tab and every other
 * position a new in-review tab. Count and titles come from the constructor, so the titles array
 * needs at least numOfTabs entries, and getItem builds a fresh fragment on every call.
 */
package hr.valviro.appetit.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import hr.valviro.appetit.fragments.BaseFragment;
import hr.valviro.appetit.fragments.CookRequestInReviewTab;
import hr.valviro.appetit.fragments.CookRequestRequestsTab;

public class CookRequestTabsViewPagerAdapter extends FragmentStatePagerAdapter {

    private CharSequence Titles[];
    private int NumbOfTabs;

    public CookRequestTabsViewPagerAdapter(FragmentManager fm, CharSequence mTitles[],
                                           int numOfTabs) {
        super(fm);

        this.Titles = mTitles;
        this.NumbOfTabs = numOfTabs;
    }

    @Override
    public Fragment getItem(int position) {

        BaseFragment baseFragment;
        if (position == 0) {

            baseFragment = new CookRequestRequestsTab();
        } else {

            baseFragment = new CookRequestInReviewTab();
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
