/*
 * Supplies the pages of the cook's active-meal pager, chosen by the meal type given at
 * construction. For TYPE_EAT_OUT, position 0 is a requests tab and every other position a guests
 * tab; for any other type every position is a guests tab. Each getItem call creates a fresh
 * fragment and stores it in a field. The getters therefore return the newest instance, or null
 * before the pager has asked for that page.
 */
package hr.valviro.appetit.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import hr.valviro.appetit.fragments.BaseFragment;
import hr.valviro.appetit.fragments.CookActiveGuestsTabV2;
import hr.valviro.appetit.fragments.CookActiveRequestsTabV2;
import hr.valviro.appetit.helper.Constants;

public class CookActiveTabsViewPagerAdapterV2 extends FragmentStatePagerAdapter implements Constants {

    private CharSequence titles[];
    private int numOfTabs;
    private String type;
    private CookActiveRequestsTabV2 cookActiveRequestsTabV2;
    private CookActiveGuestsTabV2 cookActiveGuestsTabV2;

    public CookActiveTabsViewPagerAdapterV2(FragmentManager fm, CharSequence titles[],
                                            int numOfTabs, String type) {
        super(fm);

        this.titles = titles;
        this.numOfTabs = numOfTabs;
        this.type = type;
    }

    /**
     * Writes into the array passed to the constructor, so the caller's array changes too;
     * setGuestTitle below needs the array to hold at least two elements.
     */
    public void setRequestTitle(String title) {
        titles[0] = title;
    }

    public void setGuestTitle(String title) {
        titles[1] = title;
    }

    @Override
    public Fragment getItem(int position) {

        BaseFragment baseFragment;
        if(type.equals(TYPE_EAT_OUT)) {
            if (position == 0) {

                cookActiveRequestsTabV2 = new CookActiveRequestsTabV2();
                baseFragment = cookActiveRequestsTabV2;
            } else {

                cookActiveGuestsTabV2 = new CookActiveGuestsTabV2();
                baseFragment = cookActiveGuestsTabV2;
            }
        }else {

            cookActiveGuestsTabV2 = new CookActiveGuestsTabV2();
            baseFragment = cookActiveGuestsTabV2;
        }
        return baseFragment;
    }

    public CookActiveRequestsTabV2 getCookActiveRequestsTabV2() {
        return cookActiveRequestsTabV2;
    }

    public CookActiveGuestsTabV2 getCookActiveGuestsTabV2() {
        return cookActiveGuestsTabV2;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        return titles[position];
    }

    @Override
    public int getCount() {

        return numOfTabs;
    }
}
