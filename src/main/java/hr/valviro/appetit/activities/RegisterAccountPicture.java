package hr.valviro.appetit.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nanotasks.Completion;

import hr.valviro.appetit.R;
import hr.valviro.appetit.api.APIManager;
import hr.valviro.appetit.helper.ContentManager;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.helper.NavigationManager;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.helper.ProgressManager;
import hr.valviro.appetit.models.UserRegisteredResponse;
import hr.valviro.appetit.other.AppetitPhotoDialog;
import hr.valviro.appetit.other.AppetitPopupDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * Activity manages the profile picture step of Account registration.
 * A profile picture is required to finish the registration.
 */
public class RegisterAccountPicture extends BaseActivity implements View.OnClickListener {
    private Button btnDone;
    private TextView tvTermsDescription;
    private TextView tvTermsOfService;
    private TextView tvPrivacyPolicy;
    private ImageView imgProfile; // ImageView for profile picture
    private String firstName;
    private String lastName;
    private String email;
    private String password;
    /**
     * File sent as the profile picture when Done is pressed. While it is null, registration is
     * blocked with a warning popup.
     */
    private File imageFile; //image file for profile picture
    /**
     * Target file passed to the camera app as EXTRA_OUTPUT and read back in onActivityResult under
     * request code 1.
     */
    private File cameraFile;
    private static int MAX_WIDTH = 800;
    private static int MAX_HEIGHT = 800;
    /**
     * Bitmap currently shown from the gallery path. A replaced bitmap is handed to
     * Helper.recycleIfNeeded, and the last one is handed over again in onDestroy.
     */
    private Bitmap bitmap;
    /** The registration's answer when it came while the screen was away; onResume goes on with it. */
    private Runnable answerOnResume;

    /**
     * Handles the logic for onCreate event
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_account_picture);
        Bundle extras = getIntent().getExtras();
        initializeElements();
        // Registration needs the name, email and password from the previous step, so without
        // extras the activity finishes. initializeElements has already run by then.
        if (extras != null) {
            firstName = extras.getString("firstName");
            lastName = extras.getString("lastName");
            email = extras.getString("email");
            password = extras.getString("password");
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (answerOnResume != null) {
            answerOnResume.run();
            answerOnResume = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Helper.recycleIfNeeded(bitmap);
    }

    /**
     * Handles the logic for click event
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_register_account_profile_image:
                // Picking or taking a picture first needs storage permission. If it is granted
                // later, onRequestPermissionsResult opens the picker under code 11.
                if(Helper.isStoragePermissionEnabled(activity)) {
                    selectImage(); //create Photo dialog
                } else {
                    Helper.requestStoragePermission(activity);
                }
                break;

            case R.id.btn_done_picture:
                if (imageFile != null) {
                    // This progress indicator is closed only by the callback, and only while the
                    // activity is in the foreground.
                    ProgressManager.getDefault().show(activity);
                    TypedFile imgUpload = new TypedFile("image/*", imageFile);
                    APIManager.getAPIService(getApplicationContext())
                            .userRegister(firstName, lastName, email, password, imgUpload, callback);
                } else {
                    AppetitPopupDialog dialog = new AppetitPopupDialog(this);
                    dialog.setTitle(getString(R.string.warning));
                    dialog.setDescription(getString(R.string.profile_picture_required));
                    dialog.show();
                }
                break;

            case R.id.tv_register_account_terms_of_service:
                NavigationManager.startActivity(activity, new Intent(this, TermsOfService.class));
                break;

            case R.id.tv_register_account_privacy_policy:
                NavigationManager.startActivity(activity, new Intent(this, PrivacyPolicy.class));
                break;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // A cancelled request yields empty arrays, so the length check must come before
            // reading index 0.
            case REQUEST_CODE_ASK_STORAGE_PERMISSION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    selectImage();
                }
                break;
        }
    }

    /**
     * A helper method for saving bitmap.
     *
     * @param bmp bitmap
     * @return File obj.
     */
    private File savebitmap(Bitmap bmp) {
        // Always writes to the same temp.png in the external storage root, so each call replaces
        // the previous file. Any failure returns null.
        String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
        File file = new File(extStorageDirectory, "temp.png");
        if (file.exists()) {
            file.delete();
            file = new File(extStorageDirectory, "temp.png");
        }
        try {
            OutputStream outStream = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            outStream.flush();
            outStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            file = null;
        }
        return file;
    }

