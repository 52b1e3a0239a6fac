/*
 * Popup that lists the diets fetched from the server and stores the user's picks in preferences.
 * onCreate prepares the list and starts dietGetDiets. The callback marks the diets saved earlier
 * by matching their IDs against the stored keys, then shows them through the adapter. The Done
 * button writes the selected diets back under the same keys and closes the popup.
 */
package hr.valviro.appetit.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import hr.valviro.appetit.R;
import hr.valviro.appetit.adapters.RecyclerViewDietTagsAdapter;
import hr.valviro.appetit.api.APIManager;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.helper.ProgressManager;
import hr.valviro.appetit.models.DietListItem;
import hr.valviro.appetit.models.DietListResponse;
import hr.valviro.appetit.other.MyLinearLayoutManager;

import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class DietTags extends BasePopupActivity implements View.OnClickListener{

    private RecyclerView rvDiets;
    private RecyclerView.LayoutManager rvDietsLayoutManager;
    private RecyclerViewDietTagsAdapter rvDietsAdapter;

    private Button btnDone;

    private List<DietListItem> diets;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diet_tags);

        rvDiets = (RecyclerView) findViewById(R.id.rv_diet_tags);
        btnDone = (Button) findViewById(R.id.btn_diet_tags_done);
        btnDone.setOnClickListener(this);

        // The list's own size does not depend on its contents, so the RecyclerView can skip
        // re-measuring itself when items change.
        rvDiets.setHasFixedSize(true);

        rvDietsLayoutManager = new MyLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        rvDiets.setLayoutManager(rvDietsLayoutManager);

        // Show progress bar
        ProgressManager.getDefault().show(activity);

        APIManager.getAPIService(getApplicationContext()).dietGetDiets(Prefs.read(activity, USER_ACCESS_TOKEN),
                Prefs.read(activity, USER_ID),
                callback);
    }

    private retrofit.Callback<DietListResponse> callback
            = new retrofit.Callback<DietListResponse>() {
        @Override
        public void success(DietListResponse apiResponse, Response response) {

            if (isInForeground()) {

                diets = apiResponse.getDiets();

                String txt = "";
                for (int i = 0; i < diets.size(); i++) {
                    txt += diets.get(i).getName() + "\n";
                }

                // load pre chosen diets
                int dietsCount = Integer.parseInt(Prefs.readFromPreferences(activity, "dietsCount", "-1"));

                // A dietsCount of -1, the default when nothing was saved yet, skips this loop
                // entirely, and items keep the selection state the response gave them.
                for (int i = 0; i < diets.size() && dietsCount != -1; i++){

                    boolean found = false;
                    // Compares each server diet against stored keys diets0 to diets{count-1}. With
                    // dietsCount 2, diets0="4" and diets1="9", only the diets with IDs 4 and 9 end
                    // up selected.
                    for (int j = 0; j< dietsCount; j++){

                        if(diets.get(i).getId().equals(Prefs.read(context, "diets"+j))) {
                            found = true;
                            break;
                        }
                    }

                    // Overwrites the selection state either way, so a diet that is no longer
                    // stored is cleared, not left as the server sent it.
                    diets.get(i).setSelected(found);

                }

                // The adapter gets the same item objects that onClick later reads isSelected from.
                rvDietsAdapter = new RecyclerViewDietTagsAdapter(getApplicationContext(), diets);
                rvDiets.setAdapter(rvDietsAdapter);
                rvDietsAdapter.notifyDataSetChanged();

                ProgressManager.getDefault().close(activity);
            }
        }

        @Override
        public void failure(RetrofitError error) {

            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);
                APIManager.handleFailure(activity, error);
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()){

            case R.id.btn_diet_tags_done:
                // i counts only the selected items, so saved keys are packed with no gaps. If the
                // items at positions 1 and 4 are selected, they are written as diets0 and diets1,
                // with dietsCount 2. Older keys past the new count stay stored, but readers are
                // bounded by the count.
                int i=0;
                // If Done is tapped before the response arrives, diets is still null and the loop
                // throws. The catch swallows that, so dietsCount is not updated.
                try {
                    for (DietListItem diet : diets) {
                        if (diet.isSelected()) {
                            Prefs.save(activity, "diets" + i, "" + diet.getId());
                            Prefs.save(activity, "dietsName" + i, diet.getName());
                            i++;
                        }
                    }
                    Prefs.save(activity, "dietsCount", ""+i);
                }catch (Throwable t){

                } finally {
                    // Running in finally closes the popup whether or not the save succeeded.
                    onBackPressed();
                }

                break;

            default:
                break;
        }
    }
}
