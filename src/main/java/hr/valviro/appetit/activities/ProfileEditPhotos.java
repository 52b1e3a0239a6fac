/*
 * Lets the user view, reorder, delete and add either profile photos or gallery photos, chosen by
 * the "cookPhotos" intent extra. onCreate builds the views and then fetches the user's data. The
 * fetch callback merges the returned photos into photosList by id and builds or refreshes the
 * drag-and-drop list through setupAdapter. Adding a photo goes from selectImage's dialog to the
 * gallery picker or the camera; onActivityResult uploads the file, and a successful upload fetches
 * again so the new photo joins the list. Deletions remove a row only after the server confirms,
 * reorders are sent only when Done is pressed, and every network callback returns early when the
 * activity is not in the foreground.
 */
package hr.valviro.appetit.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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

import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.nanotasks.Completion;

import hr.valviro.appetit.R;
import hr.valviro.appetit.adapters.RecyclerViewProfileEditPhotosAdapter;
import hr.valviro.appetit.api.APIManager;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.helper.ProgressManager;
import hr.valviro.appetit.models.KeyMessageResponse;
import hr.valviro.appetit.models.UserResponse;
import hr.valviro.appetit.other.AppetitPhotoDialog;
import hr.valviro.appetit.other.AppetitPopupDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class ProfileEditPhotos extends BaseActivity implements View.OnClickListener, RecyclerViewProfileEditPhotosAdapter.DeletePhotoCallback, RecyclerViewProfileEditPhotosAdapter.PhotoOrderCallback {

    /**
     * Variables
     **/
    private Button btnDone;
    private ImageButton btnAddPhoto;
    private RecyclerView rvPhotos;
    /**
     * The list shown on screen; the same instance is handed to the adapter, so in-place changes
     * followed by notifyDataSetChanged update the rows without building a new adapter.
     */
    private List<UserResponse.ProfileGallery> photosList;
    private RecyclerView.LayoutManager rvPhotosLayoutManager;
    private RecyclerView.Adapter rvPhotosAdapter;
    /**
     * The file that is actually uploaded, taken from cameraFile or from Helper.getSmallBitmap.
     */
    private File imageFile;
    /**
     * Kept as a field because the camera writes to this file through EXTRA_OUTPUT, so
     * onActivityResult must find it here rather than in the result intent.
     */
    private File cameraFile;
    private List<UserResponse.ProfileGallery> profilePhotos;
    /**
     * Index of the row waiting for a server delete, with -1 meaning none; onPhotoDeleted sets it
     * and callbackPhotoDeleted removes that row.
     */
    private int positionDeleted = -1;
    /**
     * True selects the gallery endpoints and a limit of 5 photos; false selects the profile
     * endpoints and a limit of 3.
     */
    private boolean cookPhotos = false;
    /**
     * Set by OnOrderChanged; when false, Done leaves without contacting the server.
     */
    private boolean orderChanged = false;
    private int maxSize;

    /**
     * Drag and Drop
     **/
    private RecyclerViewDragDropManager recyclerViewDragAndDropManager;
    private RecyclerView.Adapter wrappedAdapter;

    /**
     * Overriden Methods
     **/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_meal_edit_photos);
        // Must run before setupExtras, because the fetch started there ends in a callback that
        // uses photosList, btnAddPhoto and rvPhotos.
        initializeViews();
        setupExtras();
    }

    /**
     * Runs after every successful fetch, so the limit and the add button's visibility are
     * recomputed each time the list changes from the server.
     */
    private void setupAdapter() {
        if (cookPhotos) {
            maxSize = 5;
        }
        else {
            maxSize = 3;
        }

        // Hides the add button only when the list is exactly at the limit; for example, 3 profile
        // photos hide it, while 2 show it.
        if (photosList.size() == maxSize) {
            btnAddPhoto.setVisibility(View.INVISIBLE);
        }
        else {
            btnAddPhoto.setVisibility(View.VISIBLE);
        }

        // On the first call the manager, adapter and wrapper are built; later calls only refresh,
        // because the adapter already holds the same photosList instance.
        if (recyclerViewDragAndDropManager == null && rvPhotosAdapter == null) {
            recyclerViewDragAndDropManager = new RecyclerViewDragDropManager();
            // Dragging starts on a long press, not on a touch move, so ordinary taps and scrolls
            // still reach the rows.
            recyclerViewDragAndDropManager.setInitiateOnLongPress(true);
            recyclerViewDragAndDropManager.setInitiateOnMove(false);

            if (cookPhotos) {
                rvPhotosAdapter = new RecyclerViewProfileEditPhotosAdapter(this, photosList, 0);
            }
            else {
                rvPhotosAdapter = new RecyclerViewProfileEditPhotosAdapter(this, photosList, 0);
            }

            wrappedAdapter = recyclerViewDragAndDropManager.createWrappedAdapter(rvPhotosAdapter);
            final GeneralItemAnimator animator = new RefactoredDefaultItemAnimator();

            rvPhotos.setAdapter(wrappedAdapter);
            rvPhotos.setItemAnimator(animator);

            // Attached after the wrapped adapter and animator are set on the RecyclerView.
            recyclerViewDragAndDropManager.attachRecyclerView(rvPhotos);

        }
        else {
            rvPhotosAdapter.notifyDataSetChanged();
        }
    }

    private void setupExtras() {
        // Expects the launching intent to carry extras; a missing "cookPhotos" key falls back to
        // false, which means profile photos.
        extras = getIntent().getExtras();

        if (extras.getBoolean("cookPhotos", false)) {
            cookPhotos = true;
            fetchUserData();
        }
        else {
            fetchUserData();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (rvPhotosAdapter != null) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the storage request is handled; on a grant the photo dialog opens at once, so the
        // user need not tap the add button again. A cancelled request has empty arrays and does
        // nothing.
        switch (requestCode) {
            case REQUEST_CODE_ASK_STORAGE_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    selectImage();
                }
                return;
            }
        }
    }

    /**
     * Other Methods
     **/

    public void initializeViews() {

        // Created here, so the fetch callback merges into this instance instead of replacing it.
        photosList = new ArrayList<>();
        rvPhotos = (RecyclerView) findViewById(R.id.rv_meal_edit_photos);
        rvPhotosLayoutManager = new LinearLayoutManager(this);
        rvPhotos.setLayoutManager(rvPhotosLayoutManager);
        btnDone = (Button) findViewById(R.id.btn_new_meal_edit_photos_done);
        btnDone.setOnClickListener(this);
        btnAddPhoto = (ImageButton) findViewById(R.id.btn_new_meal_edit_photos_upload_plus);
        btnAddPhoto.setOnClickListener(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        new Helper().setDrawer(this, getApplicationContext(), toolbar, false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_new_meal_edit_photos_done:
                // Without a drag since the screen opened, Done simply leaves.
                if (orderChanged) {
                    rvPhotosAdapter.notifyDataSetChanged();

                    Map<String, String> map = new HashMap<>();
                    // Maps each photo id to its current index as a string; for example, ids a, b,
                    // c in that order after a drag give {a:"0", b:"1", c:"2"}. The order is read
                    // from photosList when Done is pressed.
                    for (int i = 0; i < photosList.size(); i++) {
                        map.put(photosList.get(i).getId(), "" + i);
                    }
                    if (cookPhotos) {
                        ProgressManager.getDefault().show(activity);
                        APIManager.getAPIService(activity).orderGalleryPicture(Prefs.read(activity, USER_ACCESS_TOKEN), Prefs.read(activity, USER_ID), map, new Callback<KeyMessageResponse>() {
                            @Override
                            public void success(KeyMessageResponse keyMessageResponse, Response response) {
                                if (!isInForeground()) {
                                    return;
                                }
                                ProgressManager.getDefault().close(activity);
                                // The screen closes only after the server accepts the new order;
                                // on failure the user stays and can retry.
                                onBackPressed();
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                if (!isInForeground()) {
                                    return;
                                }
                                ProgressManager.getDefault().close(activity);
                                APIManager.handleFailure(activity, error);
                            }
                        });
                    }
                    else {
                        // Index 0 is treated as the profile image, and its URL is saved before the
                        // request is sent, so it stays saved even if the request fails.
                        Prefs.save(getApplicationContext(), USER_IMG_URL, photosList.get(0).getOriginal());
                        ProgressManager.getDefault().show(activity);
                        APIManager.getAPIService(activity).orderProfilePicture(Prefs.read(activity, USER_ACCESS_TOKEN), Prefs.read(activity, USER_ID), map, new Callback<KeyMessageResponse>() {
                            @Override
                            public void success(KeyMessageResponse keyMessageResponse, Response response) {
                                if (!isInForeground()) {
                                    return;
                                }
                                ProgressManager.getDefault().close(activity);
                                onBackPressed();
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                if (!isInForeground()) {
                                    return;
                                }
                                ProgressManager.getDefault().close(activity);
                                APIManager.handleFailure(activity, error);
                            }
                        });
                    }
                }
                else {
                    onBackPressed();
                }
                break;

            case R.id.btn_new_meal_edit_photos_upload_plus:
                // Without storage permission the request dialog is shown, and
                // onRequestPermissionsResult continues to selectImage once it is granted.
                if(Helper.isStoragePermissionEnabled(activity))
                {
                    selectImage();
                }
                else{
                    Helper.requestStoragePermission(activity);
                }
                break;
        }
    }

    /**
     * Shared by both delete endpoints; the row is removed only after the server confirms, so a
     * failed delete leaves the list unchanged.
     */
    private retrofit.Callback<KeyMessageResponse> callbackPhotoDeleted = new Callback<KeyMessageResponse>() {
        @Override
        public void success(KeyMessageResponse keyMessageResponse, Response response) {
            if (!isInForeground()) {
                return;
            }
            if (positionDeleted != -1) {
                photosList.remove(positionDeleted);
                // Here the add button is hidden while more than 4 photos remain, whatever maxSize
                // is.
                if (photosList.size() > 4) {
                    btnAddPhoto.setVisibility(View.INVISIBLE);
                }
                else {
                    btnAddPhoto.setVisibility(View.VISIBLE);
                }
                rvPhotosAdapter.notifyDataSetChanged();
            }
            ProgressManager.getDefault().close(activity);
        }

        @Override
        public void failure(RetrofitError error) {
            if (!isInForeground()) {
                return;
            }
            APIManager.handleFailure(activity, error);
            // Clears the pending index so no row is tied to the failed request.
            positionDeleted = -1;
            ProgressManager.getDefault().close(activity);
        }
    };

    @Override
    public void onPhotoDeleted(String photoId, int position) {
        positionDeleted = position;
        if (cookPhotos) {
            ProgressManager.getDefault().show(activity);
            APIManager.getAPIService(getApplicationContext()).deleteGalleryPicture(Prefs.read(activity, USER_ACCESS_TOKEN), Prefs.read(activity, USER_ID), photoId, callbackPhotoDeleted);
        }
        else {
            if (photosList.size() > 1) {
                ProgressManager.getDefault().show(activity);
                APIManager.getAPIService(getApplicationContext()).deleteProfilePicture(Prefs.read(activity, USER_ACCESS_TOKEN), Prefs.read(activity, USER_ID), photoId, callbackPhotoDeleted);
            }
            else {
                AppetitPopupDialog dialog = new AppetitPopupDialog(this);
                dialog.setTitle(getString(R.string.info));
                dialog.setDescription(getString(R.string.one_photo_required));
                dialog.show();
            }
        }
    }

    /**
     * Handles every fetch, both the initial load and the refresh after an upload; progress is
     * closed here on success and on failure.
     */
    private Callback<UserResponse> callback = new Callback<UserResponse>() {
        @Override
        public void success(UserResponse apiResponse, Response response) {
            if (!isInForeground()) {
                return;
            }
            if (cookPhotos) {
                if (apiResponse.getProfileGallery() != null) {
                    if (photosList == null) {
                        photosList = apiResponse.getProfileGallery();
                    }
                    else {
                        // Appends each returned photo whose id is not already listed, keeping the
                        // local order, so a new upload appears at the end. For example, a list [a,
                        // b] and a response [b, a, c] give [a, b, c].
                        for (int i = 0; i < apiResponse.getProfileGallery().size(); i++) {
                            boolean photoFound = false;
                            for (int j = 0; j < photosList.size(); j++) {
                                if (apiResponse.getProfileGallery().get(i).getId().equals(photosList.get(j).getId())) {
                                    photoFound = true;
                                    break;
                                }
                            }

                            if (!photoFound) {
                                photosList.add(apiResponse.getProfileGallery().get(i));
                            }
                        }
                    }

                }
            }
            else {
                // Profile photos need a non-empty response, which guarantees that element 0 exists
                // for the URL cache below; gallery photos only need a non-null list.
                if (apiResponse.getProfilePhotos() != null && !apiResponse.getProfilePhotos().isEmpty()) {
                    if (photosList == null) {
                        photosList = apiResponse.getProfilePhotos();
                    }
                    else {
                        for (int i = 0; i < apiResponse.getProfilePhotos().size(); i++) {
                            boolean photoFound = false;
                            for (int j = 0; j < photosList.size(); j++) {
                                if (apiResponse.getProfilePhotos().get(i).getId().equals(photosList.get(j).getId())) {
                                    photoFound = true;
                                    break;
                                }
                            }

                            if (!photoFound) {
                                photosList.add(apiResponse.getProfilePhotos().get(i));
                            }
                        }
                    }
                    // Caches the first photo's URL.
                    Prefs.save(getApplicationContext(), USER_IMG_URL, photosList.get(0).getOriginal());
                }
            }
            // Falls back to an empty list so setupAdapter can still size it and show the add
            // button.
            if (photosList == null) {
                photosList = new ArrayList<>();
            }
            setupAdapter();
            ProgressManager.getDefault().close(activity);
        }

        @Override
        public void failure(RetrofitError error) {
            if (!isInForeground()) {
                return;
            }
            ProgressManager.getDefault().close(activity);
            APIManager.handleFailure(activity, error);
        }
    };

    /**
     * Shows progress, which the shared callback closes; after an upload, progress is already
     * showing and stays up until this fetch ends.
     */
    private void fetchUserData() {
        ProgressManager.getDefault().show(activity);
        APIManager.getAPIService(getApplicationContext()).userFetchData(Prefs.read(activity, USER_ACCESS_TOKEN), Prefs.read(activity, USER_ID), callback);
    }

    @Override
    public void OnOrderChanged(String id, int toPosition) {
        orderChanged = true;
    }

    private void selectImage() {
        final AppetitPhotoDialog dialog = new AppetitPhotoDialog(this);
        dialog.getSelectButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Request code 2 marks the gallery picker and REQUEST_IMAGE_CAPTURE marks the
                // camera; onActivityResult chooses its branch by these codes.
                startActivityForResult(intent, 2);
                dialog.dismiss();
            }
        });
        dialog.getTakeButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Ensure that there's a camera activity to handle the intent
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    // Create the File where the photo should go
                    try {
                        cameraFile = Helper.createImageFile(ProfileEditPhotos.this);
                    } catch (IOException e) {
                        // Error occurred while creating the File
                        e.printStackTrace();
                    }
                    // Continue only if the File was successfully created
                    if (cameraFile != null) {
                        // The full-size photo is written to this file URI, so the result intent
                        // carries no image data.
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(cameraFile));
                        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                    }
                }
            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Only results the user confirmed are processed; cancelled picks and captures upload
        // nothing.
        if (resultCode == RESULT_OK) {

            if ((requestCode == REQUEST_IMAGE_CAPTURE) && (resultCode == RESULT_OK)) {
                if (cameraFile != null) {
                    imageFile = cameraFile;

                    // Each upload is a one-entry multipart map whose key, "gallery_pictures[0]" or
                    // "profile_pictures[0]", matches the endpoint being called.
                    Map<String, TypedFile> photo = new HashMap<>();

                    if (cookPhotos) {
                        photo.put("gallery_pictures[0]", new TypedFile("image/*", imageFile));
                        APIManager.getAPIService(getApplicationContext()).userAddGalleryPictures(Prefs.read(activity, USER_ACCESS_TOKEN), Prefs.read(activity, USER_ID), photo, callbackImageUploaded);
                    }
                    else {
                        photo.put("profile_pictures[0]", new TypedFile("image/*", imageFile));
                        APIManager.getAPIService(getApplicationContext()).userAddProfilePictures(Prefs.read(activity, USER_ACCESS_TOKEN), Prefs.read(activity, USER_ID), photo, callbackImageUploaded);
                    }

                    // Progress is shown after the upload is enqueued, and it is closed either by
                    // the upload's failure or by the fetch that follows a success.
                    ProgressManager.getDefault().show(activity);
                }
            }
            else if ((requestCode == REQUEST_IMAGE_CAPTURE) && (resultCode != RESULT_OK)) {
                if (cameraFile != null) {
                    cameraFile.delete();
                }
            }
            else if (requestCode == 2) {
                // The picker returns a content URI for the chosen image in the intent's data.
                Uri selectedImage = data.getData();

                // The upload in onSuccess reads the file through imageFile, not the Bitmap result,
                // so it relies on this assignment having been made before the completion runs.
                imageFile = Helper.getSmallBitmap(getApplicationContext(), selectedImage, new Completion<Bitmap>() {
                    @Override
                    public void onSuccess(Context context, Bitmap result) {
                        Map<String, TypedFile> photo = new HashMap<>();

                        if (cookPhotos) {
                            photo.put("gallery_pictures[0]", new TypedFile("image/*", imageFile));
                            APIManager.getAPIService(getApplicationContext()).userAddGalleryPictures(Prefs.read(context, USER_ACCESS_TOKEN), Prefs.read(context, USER_ID), photo, callbackImageUploaded);
                        }
                        else {
                            photo.put("profile_pictures[0]", new TypedFile("image/*", imageFile));
                            APIManager.getAPIService(getApplicationContext()).userAddProfilePictures(Prefs.read(context, USER_ACCESS_TOKEN), Prefs.read(context, USER_ID), photo, callbackImageUploaded);
                        }

                        ProgressManager.getDefault().show(activity);
                    }

                    @Override
                    public void onError(Context context, Exception e) {

                    }
                });
            }
        }
    }

    /**
     * On success, progress stays open and fetchUserData runs, so the new photo appears through the
     * usual id merge and the add button is recomputed.
     */
    private Callback<KeyMessageResponse> callbackImageUploaded = new Callback<KeyMessageResponse>() {
        @Override
        public void success(KeyMessageResponse keyMessageResponse, Response response) {
            if (!isInForeground()) {
                return;
            }
            fetchUserData();
        }

        @Override
        public void failure(RetrofitError error) {
            if (!isInForeground()) {
                return;
            }
            ProgressManager.getDefault().close(activity);
            APIManager.handleFailure(activity, error);
        }
    };
}
