/*
 * Collects a cook's address, postal code, address note, phone number, description and photos, in
 * one of two modes. When the intent carries a true "editCook" extra, the fields are saved to the
 * server, each new photo is uploaded at once, and the user is fetched back to redraw the gallery
 * grid. Otherwise photos stay on the device as paths stored under "imgCookCount" and 1-based
 * "imgCookPath" keys. A server address check, complete fields and three photos then lead on to
 * CreateNewMeal. onResume, onActivityResult and the skipResume flag decide when the grid is
 * rebuilt.
 */
package hr.valviro.appetit.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.nanotasks.Completion;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import hr.valviro.appetit.R;
import hr.valviro.appetit.api.APIManager;
import hr.valviro.appetit.helper.Animations;
import hr.valviro.appetit.helper.ContentManager;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.helper.NavigationManager;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.helper.ProgressManager;
import hr.valviro.appetit.models.KeyMessageResponse;
import hr.valviro.appetit.models.UserResponse;
import hr.valviro.appetit.other.AppetitPhotoDialog;
import hr.valviro.appetit.other.AppetitPopupDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * The activity is itself the click listener for the fixed next, upload and edit-photo buttons.
 * activity, context, isInForeground, hideSoftKeyboard and the cache and request-code constants are
 * not declared here and come from the BaseActivity hierarchy.
 */
