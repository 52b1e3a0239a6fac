package hr.valviro.lifecyclemanager;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Base for managers that follow one activity at a time. The watched activity's resume, pause and
 * destroy are forwarded to onResume, onPause and onDestroy; other activities are ignored.
 * watchActivity switches to another activity, and once the watched one is destroyed getActivity
 * returns null until the next watchActivity.
 */
public abstract class LifecycleManager {

    private Activity activity;
    private Application application;

    private final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (activity == LifecycleManager.this.activity) {
                onResume(activity);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (activity == LifecycleManager.this.activity) {
                onPause(activity);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (activity == LifecycleManager.this.activity) {
                onDestroy(activity);
                // A destroyed activity is not kept: the manager watches nothing until the next
                // watchActivity.
                LifecycleManager.this.activity = null;
            }
        }
    };

    protected LifecycleManager(Activity activity) {
        watchActivity(activity);
    }

    /**
     * Follows the given activity from now on instead of the previous one. The callbacks are
     * registered once per Application, and moved when the activity belongs to another one.
     */
    public void watchActivity(Activity activity) {
        Application activityApplication = activity.getApplication();
        if (activityApplication != application) {
            if (application != null) {
                application.unregisterActivityLifecycleCallbacks(callbacks);
            }
            activityApplication.registerActivityLifecycleCallbacks(callbacks);
            application = activityApplication;
        }
        this.activity = activity;
    }

    /**
     * The watched activity, or null once it has been destroyed.
     */
    public Activity getActivity() {
        return activity;
    }

    protected void onResume(Activity activity) {
    }

    protected void onPause(Activity activity) {
    }

    protected void onDestroy(Activity activity) {
    }
}
