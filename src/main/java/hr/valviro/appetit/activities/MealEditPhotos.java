/*
 * Lets the user review, reorder, delete and add photos for either the meal or the cook. Each list
 * is stored in preferences as a count key plus numbered path keys starting at 1. onCreate picks
 * the key prefix from the intent, reads the stored paths into ImageModel items and shows them in a
 * RecyclerView wrapped for long-press drag and drop. The adapter reports reorders and deletions
 * through its callbacks, which rewrite the numbered path keys and the count from the current list.
 * New photos come from the camera or the gallery through onActivityResult, and the add button is
 * hidden once the list reaches its limit of five cook photos or three meal photos.
 */
package hr.valviro.appetit.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.nanotasks.Completion;

import hr.valviro.appetit.R;
import hr.valviro.appetit.adapters.RecyclerViewEditPhotosAdapter;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.models.ImageModel;
import hr.valviro.appetit.other.AppetitPhotoDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MealEditPhotos extends BaseActivity implements View.OnClickListener, RecyclerViewEditPhotosAdapter.DeletePhotoCallback, RecyclerViewEditPhotosAdapter.PhotoOrderCallback {

    /**
     * Request code for the camera intent; the gallery pick uses the literal 2, and
     * onActivityResult tells the two apart by these codes.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;

    private List<LinearLayout> imgPhotosHolder;
    private List<String> imgPaths;
    /**
     * The list the adapter shows; its order defines the numbering that saveImages writes back, so
     * index 0 becomes key suffix 1.
     */
    private List<ImageModel> imgPathsModels;

    /**
     * Key prefix, "imgCookPath" or "imgMealPath"; a path key is this prefix plus a 1-based index,
     * e.g. "imgMealPath2" for the second photo.
     */
    private String pathString;

    private Button btnDone;
    private ImageButton btnAddPhoto;

    private Bitmap bitmap;

    private File cameraFile;
    private File imageFile;

    /**
     * Loaded from the stored count in onCreate, reset to the list size by saveImages and
     * incremented for each new photo, so the new path goes under the next numbered key.
     */
    private int imgCount;
    private int imgCookCount;

    /**
     * Set from the intent; true selects the cook keys and the five-photo limit instead of the meal
     * keys and the three-photo limit.
     */
    private boolean cookPhotos = false;

    private RecyclerView rvPhotos;
    private RecyclerView.Adapter rvPhotosAdapter;
    private RecyclerView.LayoutManager rvPhotosLayoutManager;

    private RecyclerViewDragDropManager recyclerViewDragAndDropManager;
    private RecyclerView.Adapter wrappedAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_meal_edit_photos);
        initializeViews();

        rvPhotos = (RecyclerView) findViewById(R.id.rv_meal_edit_photos);
        rvPhotosLayoutManager = new LinearLayoutManager(this);

        recyclerViewDragAndDropManager = new RecyclerViewDragDropManager();
        // Dragging starts only on a long press and not as soon as an item moves, so plain scrolls
        // and taps aren't taken as drags.
        recyclerViewDragAndDropManager.setInitiateOnLongPress(true);
        recyclerViewDragAndDropManager.setInitiateOnMove(false);

        // The "cookPhotos" extra picks cook mode. Without it (or with no extras at all), the meal
        // keys are used.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getBoolean("cookPhotos", false)) {
            cookPhotos = extras.getBoolean("cookPhotos", false);
            if (cookPhotos == true) {
                pathString = "imgCookPath";
                imgCount = Integer.parseInt(Prefs.readFromPreferences(getApplicationContext(), "imgCookCount", "0"));
            }
        } else {
            imgCount = Integer.parseInt(Prefs.readFromPreferences(getApplicationContext(), "imgMealCount", "0"));
            pathString = "imgMealPath";
        }

        imgPaths = new ArrayList<>();
        imgPathsModels = new ArrayList<>();
        // Reads keys prefix1 to prefixN, and a missing key yields an empty path rather than a
        // dropped item, so the list always has imgCount entries; with imgCount 2 and prefix
        // imgMealPath, imgMealPath1 and imgMealPath2 become models 0 and 1.
        for (int i = 0; i < imgCount; i++) {
            imgPaths.add(Prefs.readFromPreferences(getApplicationContext(), pathString + (i + 1), ""));
            imgPathsModels.add(new ImageModel(i, Prefs.readFromPreferences(getApplicationContext(), pathString + (i + 1), "")));
        }

        rvPhotosAdapter = new RecyclerViewEditPhotosAdapter(this, imgPathsModels);
        wrappedAdapter = recyclerViewDragAndDropManager.createWrappedAdapter(rvPhotosAdapter);      // wrap for dragging

        final GeneralItemAnimator animator = new RefactoredDefaultItemAnimator();

        rvPhotos.setLayoutManager(rvPhotosLayoutManager);
        rvPhotos.setAdapter(wrappedAdapter);  // requires *wrapped* adapter
        rvPhotos.setItemAnimator(animator);

        recyclerViewDragAndDropManager.attachRecyclerView(rvPhotos);
    }

    /**
     * Binds both buttons to this activity's onClick and sets up the toolbar drawer; onCreate calls
     * it first, and setupButton later relies on btnAddPhoto found here.
     */
    public void initializeViews() {

        btnDone = (Button) findViewById(R.id.btn_new_meal_edit_photos_done);
        btnDone.setOnClickListener(this);

        btnAddPhoto = (ImageButton) findViewById(R.id.btn_new_meal_edit_photos_upload_plus);
        btnAddPhoto.setOnClickListener(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        new Helper().setDrawer(MealEditPhotos.this, getApplicationContext(), toolbar, false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_new_meal_edit_photos_done:
                // Done only goes back: reorders and deletions were already saved by their
                // callbacks, and new photos were saved when they arrived.
                onBackPressed();
                break;
            case R.id.btn_new_meal_edit_photos_upload_plus:
                // Storage permission comes first; if it has to be requested,
                // onRequestPermissionsResult opens the picker dialog once it is granted.
                if (Helper.isStoragePermissionEnabled(activity)) {
                    selectImage();
                } else {
                    Helper.requestStoragePermission(activity);
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Read Storage
            case REQUEST_CODE_ASK_STORAGE_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    selectImage();
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecks the add button against the list size each time the activity comes back to the
        // foreground.
        setupButton();
    }

    /**
     * Writes each model's path to prefix plus (index + 1) and then the count, so keys 1 to size
     * follow the list order; deleting the first of three meal photos writes the remaining two to
     * imgMealPath1 and imgMealPath2 and sets imgMealCount to "2".
     */
    private void saveImages() {
        for (int i = 0; i < imgPathsModels.size(); i++) {
            Prefs.save(this, pathString + (i + 1), imgPathsModels.get(i).getUrl());
        }

        if (cookPhotos) {
            // imgCount follows the list size so the next added photo is numbered right after the
            // current list.
            imgCount = imgPathsModels.size();
            Prefs.save(this, "imgCookCount", "" + imgPathsModels.size());
        } else {
            imgCount = imgPathsModels.size();
            Prefs.save(this, "imgMealCount", "" + imgPathsModels.size());
        }
    }

    @Override
    public void OnOrderChanged() {
        rvPhotosAdapter.notifyDataSetChanged();
        saveImages();
    }

    @Override
    public void onPhotoDeleted(int position) {
        imgPathsModels.remove(position);
        rvPhotosAdapter.notifyDataSetChanged();
        saveImages();
        setupButton();
    }

    /**
     * The add button stays visible while the list is under its limit: fewer than 5 cook photos or
     * fewer than 3 meal photos. With 3 meal photos it is hidden; deleting one brings it back.
     */
    private void setupButton() {
        if (cookPhotos) {
            if (imgPathsModels.size() < 5) {
                btnAddPhoto.setVisibility(View.VISIBLE);
            } else {
                btnAddPhoto.setVisibility(View.GONE);
            }
        } else {
            if (imgPathsModels.size() < 3) {
                btnAddPhoto.setVisibility(View.VISIBLE);
            } else {
                btnAddPhoto.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Offers a gallery pick (request code 2) or a camera shot (REQUEST_IMAGE_CAPTURE); in either
     * case the dialog closes after the tap.
     */
    private void selectImage() {
        final AppetitPhotoDialog dialog = new AppetitPhotoDialog(MealEditPhotos.this);

        dialog.getSelectButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 2);
                dialog.dismiss();
            }
        });

        dialog.getTakeButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera starts only if some app handles the capture intent and a target file
                // could be created; it writes the photo to cameraFile through EXTRA_OUTPUT, whose
                // path onActivityResult then stores. If creating the file throws, the exception is
                // printed and the dialog simply closes.
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    try {
                        cameraFile = Helper.createImageFile(MealEditPhotos.this);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    if (cameraFile != null) {
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
                        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                    }
                }
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK are ignored; the camera case is then chosen by its request
        // code and a non-null cameraFile.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK && cameraFile != null) {

                imageFile = cameraFile;
                // The new photo goes under the next numbered key and the count is raised to match;
                // with 2 meal photos stored, imgCount becomes 3, and the path is saved as
                // imgMealPath3 with imgMealCount "3".
                imgCount++;

                if (cookPhotos) {
                    Prefs.saveToPreferences(getApplicationContext(), "imgCookCount", "" + imgCount);
                    Prefs.saveToPreferences(getApplicationContext(), "imgCookPath" + imgCount, imageFile.getAbsolutePath());
                } else {
                    Prefs.saveToPreferences(getApplicationContext(), "imgMealCount", "" + imgCount);
                    Prefs.saveToPreferences(getApplicationContext(), "imgMealPath" + imgCount, imageFile.getAbsolutePath());
                }

                if (imageFile != null) {
                    // The model's position is the current list size, so the photo is appended at
                    // the end, and the add button is then rechecked against the limit.
                    imgPathsModels.add(new ImageModel(imgPathsModels.size(), imageFile.getAbsolutePath()));
                    rvPhotosAdapter.notifyDataSetChanged();
                    setupButton();
                }
            } else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode != RESULT_OK && cameraFile != null) {
                cameraFile.delete();
            } else if (requestCode == 2) {
                // For a gallery pick, the returned data carries the content Uri of the chosen
                // image.
                Uri selectedImage = data.getData();
                String[] filePath = {MediaStore.Images.Media.DATA};
                // A gallery may answer with no cursor, an empty one or one without the path column.
                Cursor c = getContentResolver().query(selectedImage, filePath, null, null, null);
                if (c != null) {
                    int columnIndex = c.getColumnIndex(filePath[0]);
                    if (c.moveToFirst() && columnIndex >= 0) {
                        c.getString(columnIndex);
                    }
                    c.close();
                }

                // The File returned by getSmallBitmap is held in imageFile, which onSuccess reads
                // to store its path under the next numbered key and append it to the list, as in
                // the camera case.
                imageFile = Helper.getSmallBitmap(getApplicationContext(), selectedImage, new Completion<Bitmap>() {
                    @Override
                    public void onSuccess(Context context, Bitmap o) {

                        imgCount++;

                        if (cookPhotos) {
                            Prefs.saveToPreferences(getApplicationContext(), "imgCookCount", "" + imgCount);
                            Prefs.saveToPreferences(getApplicationContext(), "imgCookPath" + imgCount, imageFile.getAbsolutePath());
                        } else {
                            Prefs.saveToPreferences(getApplicationContext(), "imgMealCount", "" + imgCount);
                            Prefs.saveToPreferences(getApplicationContext(), "imgMealPath" + imgCount, imageFile.getAbsolutePath());
                        }

                        if (imageFile != null) {
                            imgPathsModels.add(new ImageModel(imgPathsModels.size(), imageFile.getAbsolutePath()));
                            rvPhotosAdapter.notifyDataSetChanged();
                            setupButton();
                        }
                    }

                    @Override
                    public void onError(Context context, Exception e) {

                    }
                });
            }
        }
    }
}