public class GetVerified extends BaseActivity implements View.OnClickListener {
    /**
     * Shows the save label in edit mode. Its click either saves directly or starts the server
     * address check, depending on editCook and the field contents.
     */
    private Button btnNext;
    /**
     * Holds the most recent photo file being handled: either the camera file or the file that
     * getSmallBitmap returned. The upload and completion code read this field, not a local
     * variable.
     */
    private File imageFile;
    /**
     * The file created for the camera app to write into. It is kept in a field so that
     * onActivityResult, which runs after the camera activity returns, can find the picture.
     */
    private File cameraFile;
    /**
     * Holds the four fields that checkInputFields styles in one loop. The phone field is left out
     * because its required border is drawn on a holder layout and a prefix label instead.
     */
    private List<EditText> editTexts;
    private List<ImageView> imgPhotos;
    private LinearLayout btnUploadPhoto;
    private LinearLayout btnUploadPhotoPlus;
    private LinearLayout holderPhoto;
    private List<File> imgListNew;
    private TextView tvAddressTitle;
    private TextView tvPostalTitle;
    private TextView tvAddressNoteTitle;
    private TextView tvPhoneNumberTitle;
    private TextView tvAboutYouTitle;
    private EditText etAddress;
    private EditText etPostal;
    private EditText etAddressNote;
    private EditText etPhoneNumber;
    private EditText etAboutYou;
    private Toolbar toolbar;
    private TextView tvToolbarTitle;
    private Bitmap bitmap;
    private TextView tvAboutYouExampleHint;
    private TextView tvAddressNoteExampleHint;
    private TextView tvUploadPhotosTip;
    private TextView tvCity;
    private LinearLayout btnEditPhotos;
    private RecyclerView rvGallery;
    private RecyclerView.Adapter rvGalleryAdapter;
    private GridLayout gridLayout;
    private List<String> imgPaths;
    private List<File> imageFiles;
    private String pathString;
    /**
     * Image views of the local photos, in grid order. setupImages places them in the grid, and the
     * same instances are reused each time the grid is rebuilt.
     */
    private List<ImageView> imageViews;
    /**
     * Number of local photos. It mirrors the stored "imgCookCount" value and drives setupImages,
     * the photo border in checkInputFields and the three-photo minimum in checkAddress. Edit mode
     * resets it to 0 on resume, and its picker branches upload the photo instead of counting it.
     */
    private int imgCount = 0;
    /**
     * True when the launching intent asks to edit existing cook details. It is read in both
     * onCreate and onResume, and it switches saving, photo handling and the photo editor to the
     * server-backed flow.
     */
    private boolean editCook = false;
    private boolean cookDetails = false;
    /**
     * The server-side photos from the last successful user fetch. setupImagesEditCook reads this
     * field to draw the grid.
     */
    private List<UserResponse.ProfileGallery> gallery;
    private List<UserResponse.ProfileGallery> galleryUrls;
    private boolean imagesFetched = false;
    /**
     * Set by onActivityResult so that the onResume which follows a picker or camera return does
     * not reload the grid. This works because onActivityResult runs before onResume. onResume
     * clears the flag after skipping once.
     */
    private boolean skipResume = false;
    /**
     * Asks the next successful user fetch to scroll the form to the bottom. It is set after an
     * upload succeeds and before the profile photo editor is opened, and cleared once used or on
     * failure.
     */
    private boolean scrollToBottom = false;
    /**
     * The cached user, or the fetched one when no cache existed. After a successful save, its
     * fields are updated from the form and it is written back to the cache.
     */
    private UserResponse user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_verified);

        // Views must be looked up before the required-field list is filled, because
        // fillEditTextArray adds the fields that initializeViews found.
        initializeViews();
        fillEditTextArray();

        // A cached user pre-fills the form. With no cache, the fields stay empty until
        // callbackUserData fills them, which happens only in edit mode.
        user = Prefs.readCache(this.getApplicationContext(), CACHE_USER, new TypeToken<UserResponse>(){});
        if (user != null) {
            this.etAddress.setText(user.getAddress());
            this.etPostal.setText(user.getPostalCode());
            this.etAddressNote.setText(user.getAddressNote());
            this.etAboutYou.setText(user.getCookDescription());
            this.etPhoneNumber.setText(user.getPhone());
            if (etAboutYou.length() > 0) {
                this.tvAboutYouExampleHint.setVisibility(View.GONE);
            } else {
                this.tvAboutYouExampleHint.setVisibility(View.VISIBLE);
            }
            if (etAddressNote.length() > 0) {
                this.tvAddressNoteExampleHint.setVisibility(View.GONE);
            } else {
                this.tvAddressNoteExampleHint.setVisibility(View.VISIBLE);
            }
            // The floating titles are set directly here because the text watchers that would
            // animate them are attached only at the end of onCreate.
            setupTitles();
        }
        // Writes a zero counter under "imgMealCount". The "imgCookCount" value that preloadImages
        // reads is left as it was, so local cook photos survive a restart of this screen.
        Prefs.save(getApplicationContext(), "imgMealCount", "0");

        Bundle extras = this.getIntent().getExtras();

        // Any extras at all set cookDetails. Only a true editCook extra changes the toolbar title
        // and turns the next button into a save button.
        if (extras != null) {
            cookDetails = true;
            editCook = extras.getBoolean("editCook", false);
            if (editCook) {
                tvToolbarTitle.setText(getString(R.string.cook_details));
                btnNext.setText(getString(R.string.save));
            }
        }

        new Helper().setDrawer(this, getApplicationContext(), toolbar, false);
        // Registered last so that the setText calls above do not trigger the fade animations or
        // the example-hint toggling.
        titlesToggleOnTextChanged();
    }

    /**
     * Only shows the titles of non-empty fields and never hides any. Titles of empty fields keep
     * whatever visibility the layout or the text watchers gave them.
     */
    private void setupTitles() {
        if (etAddress.length() > 0) {
            this.tvAddressTitle.setVisibility(View.VISIBLE);
        }
        if (etPostal.length() > 0) {
            this.tvPostalTitle.setVisibility(View.VISIBLE);
        }
        if (etPhoneNumber.length() > 0) {
            this.tvPhoneNumberTitle.setVisibility(View.VISIBLE);
        }
        if (etAboutYou.length() > 0) {
            this.tvAboutYouTitle.setVisibility(View.VISIBLE);
        }
        if (etAddressNote.length() > 0) {
            this.tvAddressNoteTitle.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        imagesFetched = false;

        // Rebuilds the photo grid on every resume unless a picker or camera result just arrived.
        // In edit mode the local views and count are cleared and the gallery is refetched from the
        // server. With no extras, the grid is rebuilt from the stored paths. With extras but
        // editCook false, nothing is reloaded.
        Bundle extras = this.getIntent().getExtras();
        if (!skipResume) {
            if (extras != null) {
                editCook = extras.getBoolean("editCook", false);
                if (editCook) {
                    imageViews.clear();
                    imgCount = 0;
                    fetchUserData();
                }
            } else {
                preloadImages();
            }
        } else {
            // The skip applies to one resume only, so the resume after that reloads as usual.
            skipResume = false;
        }
    }

    /**
     * Shows the progress dialog that callbackUserData closes, on success or on failure. The access
     * token and user id are read from preferences.
     */
    private void fetchUserData() {
        ProgressManager.getDefault().show(activity);
        APIManager.getAPIService(getApplicationContext()).userFetchData(Prefs.read(this.activity, USER_ACCESS_TOKEN), Prefs.read(this.activity, USER_ID), callbackUserData);
    }

    /**
     * Does nothing unless the activity is in the foreground, and then the progress dialog stays
     * open. Text fields are overwritten only when no cached user was found, so cached values take
     * priority over the server's; the fetched user is then kept as the one that saving caches. A
     * null gallery hides the grid and shows the empty upload border instead.
     */
    private retrofit.Callback<UserResponse> callbackUserData = new retrofit.Callback<UserResponse>() {
        @Override
        public void success(UserResponse userResponse, Response response) {
            if (isInForeground()) {
                if (user == null) {
                    user = userResponse;
                    etAddress.setText(userResponse.getAddress());
                    etPostal.setText(userResponse.getPostalCode());
                    etAddressNote.setText(userResponse.getAddressNote());
                    etAboutYou.setText(userResponse.getCookDescription());
                    etPhoneNumber.setText(userResponse.getPhone());
                    // Only the description example hint is hidden here. The address note hint
                    // keeps the state it already had.
                    if (etAboutYou.length() > 0) {
                        tvAboutYouExampleHint.setVisibility(View.GONE);
                    }
                }
                setupTitles();

                if (userResponse.getProfileGallery() != null) {
                    // The field is assigned before setupImagesEditCook runs, because that method
                    // reads the field rather than taking a parameter.
                    gallery = userResponse.getProfileGallery();
                    setupImagesEditCook();
                    gridLayout.setVisibility(View.VISIBLE);
                } else {
                    gridLayout.setVisibility(View.GONE);
                    findViewById(R.id.get_verified_upload_photo_border).setVisibility(View.VISIBLE);
                }
                // Posting runs the scroll on a later turn of the UI thread's queue, after the
                // views just added to the grid have had a chance to be laid out. That way
                // FOCUS_DOWN reaches the new bottom of the form.
                if (scrollToBottom) {
                    ((ScrollView) findViewById(R.id.get_verified_scroll)).post(new Runnable() {
                                                                                   @Override
                                                                                   public void run() {
                                                                                       ((ScrollView) findViewById(R.id.get_verified_scroll)).fullScroll(ScrollView.FOCUS_DOWN);
                                                                                   }
                                                                               });
                    // Cleared so that later fetches, such as the one on a plain resume, do not
                    // scroll.
                    scrollToBottom = false;
                }
                ProgressManager.getDefault().close(activity);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);
                APIManager.handleFailure(activity, error);
                // Cleared on failure too, so a later successful fetch does not scroll on behalf of
                // a request that failed.
                scrollToBottom = false;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Helper.recycleIfNeeded(bitmap);
    }

    /**
     * Rebuilds imageViews from the stored paths and redraws the grid. Keys are 1-based: a stored
     * count of "2" reads "imgCookPath1" and "imgCookPath2". The count is parsed with
     * Integer.parseInt, so a stored value that is not a number throws NumberFormatException.
     */
    private void preloadImages() {
        // The upload button and border are shown first and are hidden again only when at least one
        // stored photo is found.
        btnUploadPhoto.setVisibility(View.VISIBLE);
        findViewById(R.id.get_verified_upload_photo_border).setVisibility(View.VISIBLE);
        imgCount = Integer.parseInt(Prefs.readFromPreferences(getApplicationContext(), "imgCookCount", "0"));
        if (imgCount > 0) {
            pathString = "imgCookPath";
            imgPaths = new ArrayList<>();
            imageFiles = new ArrayList<>();
            for (int i = 0; i < imgCount; i++) {
                imgPaths.add(Prefs.readFromPreferences(getApplicationContext(), pathString + (i + 1), ""));
                imageFiles.add(new File(Prefs.readFromPreferences(getApplicationContext(), pathString + (i + 1), "")));
            }
            if (imgPaths.size() > 0) {
                // A fresh list replaces the previous one, so views from an earlier build are
                // dropped rather than duplicated.
                imageViews = new ArrayList<>();
                for (String path : imgPaths) {
                    ImageView iv = new ImageView(this);
                    ContentManager.loadImage(context, new File(path), iv);
                    imageViews.add(iv);
                }
                findViewById(R.id.get_verified_upload_photo_border).setVisibility(View.GONE);
                btnUploadPhoto.setVisibility(View.GONE);
            }
            setupImages();
        } else {
            // With a count of 0, setupImages clears imageViews and hides the grid. The empty-state
            // upload controls are then shown again.
            setupImages();
            btnUploadPhoto.setVisibility(View.VISIBLE);
            findViewById(R.id.get_verified_upload_photo_border).setVisibility(View.VISIBLE);
        }
    }

    private Target target = new Target() {

        @Override
        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    File file = new File(Environment.getExternalStorageDirectory().getPath() + "/imagename.jpg");
                    try {
                        file.createNewFile();
                        FileOutputStream ostream = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
                        ostream.close();
                        imgCount += 1;
                        imageFile = file;
                        bitmap.recycle();

                        Prefs.saveToPreferences(getApplicationContext(), "imgCookCount", "" + imgCount);
                        Prefs.saveToPreferences(getApplicationContext(), "imgCookPath" + imgCount, imageFile.getAbsolutePath());
                        preloadImages();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    /**
     * Draws the server gallery in a three-column grid. An upload tile follows when there are fewer
     * than five photos, and an edit tile always comes last. Each cell is a third of the address
     * field's width, with height equal to that third divided by 1.77. For example, a 900 px field
     * gives cells of 300 by 169 px.
     */
    private void setupImagesEditCook() {
        if (gallery.size() > 0) {
            findViewById(R.id.get_verified_upload_photo_border).setVisibility(View.GONE);
            gridLayout.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.get_verified_upload_photo_border).setVisibility(View.VISIBLE);
            gridLayout.setVisibility(View.GONE);
        }

        gridLayout.setVisibility(View.VISIBLE);
        int width = etAddress.getWidth();
        int oneThird = width / 3;
        // Rows start at 1, and col always names the next free column. It wraps to 0 on a new row
        // whenever it reaches 3.
        int col = 0;
        int row = 1;
        gridLayout.removeAllViews();
        int total = gallery.size();
        int column = 3;
        int rowCount = total / column;
        gridLayout.setColumnCount(column);
        // Three rows more than total / 3 leave room for a wrapped last photo and the two tiles
        // that follow.
        gridLayout.setRowCount(rowCount + 3);

        // Trace for 4 photos: the first three fill row 1 at columns 0 to 2. The fourth wraps to
        // row 2, column 0, and the loop ends with col at 1.
        for (int i = 0; i < total; i++, col++) {
            if (col == column) {
                col = 0;
                row++;
            }
            GridLayout.LayoutParams param = new GridLayout.LayoutParams();
            param.rightMargin = Helper.dpToPx(getApplicationContext(), 5);
            param.bottomMargin = Helper.dpToPx(getApplicationContext(), 5);
            param.width = oneThird;
            param.height = (int) (oneThird / 1.77);
            param.setGravity(Gravity.LEFT);
            param.columnSpec = GridLayout.spec(col);
            param.rowSpec = GridLayout.spec(row);
            ImageView imageView = new ImageView(this);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setLayoutParams(param);
            ContentManager.loadImage(this, gallery.get(i).getOriginal(), imageView);
            gridLayout.addView(imageView);
        }

        // Five or more photos leave out the upload tile. Continuing the 4-photo trace, the tile
        // goes to row 2, column 1.
        if (gallery.size() < 5) {
            if (col == column) {
                col = 0;
                row++;
            }
            LinearLayout btnUpload = new LinearLayout(this);
            btnUpload.setBackgroundResource(R.drawable.button_bg_material_card_selector);
            btnUpload.setGravity(Gravity.CENTER);
            ImageView image = new ImageView(this);
            image.setBackgroundResource(R.drawable.upload_photo_plus);
            btnUpload.addView(image);
            btnUpload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Helper.isStoragePermissionEnabled(activity)) {
                        selectImage();
                    } else {
                        Helper.requestStoragePermission(activity);
                    }
                }
            });
            GridLayout.LayoutParams paramBtn = new GridLayout.LayoutParams();
            paramBtn.width = oneThird;
            paramBtn.height = (int) (oneThird / 1.77);
            // col is advanced before use, so spec(col - 1) places this tile in the current column
            // and col already points at the free slot for the edit tile.
            col += 1;
            paramBtn.columnSpec = GridLayout.spec(col - 1);
            paramBtn.rowSpec = GridLayout.spec(row);
            paramBtn.rightMargin = Helper.dpToPx(getApplicationContext(), 5);
            paramBtn.bottomMargin = Helper.dpToPx(getApplicationContext(), 5);
            paramBtn.leftMargin = 0;
            paramBtn.topMargin = 0;
            paramBtn.setGravity(Gravity.LEFT);
            btnUpload.setLayoutParams(paramBtn);
            gridLayout.addView(btnUpload);
        }

        LinearLayout btnEdit = new LinearLayout(this);
        btnEdit.setBackgroundResource(R.drawable.button_bg_material_card_selector);
        btnEdit.setGravity(Gravity.CENTER);
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editPhotos();
            }
        });
        TextView textEdit = new TextView(this);
        textEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        textEdit.setTextColor(getResources().getColor(R.color.appetit_logo));
        textEdit.setText(getString(R.string.edit));
        textEdit.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        textEdit.setGravity(Gravity.CENTER);
        btnEdit.addView(textEdit);

        // With 3 photos the loop ends at col 3, the upload tile wraps to row 2, column 0, and the
        // edit tile lands at row 2, column 1. With 5 photos there is no upload tile, and the edit
        // tile sits at row 2, column 2.
        if (col == column) {
            col = 0;
            row++;
        }
        GridLayout.LayoutParams paramBtn = new GridLayout.LayoutParams();
        paramBtn.width = oneThird;
        paramBtn.height = (int) (oneThird / 1.77);
        paramBtn.columnSpec = GridLayout.spec(col);
        paramBtn.rowSpec = GridLayout.spec(row);
        paramBtn.rightMargin = Helper.dpToPx(getApplicationContext(), 5);
        paramBtn.bottomMargin = Helper.dpToPx(getApplicationContext(), 5);
        paramBtn.leftMargin = 0;
        paramBtn.topMargin = 0;
        paramBtn.setGravity(Gravity.LEFT);
        btnEdit.setLayoutParams(paramBtn);
        gridLayout.addView(btnEdit);
    }

    private void setExampleData() {
        this.etAddress.setText("Ilica 999");
        this.etPostal.setText("10000");
        this.etAddressNote.setText("Tocno u centru Zagreba!");
        this.etAboutYou.setText("Volim kuhati i zelim postati kuhar!");
        this.etPhoneNumber.setText("12345678");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_get_verified_upload_photo:
            // Both upload buttons share one path. The picker dialog opens at once when storage
            // permission is held. Otherwise permission is requested, and
            // onRequestPermissionsResult opens the dialog if it is granted.
            case R.id.btn_get_verified_upload_photo_plus:
                hideSoftKeyboard();
                if (Helper.isStoragePermissionEnabled(activity)) {
                    selectImage();
                } else {
                    Helper.requestStoragePermission(activity);
                }
                break;
            case R.id.btn_get_verified_edit_photos:
                hideSoftKeyboard();
                editPhotos();
                break;
            case R.id.btn_get_verified_next:
                hideSoftKeyboard();
                // checkInputFields is evaluated first, so the required-field highlights are
                // repainted on every press, even when editCook is false. Only edit mode with all
                // five fields filled saves directly. Every other case goes through the server
                // address check, whose callback reports missing fields or photos.
                if (checkInputFields() && editCook) {
                    this.saveDetails();
                } else {
                    checkAddress();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_STORAGE_PERMISSION: {
                // Opens the picker only when the first result is a grant. A denial, or an empty
                // result array such as an interrupted request produces, does nothing.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    selectImage();
                }
                return;
            }
        }
    }

    /**
     * Sends the trimmed address and postal code for a server check. The form's own rules are
     * applied only after the check succeeds, and a failed check is reported through
     * APIManager.handleFailure.
     */
    private void checkAddress() {

        ProgressManager.getDefault().show(activity);

        APIManager.getAPIService(getApplicationContext()).checkAddress(Prefs.read(getApplicationContext(), USER_ACCESS_TOKEN),
                Prefs.read(getApplicationContext(), USER_ID),
                etAddress.getText().toString().trim(),
                etPostal.getText().toString().trim(),
                new retrofit.Callback<KeyMessageResponse>() {
                    @Override
                    public void success(KeyMessageResponse keyMessageResponse, Response response) {
                        if (isInForeground()) {
                            ProgressManager.getDefault().close(activity);
                            final AppetitPopupDialog dialog = new AppetitPopupDialog(GetVerified.this);
                            // The fields are validated again at reply time, so the highlights
                            // match what the user sees when the dialog appears.
                            if (checkInputFields()) {
                                // In edit mode with complete fields, this callback does nothing
                                // beyond closing the progress dialog.
                                if (!editCook) {
                                    // At least three local photos are required before moving on.
                                    // For example, with imgCount at 2 the upload_at_least message
                                    // is shown and the screen stays open.
                                    if (imgCount < 3) {
                                        dialog.setDescription(getString(R.string.upload_at_least));
                                        dialog.show();
                                    } else {
                                        // The untrimmed field text is passed on as intent extras,
                                        // while the address check above received trimmed values.
                                        NavigationManager.startActivity(activity, new Intent(getApplicationContext(), CreateNewMeal.class)
                                                .putExtra("verification", true)
                                                .putExtra("address", etAddress.getText().toString())
                                                .putExtra("postal_code", etPostal.getText().toString())
                                                .putExtra("address_note", etAddressNote.getText().toString())
                                                .putExtra("phone_number", etPhoneNumber.getText().toString())
                                                .putExtra("about_you", etAboutYou.getText().toString()));
                                    }
                                }
                            } else {
                                dialog.setDescription(getString(R.string.input_fields_required));
                                dialog.show();
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        ProgressManager.getDefault().close(activity);
                        APIManager.handleFailure(activity, error);
                    }
                });
    }

    /**
     * Sends the five trimmed field values to updateCookData, with null as the last data argument.
     * callbackSaved handles the reply.
     */
    private void saveDetails() {
        ProgressManager.getDefault().show(activity);

        APIManager.getAPIService(getApplicationContext()).updateCookData(
                Prefs.read(activity, USER_ACCESS_TOKEN),
                Prefs.read(activity, USER_ID),
                etAddress.getText().toString().trim(),
                etPostal.getText().toString().trim(),
                etAddressNote.getText().toString().trim(),
                etAboutYou.getText().toString().trim(),
                etPhoneNumber.getText().toString().trim(),
                null,
                callbackSaved);
    }

    /**
     * On success, shows an info dialog. The cached user is updated only when the dialog's OK
     * button is pressed, after which the activity goes back.
     */
    private retrofit.Callback<KeyMessageResponse> callbackSaved = new retrofit.Callback<KeyMessageResponse>() {
        @Override
        public void success(KeyMessageResponse keyMessageResponse, Response response) {
            if (isInForeground()) {
                ProgressManager.getDefault().close(activity);
                final AppetitPopupDialog dialog = new AppetitPopupDialog(GetVerified.this);
                dialog.setTitle(getString(R.string.info));
                dialog.setDescription(getString(R.string.cook_details_updated));
                dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The cache receives the untrimmed text from the fields, while the server
                        // received trimmed values.
                        user.setAddress(etAddress.getText().toString());
                        user.setAddressNote(etAddressNote.getText().toString());
                        user.setPostalCode(etPostal.getText().toString());
                        user.setPhone(etPhoneNumber.getText().toString());
                        user.setCookDescription(etAboutYou.getText().toString());
                        Prefs.storeCache(activity, user, CACHE_USER);
                        dialog.dismiss();
                        // The dialog is dismissed before going back, so it is not left showing
                        // over a finishing activity.
                        onBackPressed();
                    }
                });
                dialog.show();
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

    /**
     * In edit mode, opens the profile photo editor. skipResume is cleared so that the next resume
     * refetches the gallery, and scrollToBottom makes that fetch scroll down. Otherwise, the meal
     * photo editor opens with the same cookPhotos extra.
     */
    private void editPhotos() {
        if (editCook) {
            scrollToBottom = true;
            skipResume = false;
            NavigationManager.startActivity(activity, new Intent(this, ProfileEditPhotos.class).putExtra("cookPhotos", true));
        } else {
            NavigationManager.startActivity(activity, new Intent(this, MealEditPhotos.class).putExtra("cookPhotos", true));
        }
    }

    /**
     * Paints each required field's state and returns true only when all five text fields are
     * non-empty. Photos change the border colour but never the result. Length counts spaces, so a
     * field holding only spaces passes here, although the requests send trimmed text.
     */
    private boolean checkInputFields() {
        boolean result = false;

        for (EditText et : editTexts) {
            if (et.length() == 0) {
                et.setBackgroundResource(R.drawable.button_bg_send_report_2_required);
                et.setHintTextColor(getResources().getColor(R.color.appetit_logo));
            } else {
                et.setBackgroundResource(R.drawable.button_bg_send_report_2);
                et.setHintTextColor(getResources().getColor(R.color.input_text_color_hint));
            }
        }
        // Postal gets a right-edged variant, replacing the background the loop has just given it.
        if (this.etPostal.length() == 0) {
            this.etPostal.setBackgroundResource(R.drawable.button_bg_send_report_2_right_required);
        } else {
            this.etPostal.setBackgroundResource(R.drawable.button_bg_send_report_2_right);
        }
        // The phone field is styled through its holder and prefix views, because it sits in a row
        // beside a prefix label.
        if (this.etPhoneNumber.length() == 0) {
            findViewById(R.id.ll_get_verified_phone_number_holder).setBackgroundResource(R.drawable.button_bg_send_report_2_required);
            findViewById(R.id.tv_get_verified_phone_prefix).setBackgroundResource(R.drawable.button_bg_send_report_required_2_right);
            findViewById(R.id.prefix_separator_line).setVisibility(View.VISIBLE);
            etPhoneNumber.setHintTextColor(getResources().getColor(R.color.appetit_logo));
        } else {
            findViewById(R.id.tv_get_verified_phone_prefix).setBackgroundResource(R.drawable.button_bg_send_report_grey_2_right);
            findViewById(R.id.ll_get_verified_phone_number_holder).setBackgroundResource(R.drawable.button_bg_send_report_2);
            etPhoneNumber.setHintTextColor(getResources().getColor(R.color.input_text_color_hint));
        }
        if (this.etAboutYou.length() == 0) {
            tvAboutYouExampleHint.setTextColor(getResources().getColor(R.color.appetit_logo));
        } else {
            tvAboutYouExampleHint.setTextColor(getResources().getColor(R.color.input_text_color_hint));
        }
        if (this.etAddressNote.length() == 0) {
            this.tvAddressNoteExampleHint.setTextColor(getResources().getColor(R.color.appetit_logo));
        } else {
            this.tvAddressNoteExampleHint.setTextColor(getResources().getColor(R.color.input_text_color_hint));
        }
        // The border turns to the required style only when there are no local photos. In edit mode
        // imgCount stays 0 after resume, so this depends on the local count, not on the server
        // gallery.
        if (imgCount == 0) {
            findViewById(R.id.get_verified_upload_photo_border).setBackgroundResource(R.drawable.button_bg_send_report_2_required);
        } else {
            findViewById(R.id.get_verified_upload_photo_border).setBackgroundResource(android.R.color.transparent);
        }

        if (imgCount > 0 && imgCount < 3) {
        }
        if (etAddress.length() != 0
                && etPostal.length() != 0
                && etAddressNote.length() != 0
                && etPhoneNumber.length() != 0
                && etAboutYou.length() != 0) result = true;

        return result;
    }

    /**
     * Must run after setContentView, because every lookup searches the inflated layout. The next,
     * upload and edit-photo buttons all use this activity as their listener, so onClick must
     * handle each of their ids.
     */
    public void initializeViews() {
        imageViews = new ArrayList<>();
        gridLayout = (GridLayout) findViewById(R.id.gl_get_verified);
        editTexts = new ArrayList<>();
        btnNext = (Button) findViewById(R.id.btn_get_verified_next);
        btnNext.setOnClickListener(this);
        tvAddressTitle = (TextView) findViewById(R.id.tv_get_verified_title_address);
        tvPostalTitle = (TextView) findViewById(R.id.tv_get_verified_title_postal);
        tvAddressNoteTitle = (TextView) findViewById(R.id.tv_get_verified_title_address_note);
        tvPhoneNumberTitle = (TextView) findViewById(R.id.tv_get_verified_title_phone_number);
        tvAboutYouTitle = (TextView) findViewById(R.id.tv_get_verified_title_about_you);
        etAddress = (EditText) findViewById(R.id.et_get_verified_address);
        etPostal = (EditText) findViewById(R.id.et_get_verified_postal);
        etAddressNote = (EditText) findViewById(R.id.et_get_verified_address_note);
        etPhoneNumber = (EditText) findViewById(R.id.et_get_verified_phone);
        etAboutYou = (EditText) findViewById(R.id.et_get_verified_about_you);
        tvToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        tvAboutYouExampleHint = (TextView) findViewById(R.id.tv_get_verified_about_you_example_hint);
        tvAddressNoteExampleHint = (TextView) findViewById(R.id.tv_get_verified_address_note_example_hint);
        tvCity = (TextView) findViewById(R.id.tv_get_verified_postal_city);
        tvUploadPhotosTip = (TextView) findViewById(R.id.tv_get_verified_upload_photos_tip);
        btnUploadPhoto = (LinearLayout) findViewById(R.id.btn_get_verified_upload_photo);
        btnUploadPhoto.setOnClickListener(this);
        btnUploadPhotoPlus = (LinearLayout) findViewById(R.id.btn_get_verified_upload_photo_plus);
        btnUploadPhotoPlus.setOnClickListener(this);
        btnEditPhotos = (LinearLayout) findViewById(R.id.btn_get_verified_edit_photos);
        btnEditPhotos.setOnClickListener(this);
        imgListNew = new ArrayList<>();
        imgPhotos = new ArrayList<>();
        imgPhotos.add((ImageView) findViewById(R.id.img_get_verified_photo_1));
        imgPhotos.add((ImageView) findViewById(R.id.img_get_verified_photo_2));
        holderPhoto = (LinearLayout) findViewById(R.id.get_verified_photo_holder);
    }

    /**
     * Depends on initializeViews having created editTexts and found the fields. Adding a field
     * here makes checkInputFields style it with the shared required background.
     */
    public void fillEditTextArray() {
        editTexts.add(etAddress);
        editTexts.add(etPostal);
        editTexts.add(etAboutYou);
        editTexts.add(etAddressNote);
    }

    /**
     * Offers either a gallery pick, answered with request code 2, or a camera capture answered
     * with REQUEST_IMAGE_CAPTURE. Both results arrive in onActivityResult.
     */
    private void selectImage() {
        final AppetitPhotoDialog dialog = new AppetitPhotoDialog(this);

        dialog.getSelectButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 2);
                dialog.dismiss();
            }
        });

        dialog.getTakeButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // resolveActivity returns null when no app handles image capture. In that case
                // nothing is started and only the dialog is dismissed.
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    // Create the File where the photo should go
                    try {
                        cameraFile = Helper.createImageFile(GetVerified.this);
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                        ex.printStackTrace();
                    }
                    // Continue only if the File was successfully created
                    if (cameraFile != null) {
                        // With EXTRA_OUTPUT set, the camera app writes the full picture to
                        // cameraFile. onActivityResult reads it from there rather than from the
                        // returned intent.
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(cameraFile));
                        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                    }
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Runs before onResume when returning from the picker or camera. Setting skipResume here stops
     * onResume from reloading the grid while this result is being processed. Cancelled results set
     * the flag as well.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            skipResume = true;
            if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
                if (cameraFile != null) {
                    if (editCook) {
                        // Edit mode uploads the photo straight away as the single
                        // "gallery_pictures[0]" part. callbackImageUploaded then refetches the
                        // user so that the grid shows the server gallery.
                        imageFile = cameraFile;

                        if (imageFile != null) {
                            findViewById(R.id.get_verified_upload_photo_border).setVisibility(View.GONE);
                        }

                        Map<String, TypedFile> photo = new HashMap<>();
                        photo.put("gallery_pictures[0]", new TypedFile("image/*", imageFile));
                        ProgressManager.getDefault().show(activity);
                        APIManager.getAPIService(getApplicationContext()).userAddGalleryPictures(Prefs.read(activity, USER_ACCESS_TOKEN), Prefs.read(activity, USER_ID), photo, callbackImageUploaded);

                    } else {
                        imgListNew.add(cameraFile);
                        imageFile = cameraFile;
                        // getSmallBitmap returns a file and later hands the decoded bitmap to the
                        // completion. imageFile is overwritten with the returned file, and
                        // onSuccess reads the field when it runs.
                        imageFile = Helper.getSmallBitmap(getApplicationContext(), Uri.fromFile(cameraFile), new Completion<Bitmap>() {
                            @Override
                            public void onSuccess(Context context, Bitmap result) {
                                // The count is raised before the path key is written, so keys stay
                                // 1-based. With 2 stored photos, this writes "imgCookPath3" and a
                                // count of "3", matching what preloadImages reads.
                                GetVerified.this.imgCount += 1;
                                Prefs.saveToPreferences(getApplicationContext(), "imgCookCount", "" + imgCount);
                                Prefs.saveToPreferences(getApplicationContext(), "imgCookPath" + imgCount, imageFile.getAbsolutePath());

                                if (imageFile != null) {
                                    btnUploadPhoto.setVisibility(View.GONE);
                                    findViewById(R.id.get_verified_upload_photo_border).setVisibility(View.GONE);
                                    ImageView imageView = new ImageView(getApplicationContext());
                                    ContentManager.loadImage(context, imageFile, imageView);
                                    imageViews.add(imageView);
                                    GetVerified.this.setupImages();
                                }
                            }

                            @Override
                            public void onError(Context context, Exception e) {
                            }
                        });
                    }

                }
            } else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode != RESULT_OK) {
                if (cameraFile != null) {
                    cameraFile.delete();
                }
            } else if (requestCode == 2) {
                // Gallery picks return a content Uri in the data of the result intent.
                Uri selectedImage = data.getData();
                String[] filePath = {MediaStore.Images.Media.DATA};
                // The cursor is closed straight away. The picture itself is read from the content
                // Uri by getSmallBitmap. A gallery may answer with no cursor, an empty one or one
                // without the path column.
                Cursor c = getContentResolver().query(selectedImage, filePath, null, null, null);
                if (c != null) {
                    int columnIndex = c.getColumnIndex(filePath[0]);
                    if (c.moveToFirst() && columnIndex >= 0) {
                        c.getString(columnIndex);
                    }
                    c.close();
                }
                imageFile = Helper.getSmallBitmap(getApplicationContext(), selectedImage, new Completion<Bitmap>() {
                    @Override
                    public void onSuccess(Context context, Bitmap result) {
                        imgListNew.add(imageFile);

                        if (editCook) {
                            if (imageFile != null) {
                                findViewById(R.id.get_verified_upload_photo_border).setVisibility(View.GONE);
                            }

                            Map<String, TypedFile> photo = new HashMap<>();
                            photo.put("gallery_pictures[0]", new TypedFile("image/*", imageFile));
                            // Set again because this completion may run after the onResume that
                            // followed the result has already cleared the flag. The next resume is
                            // then skipped once.
                            skipResume = true;
                            ProgressManager.getDefault().show(activity);
                            APIManager.getAPIService(getApplicationContext()).userAddGalleryPictures(Prefs.read(context, USER_ACCESS_TOKEN), Prefs.read(context, USER_ID), photo, callbackImageUploaded);

                        } else {
                            // The path key here is also written after the count is raised, so it
                            // uses the same 1-based numbering as the camera branch.
                            GetVerified.this.imgCount += 1;
                            Prefs.saveToPreferences(getApplicationContext(), "imgCookPath" + imgCount, imageFile.getAbsolutePath());
                            Prefs.saveToPreferences(getApplicationContext(), "imgCookCount", "" + imgCount);

                            if (imageFile != null) {
                                btnUploadPhoto.setVisibility(View.GONE);
                                findViewById(R.id.get_verified_upload_photo_border).setVisibility(View.GONE);
                                ImageView imageView = new ImageView(context);
                                // Shows the decoded bitmap directly instead of loading the file
                                // again.
                                imageView.setImageBitmap(result);
                                imageViews.add(imageView);
                                GetVerified.this.setupImages();
                            }
                        }
                    }

                    @Override
                    public void onError(Context context, Exception e) {
                    }
                });
            }
        } else {
            // A cancelled pick or capture also skips the next reload, so the grid stays as it was.
            skipResume = true;
        }
    }

    /**
     * After an upload, the user is fetched again so that the grid reflects the server gallery. The
     * progress dialog is closed by callbackUserData, or here if the upload fails.
     */
    private retrofit.Callback<KeyMessageResponse> callbackImageUploaded = new retrofit.Callback<KeyMessageResponse>() {
        @Override
        public void success(KeyMessageResponse keyMessageResponse, Response response) {
            if (isInForeground()) {
                scrollToBottom = true;
                fetchUserData();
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

    /**
     * The local counterpart of setupImagesEditCook. It lays out imageViews with the same cell
     * sizes and tiles, but the branch is chosen by imgCount. With a count of 0, it clears
     * imageViews, hides the grid and shows the upload button.
     */
    private void setupImages() {
        if (imgCount > 0) {
            gridLayout.setVisibility(View.VISIBLE);
            int width = etAddress.getWidth();
            int oneThird = width / 3;
            int col = 0;
            int row = 1;
            // removeAllViews detaches the reused image views first. A view that still has a parent
            // cannot be added to another one.
            gridLayout.removeAllViews();
            int total = imageViews.size();
            int column = 3;
            int rowCount = total / column;
            gridLayout.setColumnCount(column);
            gridLayout.setRowCount(rowCount + 3);

            for (int i = 0; i < total; i++, col++) {
                if (col == column) {
                    col = 0;
                    row++;
                }
                GridLayout.LayoutParams param = new GridLayout.LayoutParams();
                param.rightMargin = Helper.dpToPx(getApplicationContext(), 5);
                param.bottomMargin = Helper.dpToPx(getApplicationContext(), 5);
                param.width = oneThird;
                param.height = (int) (oneThird / 1.77);
                param.setGravity(Gravity.LEFT);
                param.columnSpec = GridLayout.spec(col);
                param.rowSpec = GridLayout.spec(row);
                imageViews.get(i).setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageViews.get(i).setLayoutParams(param);
                gridLayout.addView(imageViews.get(i));
            }

            // Five or more local photos leave out the upload tile, as in the server grid.
            if (imageViews.size() < 5) {
                if (col == column) {
                    col = 0;
                    row++;
                }
                LinearLayout btnUpload = new LinearLayout(this);
                btnUpload.setBackgroundResource(R.drawable.button_bg_material_card_selector);
                btnUpload.setGravity(Gravity.CENTER);
                ImageView image = new ImageView(this);
                image.setBackgroundResource(R.drawable.upload_photo_plus);
                btnUpload.addView(image);
                btnUpload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (Helper.isStoragePermissionEnabled(activity)) {
                            selectImage();
                        } else {
                            Helper.requestStoragePermission(activity);
                        }
                    }
                });
                GridLayout.LayoutParams paramBtn = new GridLayout.LayoutParams();
                paramBtn.width = oneThird;
                paramBtn.height = (int) (oneThird / 1.77);
                col += 1;
                paramBtn.columnSpec = GridLayout.spec(col - 1);
                paramBtn.rowSpec = GridLayout.spec(row);
                paramBtn.rightMargin = Helper.dpToPx(getApplicationContext(), 5);
                paramBtn.bottomMargin = Helper.dpToPx(getApplicationContext(), 5);
                paramBtn.leftMargin = 0;
                paramBtn.topMargin = 0;
                paramBtn.setGravity(Gravity.LEFT);
                btnUpload.setLayoutParams(paramBtn);
                gridLayout.addView(btnUpload);
            }

            LinearLayout btnEdit = new LinearLayout(this);
            btnEdit.setBackgroundResource(R.drawable.button_bg_material_card_selector);
            btnEdit.setGravity(Gravity.CENTER);
            btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    editPhotos();
                }
            });
            TextView textEdit = new TextView(this);
            textEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            textEdit.setTextColor(getResources().getColor(R.color.appetit_logo));
            textEdit.setText(getString(R.string.edit));
            textEdit.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            textEdit.setGravity(Gravity.CENTER);
            btnEdit.addView(textEdit);

            if (col == column) {
                col = 0;
                row++;
            }
            GridLayout.LayoutParams paramBtn = new GridLayout.LayoutParams();
            paramBtn.width = oneThird;
            paramBtn.height = (int) (oneThird / 1.77);
            paramBtn.columnSpec = GridLayout.spec(col);
            paramBtn.rowSpec = GridLayout.spec(row);
            paramBtn.rightMargin = Helper.dpToPx(getApplicationContext(), 5);
            paramBtn.bottomMargin = Helper.dpToPx(getApplicationContext(), 5);
            paramBtn.leftMargin = 0;
            paramBtn.topMargin = 0;
            paramBtn.setGravity(Gravity.LEFT);
            btnEdit.setLayoutParams(paramBtn);
            gridLayout.addView(btnEdit);
        } else {
            imageViews.clear();
            gridLayout.setVisibility(View.GONE);
            btnUploadPhoto.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Attaches one watcher per field. Each watcher fades the field's title in when text appears
     * and out when the field becomes empty. The fade-in runs only while the title is INVISIBLE, so
     * typing more characters does not restart it. The fade-out runs on every change that leaves
     * the field empty.
     */
    public void titlesToggleOnTextChanged() {
        etAddress.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (s.length() > 0) {
                    if (tvAddressTitle.getVisibility() == View.INVISIBLE) {
                        tvAddressTitle.startAnimation(Animations.fadeInAnim);
                        tvAddressTitle.setVisibility(View.VISIBLE);
                    }
                } else {
                    tvAddressTitle.startAnimation(Animations.fadeOutAnim);
                    tvAddressTitle.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        etPostal.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (s.length() > 0) {
                    if (tvPostalTitle.getVisibility() == View.INVISIBLE) {
                        tvPostalTitle.startAnimation(Animations.fadeInAnim);
                        tvPostalTitle.setVisibility(View.VISIBLE);
                    }
                } else {
                    tvPostalTitle.startAnimation(Animations.fadeOutAnim);
                    tvPostalTitle.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        etAddressNote.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (s.length() > 0) {
                    if (tvAddressNoteTitle.getVisibility() == View.INVISIBLE) {
                        tvAddressNoteTitle.startAnimation(Animations.fadeInAnim);
                        tvAddressNoteTitle.setVisibility(View.VISIBLE);
                        // The address note example hint is hidden only on the change that makes
                        // the title appear, and shown again whenever the field becomes empty.
                        tvAddressNoteExampleHint.setVisibility(View.GONE);
                    }
                } else {
                    tvAddressNoteTitle.startAnimation(Animations.fadeOutAnim);
                    tvAddressNoteTitle.setVisibility(View.INVISIBLE);
                    tvAddressNoteExampleHint.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        etPhoneNumber.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (s.length() > 0) {
                    if (tvPhoneNumberTitle.getVisibility() == View.INVISIBLE) {
                        tvPhoneNumberTitle.startAnimation(Animations.fadeInAnim);
                        tvPhoneNumberTitle.setVisibility(View.VISIBLE);
                    }
                } else {
                    tvPhoneNumberTitle.startAnimation(Animations.fadeOutAnim);
                    tvPhoneNumberTitle.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        etAboutYou.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (s.length() > 0) {
                    if (tvAboutYouTitle.getVisibility() == View.INVISIBLE) {
                        tvAboutYouTitle.startAnimation(Animations.fadeInAnim);
                        tvAboutYouTitle.setVisibility(View.VISIBLE);
                        // As with the address note, the description example hint follows the
                        // title: it is hidden when the title fades in and shown again when the
                        // field is cleared.
                        tvAboutYouExampleHint.setVisibility(View.GONE);
                    }
                } else {
                    tvAboutYouTitle.startAnimation(Animations.fadeOutAnim);
                    tvAboutYouTitle.setVisibility(View.INVISIBLE);
                    tvAboutYouExampleHint.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }
}
