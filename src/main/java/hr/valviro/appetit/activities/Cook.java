/*
 * Lists the signed-in cook's earlier meals. View setup in onCreate shows a progress dialog and
 * requests the history, and the shared callback then fills the list or shows the empty holder.
 * Tapping a row fetches that meal again by id and opens CreateNewMeal with its fields, photos and
 * diets packed into intent extras and flagged with oldMeal. The create button opens CreateNewMeal
 * after setting the stored diet count to 0. onResume clears earlier pictures and resets two image
 * counters each time the screen returns.
 */
package hr.valviro.appetit.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import hr.valviro.appetit.R;
import hr.valviro.appetit.adapters.RecyclerViewCookHistoryAdapter;
import hr.valviro.appetit.api.APIManagerV2;
import hr.valviro.appetit.helper.Animations;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.helper.NavigationManager;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.helper.ProgressManager;
import hr.valviro.appetit.models.DietListItem;
import hr.valviro.appetit.models.MealListItem;

import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class Cook extends BaseActivity implements View.OnClickListener{

    private Toolbar toolbar;
    private Button btnCreateNewMeal;
    private LinearLayout noContentHolder;

    private RecyclerView rvMeals;
    private RecyclerViewCookHistoryAdapter rvMealsAdapter;
    private RecyclerView.LayoutManager rvMealsLayoutManager;

    private LinearLayout cookHolder;
    /**
     * Set from the cookFailed extra; when true, the create button is hidden and the empty holder
     * is shown.
     */
    private boolean cookFailed = false;
    private MealListItem singleMeal;
    /**
     * List from the last successful history response; row clicks index into it by adapter
     * position.
     */
    private List<MealListItem> cookHistory;

    /**
     * Shared handler for the history request sent in initializeViews. Success changes views only
     * while the activity is in the foreground. A null list makes size() throw, and the catch
     * treats that as no history.
     */
    private retrofit.Callback<List<MealListItem>> callback = new retrofit.Callback<List<MealListItem>>() {
        @Override
        public void success(List<MealListItem> cookHistoryList, Response response) {
            if (isInForeground()) {
                // Setup cook history list
                try {
                    cookHistory = cookHistoryList;

                    // A non-empty list shows the recycler; an empty one shows the no-content
                    // holder.
                    if(cookHistory.size() > 0){
                        rvMeals.setVisibility(View.VISIBLE);
                        noContentHolder.setVisibility(View.GONE);
                    }else{
                        rvMeals.setVisibility(View.GONE);
                        noContentHolder.setVisibility(View.VISIBLE);
                    }
                }
                catch (Throwable t) {
                    // No cook history (no list in the answer), show empty content
                    rvMeals.setVisibility(View.GONE);
                    noContentHolder.setVisibility(View.VISIBLE);
                    // Progress is closed here as well, because the return skips the close further
                    // down.
                    ProgressManager.getDefault().close(activity);
                    return;
                }

                // Create adapter
                rvMealsAdapter = new RecyclerViewCookHistoryAdapter(Cook.this, cookHistory);

                // Add adapter to recycler view
                rvMeals.setAdapter(rvMealsAdapter);

                // Add on item click listener
                rvMealsAdapter.setOnItemClickListener(onItemClickListener());

                // Refresh recycler
                rvMealsAdapter.notifyDataSetChanged();

                // Turn off loading
                ProgressManager.getDefault().close(activity);
                // The list fades in only after the progress dialog is closed.
                new Animations();
                rvMeals.startAnimation(Animations.fadeInAnim);
                rvMeals.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);
                // Errors go to the shared handler, and then the empty holder replaces the list.
                APIManagerV2.handleFailure(activity, error);
                rvMeals.setVisibility(View.GONE);
                noContentHolder.setVisibility(View.VISIBLE);
            }
        }
    };

    public static Intent newInstance(Context c){
        // Uses drawer position 1 by default.
        return newInstance(c, 1);
    }

    public static Intent newInstance(Context c, int navigationDrawerPosition){
        Intent i = new Intent(c, Cook.class);
        i.putExtra(KEY_NAVIGATION_DRAWER_POSITION, navigationDrawerPosition);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cook);

        initializeViews();
        getAllExtras();
    }

    /**
     * Runs after initializeViews has already sent the history request, so the request is made
     * whatever the cookFailed flag holds.
     */
    private void getAllExtras() {
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            cookFailed = extras.getBoolean("cookFailed", false);
            if(cookFailed){
                btnCreateNewMeal.setVisibility(View.GONE);
                noContentHolder.setVisibility(View.VISIBLE);
                rvMeals.setVisibility(View.GONE);
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Each return to this screen deletes earlier pictures and sets the stored imgCookCount and
        // imgMealCount back to 0.
        Helper.deletePreviousPictures(activity);
        Prefs.saveToPreferences(getApplicationContext(), "imgCookCount", "0");
        Prefs.saveToPreferences(getApplicationContext(), "imgMealCount", "0");

    }

    /**
     * Also starts loading: the progress dialog is shown and the history request is sent with the
     * user's token and id. The id is also parsed as an int, so USER_ID must hold decimal digits or
     * parseInt throws.
     */
    public void initializeViews(){
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        btnCreateNewMeal = (Button) findViewById(R.id.btn_cook_create_new_meal);
        btnCreateNewMeal.setOnClickListener(this);
        noContentHolder = (LinearLayout) findViewById(R.id.no_content_holder);
        Helper helper = new Helper();
        helper.setDrawer(this, getApplicationContext(), toolbar, true);

        // Initialize meals recycler view
        rvMeals = (RecyclerView) findViewById(R.id.rv_meals);
        rvMeals.setVisibility(View.INVISIBLE);
        rvMeals.setHasFixedSize(true);
        rvMealsLayoutManager = new LinearLayoutManager(this);
        rvMeals.setLayoutManager(rvMealsLayoutManager);

        noContentHolder = (LinearLayout) findViewById(R.id.no_content_holder);

        // Start loading
        ProgressManager.getDefault().show(activity);
        // Fetch cook history
        APIManagerV2.getAPIService(getApplicationContext()).cookHistory(Prefs.read(activity, USER_ACCESS_TOKEN), Prefs.read(activity, USER_ID), Integer.parseInt(Prefs.read(activity, USER_ID)), callback);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_cook_create_new_meal:

                // The stored dietsCount is set to 0 before the form for a new meal opens.
                Prefs.save(activity, "dietsCount", "0");

                NavigationManager.startActivity(activity, new Intent(this, CreateNewMeal.class));

                break;
            case R.id.item_cook_row_holder:

                NavigationManager.startActivity(activity, new Intent(this, Meal.class).putExtra("isCook", true));

                break;
        }
    }

    /**
     * Fetches the full meal by id instead of using the history entry, and opens the form only on
     * success; failures go to the shared handler.
     */
    private void fetchSingleMeal(String meal_id) {

        // Show loading dialog
        ProgressManager.getDefault().show(activity);

        APIManagerV2.getAPIService(activity).singleMeal(Prefs.read(activity, USER_ACCESS_TOKEN), Prefs.read(activity, USER_ID), meal_id, new retrofit.Callback<MealListItem>() {
            @Override
            public void success(MealListItem mealListItem, Response response) {
                if (isInForeground()) {
                    // Turn off loading
                    ProgressManager.getDefault().close(activity);

                    singleMeal = mealListItem;

                    openMealDetails();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (isInForeground()) {

                    // Turn off loading
                    ProgressManager.getDefault().close(activity);

                    APIManagerV2.handleFailure(activity, error);
                }
            }
        });
    }

    private void openMealDetails() {

        // Same dietsCount reset as the create button does before opening CreateNewMeal.
        Prefs.save(activity, "dietsCount","0");

        MealListItem meal = singleMeal;

        Intent i = new Intent(getApplicationContext(), CreateNewMeal.class);
        i.putExtra(MEAL_ID, meal.getId())
                .putExtra("mealName", meal.getTitle())
                .putExtra("mealDateTimeStart", meal.getDateTimeStart())
                .putExtra("mealDateTimeEnd", meal.getDateTimeEnd())
                .putExtra("mealDescription", meal.getDescription())
                .putExtra("mealPortions", meal.getNumOfServings())
                .putExtra("mealPrice", meal.getPrice())
                .putExtra("mealType", meal.getType());

        // Photos travel as numbered extras. With two photos the intent carries mealImgUrl0,
        // mealImgUrl1 and mealImgNumber 2; with none, mealImgNumber is left out.
        if (meal.getPhotos() != null) {
            if (meal.getPhotos().size() > 0) {
                for (int j = 0; j < meal.getPhotos().size(); j++) {
                    i.putExtra("mealImgUrl"+j, meal.getPhotos().get(j).getOriginal());
                }

                i.putExtra("mealImgNumber", meal.getPhotos().size());
            }
        }

        // Diets use the same numbering, but dietItemCount is always set, and it is 0 when the list
        // is null or empty, so a reader can loop from 0 up to the count.
        if (meal.getDiets() != null) {
            if (meal.getDiets().size() > 0) {
                for (int j = 0; j < meal.getDiets().size(); j++) {
                    i.putExtra("dietItemId"+j, meal.getDiets().get(j).getId());
                    i.putExtra("dietItemName"+j, meal.getDiets().get(j).getName());
                }
            }
            i.putExtra("dietItemCount", meal.getDiets().size());
        }
        else {
            i.putExtra("dietItemCount", 0);
        }

        // oldMeal marks the intent as built from an existing meal, and the whole meal is also sent
        // serialized under KEY_OBJECT.
        i.putExtra("oldMeal", true);

        // Serialize and send object
        i.putExtra(KEY_OBJECT, Helper.serializeObject(meal));

        NavigationManager.startActivity(activity, i);

    }

    /**
     * Implement on item click listener for recycler view
     * @return listener that fetches the clicked meal
     */
    private RecyclerViewCookHistoryAdapter.OnItemClickListener onItemClickListener() {
        // Positions index cookHistory, which the success callback sets before it attaches this
        // listener.
        return new RecyclerViewCookHistoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Fetch meal which was clicked
                MealListItem meal = cookHistory.get(position);
                fetchSingleMeal(meal.getId());
            }
        };
    }
}
