/*
 * Shows and dismisses the shared AppetitProgressDialog for an activity during asynchronous work,
 * through a lazily created instance held by a SoftReference. Both methods return false without
 * touching the dialog when the activity is null or finishing, and true otherwise.
 */
package hr.valviro.appetit.helper;

import android.support.v4.app.FragmentActivity;

import hr.valviro.appetit.other.AppetitProgressDialog;

import java.lang.ref.SoftReference;

//Helper class to show & close progress dialog to user during async call.
public class ProgressManager {
    private static SoftReference<ProgressManager> defaultInstance;

    public static ProgressManager getDefault() {

        // The garbage collector may clear a soft reference under memory pressure, so a new
        // instance is made whenever the referent is gone; the class has no fields of its own, so a
        // fresh instance behaves the same.
        if ((defaultInstance == null) || (defaultInstance.get() == null))
            defaultInstance = new SoftReference<>(new ProgressManager());

        return defaultInstance.get();
    }

    public boolean show(FragmentActivity fragmentActivity) {

        if (fragmentActivity == null || fragmentActivity.isFinishing())
            return false;

        AppetitProgressDialog progressDialog = AppetitProgressDialog.getDefault(fragmentActivity);
        // Falls back to a new dialog when none is attached to this activity.
        if (progressDialog == null)
            progressDialog = new AppetitProgressDialog();
        progressDialog.show(fragmentActivity);
        return true;
    }

    public boolean close(FragmentActivity fragmentActivity) {
        if (fragmentActivity == null || fragmentActivity.isFinishing())
            return false;

        if (AppetitProgressDialog.getDefault(fragmentActivity) != null) {
            // A failure to dismiss is printed and swallowed, so close still returns true.
            try {
                AppetitProgressDialog.getDefault(fragmentActivity).dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return true;
    }
}
