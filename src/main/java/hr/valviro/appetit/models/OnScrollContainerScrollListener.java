/*
 * Callbacks that a scroll container invokes, passing the view and a dx value.
 */
package hr.valviro.appetit.models;

import android.view.View;

public interface OnScrollContainerScrollListener {
    public void onScroll(View view, int dx);

    public void onIdle(View view, int dx);
}
