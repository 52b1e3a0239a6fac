/*
 * Shows a cancelable, untitled dialog offering to select or take a photo, plus a close control.
 * The dialog listens to all three controls but acts only on close, where it dismisses itself.
 * Select and take do nothing until a caller attaches its own listener through the getters, and
 * that listener replaces the dialog's one for that view.
 */
package hr.valviro.appetit.other;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import hr.valviro.appetit.R;

/**
 * Object: Used for choosing photo
 * Methods: - initializeViews()
 */
public class AppetitPhotoDialog extends Dialog implements View.OnClickListener {

    private TextView btnSelect = null;
    private TextView btnTake = null;
    private LinearLayout btnClose = null;

    public AppetitPhotoDialog(Context context) {
        super(context, R.style.MyDialog);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_add_photo);
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);
        initializeViews();
    }


    /**
     * Setting up widgets
     */
    private void initializeViews() {
        // The layout must contain all three ids with these widget types. Otherwise the casts, or
        // the listener calls below, fail during construction.
        btnSelect = (TextView) findViewById(R.id.btn_dialog_photo_select);
        btnTake = (TextView) findViewById(R.id.btn_dialog_photo_take);
        btnClose = (LinearLayout) findViewById(R.id.btn_dialog_photo_close);

        btnTake.setOnClickListener(this);
        btnSelect.setOnClickListener(this);
        btnClose.setOnClickListener(this);
    }

    public TextView getSelectButton() {
        return btnSelect;
    }

    public TextView getTakeButton() {
        return btnTake;
    }

    public LinearLayout getCloseButton() {
        return btnClose;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_dialog_photo_close:
                dismiss();
                break;
        }
    }
}
