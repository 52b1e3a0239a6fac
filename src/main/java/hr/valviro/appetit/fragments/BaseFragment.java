/*
 * Base for the app's fragments. It re-reads the hosting AppCompatActivity into activity on create
 * and on every resume. It keeps a foreground flag that is true from onCreate or onResume until
 * onStop, and subclasses check it through isInForeground before touching the UI in network
 * callbacks. It also writes an int scroll position to the saved-state bundle and reads it back in
 * onActivityCreated.
 */
package hr.valviro.appetit.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import hr.valviro.appetit.helper.Constants;
import hr.valviro.appetit.other.AppetitPopupDialog;

public class BaseFragment extends Fragment implements Constants {

    //Activity
    protected AppCompatActivity activity;
    protected RecyclerView recyclerView;
    protected View rootView;
    /**
     * Public field, so code outside the fragment can reach the popup.
     */
    public AppetitPopupDialog locationPopup;
    //Instance state
    private int scrollPosition;
    private boolean inForeground;
    private static final String KEY_SCROLL_POSITION = "keyScrollPosition";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (AppCompatActivity) getActivity();
        inForeground = true;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read again on each resume so that activity points to the current host after the activity
        // is recreated.
        activity = (AppCompatActivity) getActivity();
        inForeground = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        inForeground = false;
    }

    protected void initView() {
    }

    public boolean isInForeground() {
        return inForeground;
    }

    /**
     * Bundle.getInt returns 0 when the key is absent.
     */
    private void onRestoreInstanceState(Bundle savedInstanceState) {
        scrollPosition = savedInstanceState.getInt(KEY_SCROLL_POSITION);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_SCROLL_POSITION, scrollPosition);
    }
}
