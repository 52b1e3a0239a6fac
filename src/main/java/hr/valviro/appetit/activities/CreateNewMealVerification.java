/*
 * Final step of placing a meal. It asks for a date and time, then sends one cook request that
 * carries the cook's details, the chosen diets and the cook and meal photos gathered on earlier
 * screens. onCreate reads the text fields and diet IDs from the extras and rebuilds the photo File
 * lists from preference keys. The place-meal button checks that a date was entered and then calls
 * postVerificationMeal, which builds the form maps and calls createCookRequest with
 * callbackCookRequest. A success that arrives while the screen is in the background is recorded
 * and replayed from onResume.
 */
package hr.valviro.appetit.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.koushikdutta.async.http.body.FilePart;
import com.koushikdutta.async.http.body.Part;

import hr.valviro.appetit.R;
import hr.valviro.appetit.api.APIManager;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.helper.NavigationManager;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.helper.ProgressManager;
import hr.valviro.appetit.models.KeyMessageResponse;
import hr.valviro.appetit.other.AppetitPopupDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class CreateNewMealVerification extends BaseActivity implements View.OnClickListener {

    private EditText etDateTime;
    private Button btnPlaceMeal;
    private String mealName, mealDescription, aboutCook, address, addressNote, postalCode, phoneNumber;

    private ArrayList<String> dietIds;
    private List<String> imgCookPaths, imgMealPaths;

    private int imgMealCount, imgCookCount;
    private List<File> imgMealList, imgCookList;
    /** The cook request succeeded while the screen was away; onResume then goes on. */
    private boolean cookRequestSent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_meal_verification);
        initializeViews();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        new Helper().setDrawer(this, getApplicationContext(), toolbar, false);

        Bundle extras = getIntent().getExtras();
        if(extras != null){

            mealName = extras.getString("mealName");
            mealDescription = extras.getString("mealDescription");

            address = extras.getString("address");
            postalCode = extras.getString("postal_code");
            addressNote = extras.getString("address_note");
            phoneNumber= extras.getString("phone_number");
            aboutCook = extras.getString("about_you");

            dietIds = new ArrayList<>();
            dietIds = extras.getStringArrayList("dietIds");

            // Counts are stored as strings and default to "0" when absent; a stored value that is
            // not a number makes parseInt throw.
            imgCookCount = Integer.parseInt(Prefs.readFromPreferences(getApplicationContext(), "imgCookCount","0"));
            imgMealCount = Integer.parseInt(Prefs.readFromPreferences(getApplicationContext(), "imgMealCount","0"));

            imgMealList = new ArrayList<>();
            imgCookList = new ArrayList<>();

            imgCookPaths  = new ArrayList<>();
            // Preference keys are one-based while list indices are zero-based: imgCookCount 2
            // reads imgCookPath1 and imgCookPath2 into positions 0 and 1. A missing path key
            // yields a File with an empty path.
            for (int i = 0; i < imgCookCount; i++){
                imgCookList.add(new File(Prefs.readFromPreferences(getApplicationContext(), "imgCookPath"+(i+1),"")));
            }

            imgMealPaths = new ArrayList<>();
            for (int i = 0; i < imgMealCount; i++){
                imgMealList.add(new File(Prefs.readFromPreferences(getApplicationContext(), "imgMealPath"+(i+1),"")));
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){

            case R.id.btn_new_meal_verification_place_meal:

                hideSoftKeyboard();

                // Only emptiness is checked; any text at all, in any format, is sent to the server
                // unchanged.
                if(etDateTime.length() > 0) {
                    postVerificationMeal();
                } else {
                    AppetitPopupDialog dialog = new AppetitPopupDialog(this);
                    dialog.setDescription(getString(R.string.date_time_mandatory));
                    dialog.show();
                }

                break;

            default:
                break;
        }
    }

    /**
     * This method is used to post cook request to server
     */
    private void postVerificationMeal() {

        // Show progress bar
        ProgressManager.getDefault().show(activity);

        // Create new image map
        Map<String, TypedFile> imagesCook = new HashMap<>();

        // At most five cook photos are sent: with seven files, only gallery_pictures[0] to [4] are
        // added, and the rest are skipped.
        for (int i = 0; i<imgCookList.size(); i++){
            if (i<5)
                imagesCook.put("gallery_pictures[" + i + "]", new TypedFile("image/*", imgCookList.get(i)));
        }

        // Create new image map
        Map<String, TypedFile> imagesMeal = new HashMap<>();

        // The same capping applies to meal photos, limited to three (meal_pictures[0] to [2]).
        for (int i = 0; i<imgMealList.size(); i++){
            if (i<3)
                imagesMeal.put("meal_pictures[" + i + "]", new TypedFile("image/*", imgMealList.get(i)));
        }

        Map<String, String> diets = new HashMap<>();
        // Diet IDs keep their list order in the keys, so the IDs ["3","8"] become meal_diets[0]=3
        // and meal_diets[1]=8.
        for (int i = 0; i < dietIds.size(); i++) {
            diets.put("meal_diets[" + i + "]",
                    dietIds.get(i));
        }

        List<Part> galleryParts= new ArrayList<>();
        for (File file : imgCookList) {
            galleryParts.add(new FilePart("gallery_pictures[]", file));
        }

        List<Part> mealParts= new ArrayList<>();
        for (File file : imgMealList) {
            galleryParts.add(new FilePart("meal_pictures[]", file));
        }


        // The call is asynchronous and returns at once. The progress indicator shown above is
        // closed only by callbackCookRequest, and only while the screen is in the foreground. The
        // access token and user ID are read from Prefs at send time.
        APIManager.getAPIService(getApplicationContext()).createCookRequest(Prefs.read(activity, USER_ACCESS_TOKEN),
                Prefs.read(activity, USER_ID),
                address,
                postalCode,
                addressNote,
                phoneNumber,
                aboutCook,
                imagesCook,
                mealName,
                TYPE_EAT_OUT, // meal type
                diets, // diets
                imagesMeal,
                mealDescription,
                etDateTime.getText().toString(),
                callbackCookRequest);

    }


    private retrofit.Callback<KeyMessageResponse> callbackCookRequest
            = new retrofit.Callback<KeyMessageResponse>() {
        @Override
        public void success(KeyMessageResponse response, Response response2) {
            // If the activity has left the foreground (its progress indicator closed at onStop),
            // the success is kept and handled again when the screen resumes.
            cookRequestSent = !isInForeground();
            // Saves the "inVerificationProcess" marker and then opens MealPlaced with verification
            // set to true. Finishing this screen keeps Back from returning to an already-sent
            // form.
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);

                Prefs.save(getApplicationContext(), "inVerificationProcess", "1");

                NavigationManager.startActivity(CreateNewMealVerification.this.activity, new Intent(getApplicationContext(), MealPlaced.class).putExtra("verification",true));
                finish();
            }
        }

        @Override
        public void failure(RetrofitError error) {
            // A failure that arrives in the background is not stored, so onResume has nothing to
            // replay for it and the error is not shown.
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);
                APIManager.handleFailure(activity, error);
            }
        }
    };


    @Override
    protected void onResume() {
        super.onResume();
        // Replays the stored success with null arguments. The success body never reads its
        // arguments, so the nulls are not dereferenced.
        if (cookRequestSent) {
            callbackCookRequest.success(null, null);
        }
    }

    /**
     * Method detects all views in xml and set required parameters
     */
    private void initializeViews() {

        etDateTime = (EditText) findViewById(R.id.et_new_meal_verification);

        btnPlaceMeal = (Button) findViewById(R.id.btn_new_meal_verification_place_meal);
        btnPlaceMeal.setOnClickListener(this);
    }
}
