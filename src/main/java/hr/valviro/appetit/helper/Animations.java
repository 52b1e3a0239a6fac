package hr.valviro.appetit.helper;

import android.view.animation.AlphaAnimation;

/**
 * It contains some general animations that are used in the app.
 */
public class Animations {
    private static final int FADE_IN = 500;
    private static final int FADE_OUT = 500;
    public static AlphaAnimation fadeInAnim;
    public static AlphaAnimation fadeOutAnim;

    /**
     * Each construction replaces both shared static animations; they remain null until one
     * instance has been created.
     */
    public Animations() {
        fadeInAnim = new AlphaAnimation(0.0f, 1.0f);
        fadeOutAnim = new AlphaAnimation(1.0f, 0.0f);
        fadeInAnim.setDuration(FADE_IN);
        fadeOutAnim.setDuration(FADE_OUT);
    }
}
