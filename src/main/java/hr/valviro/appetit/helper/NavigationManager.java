/*
 * Wraps starting and finishing activities so the transition plays the app's custom animations.
 * overridePendingTransition is called right after startActivity or finish, which is where Android
 * requires it to take effect.
 */
package hr.valviro.appetit.helper;

import android.app.Activity;
import android.content.Intent;

import hr.valviro.appetit.R;
import hr.valviro.appetit.activities.MainActivity;
import hr.valviro.appetit.activities.SplashConnect;

/**
 * Handles the starting of Activities and global animations for it.
 */
public class NavigationManager {

    public static void startActivity(Activity activity, Intent intent) {
        activity.startActivity(intent);
        fireAppropriateStartAnimation(activity);
    }

    public static void fireAppropriateStartAnimation(Activity activity) {
        activity.overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
    }

    // Finishes the activity and plays the closing animation
    public static void finish(Activity activity) {
        activity.finish();
        fireAppropriateEndAnimation(activity);
    }

    public static void fireAppropriateEndAnimation(Activity activity) {
        // MainActivity and SplashConnect skip the override and close with the system's default
        // transition.
        if (!(activity instanceof MainActivity) && !(activity instanceof SplashConnect))
            activity.overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }

}
