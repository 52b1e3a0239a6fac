/*
 * Shows the guest rules as HTML, first from a cached AppetitRulesResponse and then from the
 * server, using the same appetitRules request as the cook tab but its own CACHE_RULES_USERS_TAB
 * cache key. onCreateView shows a progress indicator, renders any cached response through initView
 * and starts the request. The callback's success stores and renders the fresh response, and its
 * failure closes the progress indicator and shows the no-content placeholder. apiResponse is
 * shared by these steps and must be set before initView, which reads it.
 */
package hr.valviro.appetit.fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import hr.valviro.appetit.R;
import hr.valviro.appetit.api.APIManager;
import hr.valviro.appetit.helper.Animations;
import hr.valviro.appetit.helper.Constants;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.helper.ProgressManager;
import hr.valviro.appetit.models.AppetitRulesResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RulesUsersTab extends BaseFragment implements View.OnClickListener, Constants {

    private View rootView;
    private LinearLayout noContentHolder;
    private TextView tvUserRules;
    private Animations animations;
    private AppetitRulesResponse apiResponse;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_rules_users, container, false);

        //fetch all required views
        noContentHolder = (LinearLayout) rootView.findViewById(R.id.no_content_holder);
        tvUserRules = (TextView) rootView.findViewById(R.id.tv_rules_user);
        // INVISIBLE keeps the text's layout space until initView or failure sets it VISIBLE or
        // GONE.
        tvUserRules.setVisibility(View.INVISIBLE);

        // Opened before the cache read; initView closes it, so with a cached response it closes at
        // once while the server request is still pending.
        ProgressManager.getDefault().show(activity);

        //first read cache
        apiResponse = Prefs.readCache(getActivity(), Prefs.CACHE_RULES_USERS_TAB, new TypeToken<AppetitRulesResponse>() {
        });
        // readCache gives null when nothing has been stored, and initView dereferences
        // apiResponse, so it is called only with a cached value.
        if (apiResponse != null) {
            initView();
        }

        //fetch from server
        APIManager.getAPIService(getActivity()).appetitRules(Prefs.read(getActivity(), USER_ACCESS_TOKEN), Prefs.read(getActivity(), USER_ID), callback);

        animations = new Animations();
        return rootView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
    }

    /**
     * Set by a field initialiser at construction, so it exists before onCreateView hands it to the
     * request. Both handlers do nothing unless isInForeground() returns true.
     */
    private Callback<AppetitRulesResponse> callback = new Callback<AppetitRulesResponse>() {
        @Override
        public void success(AppetitRulesResponse appetitRulesResponse, Response response) {
            if (isInForeground()) {
                // Assigned before initView, which renders whatever apiResponse holds.
                apiResponse = appetitRulesResponse;
                //save into cache
                Prefs.storeCache(getActivity(), apiResponse, Prefs.CACHE_RULES_USERS_TAB);
                initView();
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                APIManager.handleFailure(activity, error);
                ProgressManager.getDefault().close(activity);
                tvUserRules.setVisibility(View.GONE);
                noContentHolder.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    protected void initView() {
        super.initView();
        // Closed before the branch so both the placeholder and the rules path end the progress
        // display.
        ProgressManager.getDefault().close(activity);
        //if server against all likehood returns null entity
        if (apiResponse.getAppetitRules() == null || apiResponse.getAppetitRules().getGuestRules() == null) {
            tvUserRules.setVisibility(View.GONE);
            noContentHolder.setVisibility(View.VISIBLE);
        } else {
            tvUserRules.setText(Html.fromHtml(apiResponse.getAppetitRules().getGuestRules()));
            // Lets links inside the rendered HTML respond to taps.
            tvUserRules.setMovementMethod(LinkMovementMethod.getInstance());
            tvUserRules.setVisibility(View.VISIBLE);
        }
    }

    public TextView getUserRulesText() {
        return tvUserRules;
    }

}
