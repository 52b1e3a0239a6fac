/*
 * Supplies the eat-out and take-out pages of the main meal pager and lets callers reach the live
 * fragment of each. The page count comes from an integer resource and the titles from a fixed pair
 * of string ids, so getPageTitle handles only positions 0 and 1. tab1 and tab2 track the latest
 * eat-out and take-out fragment. They are set in the constructor, replaced whenever getItem builds
 * a page, and taken from the fragment manager after restoreState.
 */
package hr.valviro.appetit.adapters;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v7.app.AppCompatActivity;

import hr.valviro.appetit.R;
import hr.valviro.appetit.fragments.MainBaseMealV2;
import hr.valviro.appetit.fragments.MainEatOutV2;
import hr.valviro.appetit.fragments.MainTakeOutV2;
import hr.valviro.appetit.helper.Constants;

public class MealPagerAdapter extends FragmentStatePagerAdapter implements Constants {

    /**
     * Indexed by page position: 0 is eat-out and 1 is take-out.
     */
    private static final int[] titleListIds = {R.string.eat_out, R.string.take_out};
    private final AppCompatActivity context;
    private final int tabNumber;
    private MainEatOutV2 tab1;
    private MainTakeOutV2 tab2;

    public MealPagerAdapter(AppCompatActivity activity) {
        super(activity.getSupportFragmentManager());
        context = activity;

        // Built up front so the getters never return null before the pager first asks for pages.
        // getItem, or restoreState for a recreated pager, later replaces both.
        tab1 = new MainEatOutV2();
        tab2 = new MainTakeOutV2();
        tabNumber = activity.getResources().getInteger(R.integer.meal_tab_number);
    }

    @Override
    public Fragment getItem(int position) {

        MainBaseMealV2 baseFragment;
        if (position == 0) {

            tab1 = new MainEatOutV2();
            baseFragment = tab1;
        } else {

            tab2 = new MainTakeOutV2();
            baseFragment = tab2;

        }
        return baseFragment;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        super.restoreState(state, loader);
        // A recreated pager takes back the pages it saved without calling getItem, so the getters
        // follow those pages.
        for (Fragment fragment : context.getSupportFragmentManager().getFragments()) {
            // Scans every fragment the activity's manager holds; if several of the same class are
            // present, the last one in the list is kept.
            if (fragment instanceof MainEatOutV2) {
                tab1 = (MainEatOutV2) fragment;
            } else if (fragment instanceof MainTakeOutV2) {
                tab2 = (MainTakeOutV2) fragment;
            }
        }
    }

    public MainEatOutV2 getEatOutFragment() {
        return tab1;
    }

    public MainTakeOutV2 getTakeOutFragment() {
        return tab2;
    }


    @Override
    public CharSequence getPageTitle(int position) {

        return context.getString(titleListIds[position]);
    }

    @Override
    public int getCount() {

        return tabNumber;
    }
}
