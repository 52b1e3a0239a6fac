package hr.valviro.appetit.other;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * The layout manager of the lists that sit inside scrolling containers (the drawer, the diet tags
 * in the meal form, the cook's tabs) and must take the height of their rows. LinearLayoutManager
 * of recyclerview 23.2 and later measures its rows itself for a wrap_content RecyclerView
 * (auto-measure, switched on in its constructor), so nothing needs to be overridden here.
 */
public class MyLinearLayoutManager extends LinearLayoutManager {

    public MyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