    /**
     * A helper function for camera and gallery - select image.
     * Create the dialog and replace the profile image.
     */
    private void selectImage() {
        final AppetitPhotoDialog dialog = new AppetitPhotoDialog(this);
        dialog.getSelectButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Request code 2 marks a gallery pick in onActivityResult.
                startActivityForResult(intent, 2);
                dialog.dismiss();
            }
        });
        dialog.getTakeButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // create Intent to take a picture and return control to the calling application
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Ensure that there's a camera activity to handle the intent
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    try {
                        cameraFile = Helper.createImageFile(RegisterAccountPicture.this);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (cameraFile != null) {
                        // With EXTRA_OUTPUT the camera writes the full image into cameraFile, so
                        // onActivityResult does not read the result intent's data for code 1.
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
                        // start the image capture Intent
                        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                    }
                }
                // The dialog closes even when no camera app or target file was available.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    //Saves the registered user's credentials
    public void saveUserCredentials(UserRegisteredResponse apiResponse) {
        // Every value is stored as a string, including the flag and the numeric user id.
        Prefs.saveToPreferences(getApplicationContext(), USER_FB, "false");
        Prefs.saveToPreferences(getApplicationContext(), USER_EMAIL, email);
        Prefs.saveToPreferences(getApplicationContext(), USER_ID, String.valueOf(apiResponse.getUserId()));
        Prefs.saveToPreferences(getApplicationContext(), USER_ACCESS_TOKEN, apiResponse.getAccessToken());
    }

    //Callback preparation.
    private Callback<UserRegisteredResponse> callback = new Callback<UserRegisteredResponse>() {
        @Override
        public void success(final UserRegisteredResponse apiResponse, final Response response) {
            // The account exists now, so its credentials are kept whatever the screen's state. A
            // screen that is away goes on to the app when it resumes.
            saveUserCredentials(apiResponse);
            if (isInForeground()) {
                NavigationManager.startActivity(activity, MainActivity.newInstance(getApplicationContext()));
                ProgressManager.getDefault().close(activity);
            } else {
                answerOnResume = new Runnable() {
                    @Override
                    public void run() {
                        callback.success(apiResponse, response);
                    }
                };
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
     * Handles the logic for onActivityResult event
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            // Code 1 is the camera (cameraFile) and code 2 is the gallery (content Uri).
            if (requestCode == REQUEST_IMAGE_CAPTURE && cameraFile != null) {
                imageFile = cameraFile;
                // imageFile becomes the file returned by getSmallBitmap, and that file is what
                // gets uploaded. Its path is stored under imgProfilePath so initializeElements can
                // restore it later.
                imageFile = Helper.getSmallBitmap(getApplicationContext(), Uri.fromFile(cameraFile), new Completion<Bitmap>() {
                    @Override
                    public void onSuccess(Context context, Bitmap result) {
                        Prefs.saveToPreferences(getApplicationContext(), "imgProfilePath", imageFile.getAbsolutePath());
                        if (imageFile != null) {
                            ContentManager.loadImage(context, imageFile, imgProfile);
                        }
                    }

                    @Override
                    public void onError(Context context, Exception ex) {

                    }
                });

            } else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode != RESULT_OK && cameraFile != null) {
                // remove taken image > take picture was canceled (delete file)
                cameraFile.delete();
            } else if (requestCode == 2) {
                //check response from selecting image library (Gallery)
                Uri selectedImage = data.getData();
                // The DATA column gives a filesystem path, which BitmapFactory.decodeFile and
                // ExifInterface below need. A gallery may answer with no cursor, an empty one or
                // one without that column; the path then stays null and the preview stays empty.
                String[] filePath = {MediaStore.Images.Media.DATA};
                Cursor c = getContentResolver().query(selectedImage, filePath, null, null, null);
                String picturePath = null;
                if (c != null) {
                    int columnIndex = c.getColumnIndex(filePath[0]);
                    if (c.moveToFirst() && columnIndex >= 0) {
                        picturePath = c.getString(columnIndex);
                    }
                    c.close();
                }

                // The upload uses the file from getSmallBitmap. The bitmap decoded below is only
                // for display.
                imageFile = Helper.getSmallBitmap(getApplicationContext(), selectedImage);
                Prefs.saveToPreferences(getApplicationContext(), "imgProfilePath", imageFile.getAbsolutePath());

                //create bitmap from selected image. (from gallery)
                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                // A bounds-only decode fills outWidth and outHeight without allocating pixels.
                bitmapOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(picturePath, bitmapOptions);

                int photoW = bitmapOptions.outWidth;
                int photoH = bitmapOptions.outHeight;

                // determine how much to scale down image
                int scaleFactor = Math.min(photoW / imgProfile.getWidth(), photoH / imgProfile.getHeight());

                // decode the image file into a Bitmap sized to fill the view
                bitmapOptions.inJustDecodeBounds = false;
                bitmapOptions.inSampleSize = scaleFactor;
                bitmapOptions.inPurgeable = true;
                // The old bitmap is kept until the new one is decoded and only then passed for
                // recycling.
                Bitmap oldBitmap = bitmap;
                bitmap = BitmapFactory.decodeFile(picturePath, bitmapOptions);
                Helper.recycleIfNeeded(bitmap, oldBitmap);

                try {
                    // rotate image and fix photo orientation
                    int orientation = new ExifInterface(picturePath)
                            .getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                    Log.d("EXIF", "Exif: " + orientation);

                    Matrix matrix = new Matrix();
                    if (orientation == 6) {
                        matrix.postRotate(90);
                    } else if (orientation == 3) {
                        matrix.postRotate(180);
                    } else if (orientation == 8) {
                        matrix.postRotate(270);
                    }

                    oldBitmap = bitmap;
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); // rotating bitmap
                    Helper.recycleIfNeeded(bitmap, oldBitmap);
                } catch (Exception e) {

                }

                imgProfile.setImageBitmap(bitmap);
            }
        }


    }

    /**
     * Initialize all elements on activity_register_account_picture
     */
    public void initializeElements() {

        btnDone = (Button) findViewById(R.id.btn_done_picture);
        btnDone.setOnClickListener(this);

        //Get profile imageview and set event onto it
        imgProfile = (ImageView) findViewById(R.id.iv_register_account_profile_image);
        imgProfile.setOnClickListener(this);

        // Restores a picture chosen earlier, so Done can work without picking again.
        if (Prefs.readFromPreferences(getApplicationContext(), "imgProfilePath", "false") != "false") {
            imgProfile.setImageURI(Uri.fromFile(new File(Prefs.readFromPreferences(getApplicationContext(), "imgProfilePath", ""))));
            imageFile = new File(Prefs.readFromPreferences(getApplicationContext(), "imgProfilePath", "false"));
        }

        //shows the up button in the toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //removes the title from the toolbar
        getSupportActionBar().setDisplayShowTitleEnabled(false);

    }
}
