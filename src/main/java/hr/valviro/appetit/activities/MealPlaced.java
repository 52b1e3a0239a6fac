/*
 * Shows the screen after a meal has been placed. For a verification meal, the main content is
 * swapped for a verification title and notice, and the user is marked as being in verification.
 * Creating it sets "dietsCount" to "0", and each resume zeroes the cook and meal photo counts. The
 * Facebook share option is hidden while the stored USER_FB value is "false"; tapping it requests
 * publish permission and, on a successful result, opens a share dialog for the created meal's id.
 * Close deletes previous pictures and goes to the main activity.
 */
package hr.valviro.appetit.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.login.LoginManager;

import hr.valviro.appetit.R;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.helper.NavigationManager;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.other.AppetitShareDialog;

import java.util.Arrays;

public class MealPlaced extends BaseActivity implements View.OnClickListener {

    private Button btnClose;

    private ScrollView contentMainHolder;

    private TextView tvTitle;
    private TextView tvOurTeam;

    private LinearLayout shareFbHolder;
    private LinearLayout shareFbButton;

    private String mealId;

    /**
     * Read from the "verification" extra; it stays false when the intent has no extras.
     */
    private boolean isVerificationMeal = false;

    /**
     * Kept from checkIfVerificationMeal so that onClick can later read "createdMealId" from it.
     */
    Bundle extras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meal_placed);

        initializeViews();

        checkIfVerificationMeal();
        setupFacebook();

        Prefs.save(activity, "dietsCount", "0");
    }


    private void checkIfVerificationMeal() {

        // Check if it is verification meal or not
        extras = getIntent().getExtras();
        if (extras != null) {
            isVerificationMeal = extras.getBoolean("verification", false);
        }
        if (isVerificationMeal == true) {
            contentMainHolder.setVisibility(View.GONE);
            tvTitle.setText(getString(R.string.meal_placed_verification));
            tvOurTeam.setVisibility(View.VISIBLE);
            Prefs.save(MealPlaced.this, "inVerificationProcess", "1");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With both counts at zero, the photo editing screen, which reads a count and then paths 1
        // to count, starts with an empty list next time.
        Prefs.saveToPreferences(getApplicationContext(), "imgCookCount", "0");
        Prefs.saveToPreferences(getApplicationContext(), "imgMealCount", "0");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_meal_placed_share_facebook:

                // The id is captured before the login starts so that onActivityResult can hand it
                // to the share dialog.
                mealId = extras.getString("createdMealId");

                LoginManager.getInstance().logInWithPublishPermissions(activity, Arrays.asList("publish_actions"));
                break;

            case R.id.btn_meal_placed_close:
                Helper.deletePreviousPictures(activity);
                NavigationManager.startActivity(activity, MainActivity.newInstance(getApplicationContext()));
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Opens the share dialog once the publish permission's login has succeeded.
        if (resultCode == RESULT_OK) {
            AppetitShareDialog shareDialog = new AppetitShareDialog(MealPlaced.this, mealId);
            shareDialog.show();
        }
    }

    public void initializeViews() {

        btnClose = (Button) findViewById(R.id.btn_meal_placed_close);
        btnClose.setOnClickListener(this);

        contentMainHolder = (ScrollView) findViewById(R.id.meal_placed_content_main_holder);

        tvTitle = (TextView) findViewById(R.id.tv_meal_placed_title);
        tvOurTeam = (TextView) findViewById(R.id.tv_meal_placed_our_team);

        shareFbHolder = (LinearLayout) findViewById(R.id.meal_placed_share_facebook_holder);
        shareFbButton = (LinearLayout) findViewById(R.id.btn_meal_placed_share_facebook);
        shareFbButton.setOnClickListener(this);

        if (Prefs.readFromPreferences(getApplicationContext(), USER_FB, "false").equals("false")) {
            shareFbHolder.setVisibility(View.GONE);
        }

    }
}
