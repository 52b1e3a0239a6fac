/*
 * Shows a cook's requests and in-review items in two tabs whose titles carry counts. onCreate
 * builds the tabs at once with plain titles, and each resume fetches the data through APIManager
 * and rebuilds them. A successful call stores the nested requests object when present, and both
 * success and failure rebuild from whatever is stored. Only the titles and the tab count are
 * passed to the adapter.
 */
package hr.valviro.appetit.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import hr.valviro.appetit.R;
import hr.valviro.appetit.adapters.CookRequestTabsViewPagerAdapter;
import hr.valviro.appetit.api.APIManager;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.models.CookRequestsActiveResponse;
import hr.valviro.appetit.other.SlidingTabLayout;

import org.joda.time.DateTime;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class CookRequest extends BaseActivity
{
    private CharSequence[] titles;
    /**
     * Fixed at two; initializeViews sizes titles from it, and setTabs writes both entries.
     */
    private int           numOfTabs = 2;
    private TextView      tvTimer;

    private ViewPager pager;
    private CookRequestTabsViewPagerAdapter adapter;
    private Toolbar toolbar;

    private DateTime startDateTime;

    /**
     * Null until a fetch returns data; once it is set, setTabs adds counts to the titles.
     */
    private CookRequestsActiveResponse.CookRequests cookRequests;

    private ProgressDialog progressDialog;

    public static Intent newInstance(Context context)
    {
        // Defaults the navigation drawer position to 6.
        return newInstance(context, 6);
    }

    public static Intent newInstance(Context context, int navigationDrawerPosition)
    {
        Intent intent = new Intent(context, CookRequest.class);
        intent.putExtra(KEY_NAVIGATION_DRAWER_POSITION, navigationDrawerPosition);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cook_request);
        initializeViews();
        // The tabs appear at once with plain titles, before any data arrives.
        setTabs();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Each resume refetches the data and rebuilds the tabs with fresh counts.
        fetchCookRequests();
    }

    private void fetchCookRequests()
    {
        APIManager.getAPIService(getApplicationContext()).cookRequests(Prefs.read(activity, USER_ACCESS_TOKEN),
                Prefs.read(activity, USER_ID), new retrofit.Callback<CookRequestsActiveResponse>()
                {
                    @Override
                    public void success(CookRequestsActiveResponse cookRequestsActiveResponse, Response response)
                    {
                        if (cookRequestsActiveResponse != null && cookRequestsActiveResponse.getAllCookRequests() != null)
                        {
                            // A response without data keeps the earlier value, so the counts stay
                            // from the last fetch that had data.
                            cookRequests = cookRequestsActiveResponse.getAllCookRequests();
                        }
                        setTabs();
                    }

                    @Override
                    public void failure(RetrofitError error)
                    {
                        // On failure, the tabs are rebuilt from the stored data, and no error is
                        // passed anywhere.
                        setTabs();
                    }
                });
    }

    public void initializeViews()
    {
        // titles must exist before setTabs writes into it, so this runs first in onCreate.
        titles = new String[numOfTabs];
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        pager = (ViewPager) findViewById(R.id.pager);
        slidingTabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
        new Helper().setDrawer(this, getApplicationContext(), toolbar, true);
    }

    public void setTabs()
    {
        // With data, each title gets a count, and a null list counts as 0; without data, the
        // titles carry no count at all.
        if (cookRequests != null)
        {
            if (cookRequests.getCookRequests() != null)
            {
                titles[0] = getString(R.string.requests) + " (" + cookRequests.getCookRequests().size() + ")";
            }
            else
            {
                titles[0] = getString(R.string.requests) + " (0)";
            }
            if (cookRequests.getCookInReview() != null)
            {
                titles[1] = getString(R.string.in_review) + " (" + cookRequests.getCookInReview().size() + ")";
            }
            else
            {
                titles[1] = getString(R.string.in_review) + " (0)";
            }
        }
        else
        {
            titles[0] = getString(R.string.requests);
            titles[1] = getString(R.string.in_review);
        }

        // Each call replaces the adapter with one built from the current titles.
        adapter = new CookRequestTabsViewPagerAdapter(getSupportFragmentManager(), titles, numOfTabs);
        pager.setAdapter(adapter);
        slidingTabLayout.setDistributeEvenly(true);

        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer()
        {
            @Override
            public int getIndicatorColor(int position)
            {
                return getResources().getColor(R.color.tabs_scroll_color);
            }
        });
        slidingTabLayout.setViewPager(pager);
    }
}
