package hr.valviro.appetit.other;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.koushikdutta.ion.Ion;

import hr.valviro.appetit.R;

/**
 * Object: Used for loading screen
 * Methods: - getDefault()
 * - onCreateDialog()
 * - setupAnimatedImage()
 * - show()
 */
public class AppetitProgressDialog extends DialogFragment {

    /**
     * Used both as the log tag and as the fragment tag. getDefault relies on it to find the shown
     * instance.
     */
    private static final String TAG = "appetit_progress_dialog";

    // Widgets and objects
    private ImageView ivLoader = null;

    /**
     * Getting instance of this object
     */
    public static AppetitProgressDialog getDefault(FragmentActivity activity) {
        // Returns null when no fragment is currently added under TAG.
        return (AppetitProgressDialog) activity.getSupportFragmentManager().findFragmentByTag(TAG);
    }

    /**
     * Setting up ProgressBar
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The loader cannot be closed by back press or an outside tap; it has to be dismissed in
        // code.
        setCancelable(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogLoader);
        // Inflated with a null parent because the AlertDialog supplies the container.
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.appetit_progress_dialog, null);
        setupAnimatedImage(rootView);

        builder.setCancelable(false);
        builder.setView(rootView);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Animation effect for ProgressBar's image
     *
     * @param v root view
     */
    private void setupAnimatedImage(View v) {
        ivLoader = (ImageView) v.findViewById(R.id.iv_loader);
        Ion.with(ivLoader).load("android.resource://" + getActivity().getPackageName() + "/2130837804");

        // Keep the loader hidden for a short delay before showing it
        ivLoader.setVisibility(View.INVISIBLE);
        // With a 1300 ms delay, loads that finish sooner never show the image at all.
        ivLoader.postDelayed(new Runnable() {
            @Override
            public void run() {
                ivLoader.setVisibility(View.VISIBLE);
            }
        }, 1300);
    }

    /**
     * Display the dialog in a safe state
     */
    public void show(FragmentActivity activity) {
        // IllegalStateException occurs when the fragment transaction runs after the activity saved
        // its state. The dialog is then not shown.
        try {
            // Keeps a single instance; calling show while one is already added does nothing.
            if (getDefault(activity) == null) {
                show(activity.getSupportFragmentManager(), TAG);
                // Runs the add at once, so an immediate second show finds the fragment through
                // getDefault and does not add a duplicate.
                activity.getSupportFragmentManager().executePendingTransactions();
                Log.i(TAG, "show");
            }
        } catch (IllegalStateException ext) {
            // it failed
            Log.e(ext.getClass().getName(), ext.getMessage(), ext);
            ext.printStackTrace();
        }
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        //close the animated image
        if (ivLoader != null) {
            // ivLoader stays null if onCreateDialog never ran.
            ivLoader.setImageDrawable(null);
        }

        Log.i(TAG, "dismiss");
    }
}
