package hr.valviro.appetit.other;

import android.view.View;

/**
 * Small helpers for views.
 */
public class ViewUtils {

    /**
     * Whether the point, given in the view's own coordinates (0,0 is its top-left corner), lies
     * inside the view.
     */
    public static boolean hitTest(View v, int x, int y) {
        return x >= 0 && x < v.getWidth() && y >= 0 && y < v.getHeight();
    }
}
