/*
 * Shows a cancelable, untitled message dialog with a title, a description and either a positive
 * and negative pair of buttons or a single OK button. Callers fill in the texts through the
 * setters and pick the button layout with setPositiveNegativeButtons. They may also replace a
 * button's click behaviour through the getters. Left as is, each of the three buttons just
 * dismisses the dialog.
 */
package hr.valviro.appetit.other;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import hr.valviro.appetit.R;

public class AppetitPopupDialog extends Dialog implements View.OnClickListener {

    private TextView tvDescription = null, tvTitle = null, tvPos = null, tvNeg = null, tvOk;
    private LinearLayout btnPositive = null, btnNegative = null, btnOk = null;
    /**
     * Containers for the two button layouts; only one of them is meant to be shown at a time.
     */
    private LinearLayout holderOk, holderPosNeg;

    public AppetitPopupDialog(Context context) {
        super(context, R.style.MyDialog);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_wrong_promo);
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);
        initializeViews();
    }

    private void initializeViews() {
        tvDescription = (TextView) findViewById(R.id.tv_dialog_description);
        tvTitle = (TextView) findViewById(R.id.tv_dialog_title);
        tvPos = (TextView) findViewById(R.id.tv_dialog_pos_text);
        tvNeg = (TextView) findViewById(R.id.tv_dialog_neg_text);
        tvOk = (TextView) findViewById(R.id.tv_dialog_ok_text);
        btnPositive = (LinearLayout) findViewById(R.id.btn_dialog_positive);
        btnNegative = (LinearLayout) findViewById(R.id.btn_dialog_negative);
        btnNegative.setOnClickListener(this);
        btnPositive.setOnClickListener(this);
        btnOk = (LinearLayout) findViewById(R.id.btn_dialog_ok);
        btnOk.setOnClickListener(this);
        holderOk = (LinearLayout) findViewById(R.id.dialog_ok_button_holder);
        holderPosNeg = (LinearLayout) findViewById(R.id.dialog_pos_neg_btn_holder);
    }

    public LinearLayout getPositiveButton() {
        return btnPositive;
    }

    public LinearLayout getNegativeButton() {
        return btnNegative;
    }

    public LinearLayout getOkButton() {
        return btnOk;
    }

    public void setPositiveButtonText(String text) {
        tvPos.setText(text);
    }

    public void setNegativeButtonText(String text) {
        tvNeg.setText(text);
    }

    public void setOkButtonText(String text) {
        tvOk.setText(text);
    }

    /**
     * True shows the positive and negative row and hides the OK row, and false does the reverse.
     * GONE, unlike INVISIBLE, also frees the hidden row's space in the layout.
     */
    public void setPositiveNegativeButtons(boolean state) {
        if (state) {
            holderPosNeg.setVisibility(View.VISIBLE);
            holderOk.setVisibility(View.GONE);
        } else {
            holderPosNeg.setVisibility(View.GONE);
            holderOk.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Always selects the single OK row, the same as calling setPositiveNegativeButtons(false).
     */
    public void setOkButton(boolean state) {
        setPositiveNegativeButtons(false);
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    public void setDescription(String desc) {
        tvDescription.setText(desc);
    }

    @Override
    public void onClick(View view) {
        // A caller that set its own listener through a getter has replaced this one for that
        // button, so that caller must dismiss the dialog itself if needed.
        switch (view.getId()) {
            case R.id.btn_dialog_negative:
            case R.id.btn_dialog_positive:
            case R.id.btn_dialog_ok:
                this.dismiss();
                break;
        }
    }
}
