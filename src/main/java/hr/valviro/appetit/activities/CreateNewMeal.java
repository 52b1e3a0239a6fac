/*
 * Runs the screen where a cook creates a new meal or edits an earlier one, then sends it to the
 * server. onCreate resets the counters kept in preferences, finds the views and picks the
 * meal-type mode for the build flavor. It then reads the intent extras and starts a settings
 * request; the settings callback builds the portion and price spinners and, for a non-verification
 * launch, fills the form from the earlier meal. Photos and diet tags live in preferences under
 * "imgMealCount"/"imgMealPath"+n and "dietsCount"/"diets"+i/"dietsName"+i, and onResume rebuilds
 * them from there every time. The place button validates the form, then either passes a
 * verification meal to the next screen or posts a multipart create or update request.
 */
package hr.valviro.appetit.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.reflect.TypeToken;
import com.nanotasks.BackgroundWork;
import com.nanotasks.Completion;
import com.nanotasks.Tasks;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Picasso.LoadedFrom;
import com.squareup.picasso.Target;

import hr.valviro.appetit.BuildConfig;
import hr.valviro.appetit.R;
import hr.valviro.appetit.adapters.RecyclerViewNewMealDietTagsAdapter;
import hr.valviro.appetit.api.APIManager;
import hr.valviro.appetit.api.APIManagerV2;
import hr.valviro.appetit.fragments.DatePickerFragment;
import hr.valviro.appetit.helper.Animations;
import hr.valviro.appetit.helper.ContentManager;
import hr.valviro.appetit.helper.Constants;
import hr.valviro.appetit.helper.Helper;
import hr.valviro.appetit.helper.NavigationManager;
import hr.valviro.appetit.helper.Prefs;
import hr.valviro.appetit.helper.ProgressManager;
import hr.valviro.appetit.models.DietListItem;
import hr.valviro.appetit.models.DietListResponse;
import hr.valviro.appetit.models.MealCreatedResponse;
import hr.valviro.appetit.models.MealListItem;
import hr.valviro.appetit.models.SettingsResponse;
import hr.valviro.appetit.models.SettingsResponse.SettingsItem;
import hr.valviro.appetit.other.AppetitPhotoDialog;
import hr.valviro.appetit.other.AppetitPopupDialog;
import hr.valviro.appetit.other.MyLinearLayoutManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * Implements OnClickListener so that one onClick switch serves every view registered with "this"
 * in initializeViews; activity, context, isInForeground and the popup and keyboard helpers are
 * inherited from BaseActivity.
 */
public class CreateNewMeal extends BaseActivity implements OnClickListener {

	private Button btnPlaceMeal;
	private LinearLayout btnOptionEatOut, btnOptionTakeOut, holderTodayDate, holderTomorrowDate, btnDatePickToday;
	private TextView textToday, textTomorrow, textTakeOut, textEatOut, tvMealTypeTitle, tvMealTypeDescriptionTitle, chooseDateButton,
			tvMealTypeDescriptionContent, tvMealNameTitle, tvMealDescriptionTitle, tvTodayDate, tvTomorrowDate,
			tvTodayDay, tvTomorrowDay, tvMealTime, tvBookingTime, tvTakeoutTime, tvPortions, tvPrice, tvFinalPrice, tvChooseDateTitle;
	private LinearLayout btnDatePickTomorrow, holderTakeoutEnds;
	private ImageView imgTodayCheck, imgTomorrowCheck, imgEatOutLeftActive, imgEatOutLeftInactive, imgEatOutChecked, imgTakeOutChecked,
			imgTakeOutLeftInactive, imgTakeOutLeftActive;
	private EditText etMealName, etMealDescription;
	/**
	 * cameraFile is the file handed to the camera app through EXTRA_OUTPUT; imageFile is the file
	 * returned by Helper.getSmallBitmap for the latest captured or picked photo, and its onSuccess
	 * callbacks read it.
	 */
	private File cameraFile, imageFile;
	private LinearLayout btnTimeOfMealTimePicker, btnBookingEndsTimePicker, btnTakeoutEndsTimePicker;
	private LinearLayout btnUploadPhoto, btnEditPhotos, holderPhoto, btnPlusDietTags, btnEditDietTags, portionsBigHolder, pricesBigHolder,
			timeOfMealBigHolder, bookingEndsBigHolder, takeOutEndsBigHolder, priceBorderHolder, portionsHolder, portionsCostHolder,
			finalPriceHolder;
	private Spinner spinnerPortions, spinnerCost;
	/**
	 * Index 0 is a blank entry, so a spinner position equals the number of portions it shows.
	 */
	private List<String> portionSizes;
	private ArrayAdapter<String> portionsAdapter, pricesAdapter;
	private RecyclerView rvDiets;
	private RecyclerView.Adapter rvDietsAdapter;
	private RecyclerView.LayoutManager rvDietsLayoutManager;
	private LinearLayout btnUploadPhotoPlus;
	private LinearLayout dateTimeBigHolder;
	private GridLayout gridLayout;

	/**
	 * diets is filled only by the diet-list callback; dietsSelected is what the tag list shows and
	 * what postNewMeal sends as meal_diets.
	 */
	private List<DietListItem> diets, dietsSelected;
	private List<EditText> editTexts;
	/**
	 * mealDate is "today" or "tomorrow" and picks the meal day in postNewMeal unless
	 * selectedCalendar is set.
	 */
	private String mealType = TYPE_EAT_OUT, mealDate = "today";
	private int selectedDietsCount = 0;
	/**
	 * dietId keeps the last diet id read from preferences and starts at "0"; checkInfoAndPlaceMeal
	 * parses it as a long, so it must stay numeric.
	 */
	private String dietId = "0", pathString;
	/**
	 * Commission times the chosen price, rounded to one decimal by the price watcher.
	 */
	private double finalPrice = 0;
	/**
	 * Mirrors the "imgMealCount" preference; a count above zero switches the screen from the
	 * upload button to the photo grid.
	 */
	private int imgCount = 0;
	/**
	 * imgListNew holds the files to upload, imageViews the grid thumbnails in the same order, and
	 * imgPhotos the two photo views found in the layout.
	 */
	private List<File> imgListNew;
	private List<ImageView> imgPhotos, imageViews;
	private List<String> imgPaths;
	/**
	 * Parallel lists, indexed meal time, booking end, take-out end; validation checks the first
	 * two for eat out and all three otherwise.
	 */
	private List<TextView> timeTexts;
	private List<LinearLayout> timeHolders;
	/**
	 * isOldMeal turns true in setupOldData and makes postNewMeal call the update endpoint instead
	 * of create.
	 */
	private boolean isVerificationMeal, isOldMeal = false;
	private MealListItem meal;
	/**
	 * Stays 1 until settings arrive, so before that the final price equals the price.
	 */
	private double commissionFee = 1;
	private int portionsCount;
	/**
	 * Only the Zagreb flavor lets both be true at once; postNewMeal then sends the combined meal
	 * type.
	 */
	private boolean isTakeOutSelected = false, isEatOutSelected = false;
	/**
	 * address, postalCode, addressNote, phoneNumber and aboutCook are read from the extras only to
	 * forward them to the verification screen.
	 */
	private String address;
	private String postalCode, addressNote;
	private String phoneNumber;
	private String aboutCook;
	/**
	 * Read from the extras and sent as the id of the meal to update.
	 */
	private String mealId;
	/**
	 * Non-null only after a date is picked in the calendar dialog; it then overrides mealDate, and
	 * choosing today or tomorrow sets it back to null.
	 */
	private Calendar selectedCalendar;
	/**
	 * Null until the settings request succeeds; every meal-type setter checks it before rebuilding
	 * the spinners.
	 */
	private SettingsItem mealSettings;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: the lists must exist before initializeViews, which adds to imgPhotos, and
		// fillEditTextArray needs the views that initializeViews finds.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_meal_step_1);

		// Both counters go back to zero so that photos or tags left from an earlier session are
		// not shown or posted.
		Prefs.save(activity, "dietsCount", "0");
		Prefs.save(getApplicationContext(), "imgMealCount", "0");
		imgListNew = new ArrayList<File>();
		imgPhotos = new ArrayList<ImageView>();
		editTexts = new ArrayList<EditText>();

		initializeViews();

		// build flavor check
		if (BuildConfig.FLAVOR.equals(FLAVOR_ZAGREB)) {
			// Zagreb uses the additive setter so take out can later be added next to eat out; the
			// other flavors use the exclusive one. mealSettings is still null here, so either
			// setter shows the "please wait" popup instead of building spinners.
			setEatOutActive();
		} else {
			setEatOutActiveAndTakeOutInactive();
		}

		fillEditTextArray();
		// The extras are read before the settings request, so isVerificationMeal and mealId are
		// set before the settings callback can load an earlier meal.
		checkIfVerificationMeal();
		fetchSettings();

		Helper.deletePreviousPictures(activity);
	}


	/**
	 * Sends the stored access token and user id; the reply arrives on callbackSettings.
	 */
	private void fetchSettings() {
		APIManager.getAPIService(getApplicationContext()).getSettings(Prefs.read(getApplicationContext(), USER_ACCESS_TOKEN), Prefs.read(
				getApplicationContext(), USER_ID), callbackSettings);
	}


	/**
	 * Nothing runs once the screen has left the foreground, so no views are touched after the user
	 * moves on. Spinners are built before getAllExtras, so the meal-type setters called from
	 * setupOldData find mealSettings set and can rebuild them.
	 */
	private Callback<SettingsResponse> callbackSettings = new Callback<SettingsResponse>() {


		@Override
		public void success(SettingsResponse settingsResponse, Response response) {
			if (isInForeground() && settingsResponse != null && settingsResponse.getSettings() != null) {
				mealSettings = settingsResponse.getSettings();
				if (null != mealSettings) {
					setupSpinners();

					// all extras not important for verification
					getAllExtras();
				}
			}
		}


		@Override
		public void failure(RetrofitError error) {
			if (isInForeground()) {
				APIManager.handleFailure(activity, error);
			}
		}
	};


	/**
	 * Matches the server's diet list against the ids stored as "diets0".."dietsN-1" and shows the
	 * matches. Example: stored count 2 with ids "3" and "7", server list 1, 3, 5, 7, selected 3
	 * then 7; the result follows the server's order, and a stored id listed twice adds that diet
	 * twice.
	 */
	private Callback<DietListResponse> callback = new Callback<DietListResponse>() {


		@Override
		public void success(DietListResponse apiResponse, Response response) {
			if (isInForeground()) {
				diets = apiResponse.getDiets();
				dietsSelected = new ArrayList<DietListItem>();

				// A non-numeric stored count makes parseInt throw; a missing one reads as "0" and
				// shows the plus button.
				selectedDietsCount = Integer.parseInt(Prefs.readFromPreferences(getApplicationContext(), "dietsCount", "0"));
				if (selectedDietsCount > 0) {
					btnEditDietTags.setVisibility(View.VISIBLE);
					btnPlusDietTags.setVisibility(View.GONE);
				} else {
					btnEditDietTags.setVisibility(View.GONE);
					btnPlusDietTags.setVisibility(View.VISIBLE);
				}

				// keep only the diets that are stored as selected
				for (DietListItem item : diets) {
					for (int i = 0; i < selectedDietsCount; i++) {
						dietId = Prefs.readFromPreferences(getApplicationContext(), "diets" + i, "-1");
						if (item.getId().equals(dietId)) {
							dietsSelected.add(new DietListItem(item.getId(), item.getName()));
						}
					}
				}
				rvDietsAdapter = new RecyclerViewNewMealDietTagsAdapter(dietsSelected);
				rvDiets.setAdapter(rvDietsAdapter);
				rvDietsAdapter.notifyDataSetChanged();
			}
		}


		@Override
		public void failure(RetrofitError error) {
			if (isInForeground()) {
				APIManager.handleFailure(activity, error);
			}
		}
	};


	/**
	 * Any launch with extras whose "verification" flag is not true is treated as editing an
	 * earlier meal and must carry the serialized meal under KEY_OBJECT.
	 */
	private void getAllExtras() {
		// before fetching details, check for old meals
		Bundle extras = getIntent().getExtras();
		if (extras != null && !extras.getBoolean("verification", false)) {
			meal = Helper.deserializeObject(extras.getString(KEY_OBJECT), new TypeToken<MealListItem>() {
			});
			setupOldData();
		}
	}


	/**
	 * Copies the earlier meal into the form and into the same preference keys the rest of the
	 * screen reads, so onResume and the post path treat it like freshly entered data.
	 */
	private void setupOldData() {
		isOldMeal = true;
		etMealName.setText(meal.getTitle());
		etMealDescription.setText(meal.getDescription());
		if (meal.getDateTimeStart() != null) {
			// Takes HH:mm from a value ending in "HH:mm:ss": for a start ending "18:30:00" the
			// last eight characters minus the last three give "18:30".
			tvMealTime
					.setText(meal.getDateTimeStart().substring(meal.getDateTimeStart().length() - 8, meal.getDateTimeStart().length() - 3));

			// Characters 11 to 15 are HH:mm in a "yyyy-MM-dd HH:mm…" value; the portion count is
			// set only when a start time exists.
			tvBookingTime.setText(meal.getDateTimeAvailableUntil().substring(11, 16));
			tvPortions.setText("" + meal.getNumOfServings());
		}


		// The count is written once per diet with the same value; with no diets nothing is written
		// and the count stays at the "0" that onCreate stored.
		for (int i = 0; i < meal.getDiets().size(); i++) {
			Prefs.save(getApplicationContext(), "dietsCount", "" + meal.getDiets().size());
			Prefs.save(getApplicationContext(), "dietsName" + i, meal.getDiets().get(i).getName());
			Prefs.save(getApplicationContext(), "diets" + i, "" + meal.getDiets().get(i).getId());
		}

		// Only TYPE_EAT_OUT maps to eat out; every other type, the combined one included, opens
		// with take out active, whatever the flavor.
		if (meal.getType().equals(TYPE_EAT_OUT)) {
			setEatOutActiveAndTakeOutInactive();
		} else {
			setTakeOutActiveAndEatOutInactive();

		}

		setupDietTags();
		// Photos are downloaded one at a time: this starts the first and moves the position to 1,
		// and the target's success callback asks for each next one until the count is reached.
		if (meal.getPhotos() != null) {
			oldMealPicturesCount = meal.getPhotos().size();
			if (oldMealPicturesCount > 0) {
				Picasso.with(context).load(meal.getPhotos().get(oldMealPicturesPosition++).getOriginal()).into(target);
			}
		}

	}


	// ///
	// AFTER EDITING //
	// Grid view for photos
	// ///

	private void preloadImages() {
		// Rebuilds the photo state from preferences; it runs from onResume and from the background
		// save callback, so it returns early when the activity is finishing.
		if (activity != null && !activity.isFinishing()) {
			btnUploadPhoto.setVisibility(View.VISIBLE);
			findViewById(R.id.new_meal_upload_photo_border).setVisibility(View.VISIBLE);

			// The stored count, not the in-memory one, decides what is shown.
			imgCount = Integer.parseInt(Prefs.readFromPreferences(getApplicationContext(), "imgMealCount", "0"));

			if (imgCount > 0) {
				// Path keys are 1-based: with imgCount 2 the loop reads "imgMealPath1" and
				// "imgMealPath2". A missing key yields an empty path and a File with that empty
				// name.
				pathString = "imgMealPath";
				imgListNew = new ArrayList<File>();
				imgPaths = new ArrayList<String>();
				for (int i = 0; i < imgCount; i++) {
					imgPaths.add(Prefs.readFromPreferences(getApplicationContext(), pathString + (i + 1), ""));
					imgListNew.add(new File(imgPaths.get(i)));
				}

				if (imgPaths.size() > 0) {

					// New thumbnails are built on every pass, because setupImages clears the grid
					// and places every view in imageViews again.
					imageViews = new ArrayList<ImageView>();
					for (String path : imgPaths) {
						ImageView iv = new ImageView(this);
						ContentManager.loadImage(context, new File(path), iv);
						imageViews.add(iv);
					}

					// Once any photo exists the large upload button hides and the grid's own add
					// tile takes over.
					findViewById(R.id.new_meal_upload_photo_border).setVisibility(View.GONE);
					btnUploadPhoto.setVisibility(View.GONE);
				}

				setupImages();
			} else {
				// With no photos, setupImages empties imageViews and hides the grid.
				setupImages();
				btnUploadPhoto.setVisibility(View.VISIBLE);
				findViewById(R.id.new_meal_upload_photo_border).setVisibility(View.VISIBLE);
			}
		}
	}


	/**
	 * Only the storage request code is handled: a grant goes straight on to the photo source
	 * dialog, and a denial does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_CODE_ASK_STORAGE_PERMISSION:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				selectImage();
			}
			break;
		}
	}


	/**
	 * Lays photos out on three columns: the first fills row 0 across all three, the rest take one
	 * third each, and all heights are width / 1.77. Example: width 900 gives a 900×508 top photo
	 * and 300×169 tiles.
	 */
	private void setupImages() {

		if (imgCount > 0) {

			gridLayout.setVisibility(View.VISIBLE);
			int width = etMealName.getWidth();
			final int oneThird = width / 3;
			gridLayout.removeAllViews();
			int total = imageViews.size();
			int column = 3;
			// Rows are total / 3 plus 3 spare for wrapped tiles; four photos give 4 rows.
			int row = total / column;
			gridLayout.setColumnCount(column);
			gridLayout.setRowCount(row + 3);

			// Starting at -1 makes the full-width first photo leave colIndex at 0, so photos 2, 3
			// and 4 land in columns 0, 1, 2 of row 1 and a fifth wraps to column 0 of row 2.
			int colIndex = -1;
			int rowIndex = 1;

			for (int i = 0; i < total; i++) {
				if (colIndex == column) {
					colIndex = 0;
					rowIndex++;
				}

				if (i == 0) {
					// first photo spans the whole row
					GridLayout.LayoutParams paramTop = new GridLayout.LayoutParams();

					paramTop.rightMargin = Helper.dpToPx(getApplicationContext(), 5);
					paramTop.bottomMargin = Helper.dpToPx(getApplicationContext(), 5);
					paramTop.width = width;
					paramTop.height = (int) (width / 1.77);
					paramTop.setGravity(Gravity.LEFT);
					paramTop.columnSpec = GridLayout.spec(0, 3);
					paramTop.rowSpec = GridLayout.spec(0);
					imageViews.get(i).setScaleType(ScaleType.CENTER_CROP);
					imageViews.get(i).setLayoutParams(paramTop);

					gridLayout.addView(imageViews.get(i));

				} else {
					GridLayout.LayoutParams param = new GridLayout.LayoutParams();
					param.rightMargin = Helper.dpToPx(getApplicationContext(), 5);
					param.bottomMargin = Helper.dpToPx(getApplicationContext(), 5);
					param.width = oneThird;
					param.height = (int) (oneThird / 1.77);
					param.setGravity(Gravity.LEFT);
					param.columnSpec = GridLayout.spec(colIndex);
					param.rowSpec = GridLayout.spec(rowIndex);

					imageViews.get(i).setScaleType(ScaleType.CENTER_CROP);
					imageViews.get(i).setLayoutParams(param);

					gridLayout.addView(imageViews.get(i));

				}

				colIndex++;

			}

			// The add tile appears only while fewer than three photos are shown. Example: two
			// photos leave colIndex 1, so the add tile goes to column 1 and the edit tile to
			// column 2 of row 1.
			if (imageViews.size() < 3) {
				if (colIndex == column) {
					colIndex = 0;
					rowIndex++;
				}

				LinearLayout btnUpload = new LinearLayout(this);
				btnUpload.setBackgroundResource(R.drawable.button_bg_material_card_selector);
				btnUpload.setGravity(Gravity.CENTER);
				ImageView image = new ImageView(this);
				image.setBackgroundResource(R.drawable.upload_photo_plus);
				btnUpload.addView(image);

				btnUpload.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						// Same permission path as the big upload button; a granted request comes
						// back through onRequestPermissionsResult.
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
				paramBtn.columnSpec = GridLayout.spec(colIndex++);
				paramBtn.rowSpec = GridLayout.spec(rowIndex);
				paramBtn.rightMargin = Helper.dpToPx(getApplicationContext(), 5);
				paramBtn.bottomMargin = Helper.dpToPx(getApplicationContext(), 5);
				paramBtn.leftMargin = 0;
				paramBtn.topMargin = 0;
				paramBtn.setGravity(Gravity.LEFT);

				btnUpload.setLayoutParams(paramBtn);
				gridLayout.addView(btnUpload);

			}

			// BUTTON EDIT
			LinearLayout btnEdit = new LinearLayout(this);
			btnEdit.setBackgroundResource(R.drawable.button_bg_material_card_selector);
			btnEdit.setGravity(Gravity.CENTER);

			btnEdit.setOnClickListener(new OnClickListener() {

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

			// The edit tile always follows the last tile and wraps when the columns are full: four
			// photos leave colIndex 3, so it goes to column 0 of row 2.
			if (colIndex == column) {
				colIndex = 0;
				rowIndex++;
			}

			GridLayout.LayoutParams paramBtn = new GridLayout.LayoutParams();
			paramBtn.width = oneThird;
			paramBtn.height = (int) (oneThird / 1.77);
			paramBtn.columnSpec = GridLayout.spec(colIndex);
			paramBtn.rowSpec = GridLayout.spec(rowIndex);
			paramBtn.rightMargin = Helper.dpToPx(getApplicationContext(), 5);
			paramBtn.bottomMargin = Helper.dpToPx(getApplicationContext(), 5);
			paramBtn.leftMargin = 0;
			paramBtn.topMargin = 0;
			paramBtn.setGravity(Gravity.LEFT);

			btnEdit.setLayoutParams(paramBtn);
			gridLayout.addView(btnEdit);

		} else {
			// Clearing the list keeps later additions from stacking onto thumbnails of removed
			// photos.
			imageViews.clear();
			gridLayout.setVisibility(View.GONE);
			btnUploadPhoto.setVisibility(View.VISIBLE);
		}

	}


	private void setExampleMeal() {
		etMealName.setText("Pizza");
		etMealDescription.setText("Best pizza in town");
		tvMealTime.setText("21:10");

		tvBookingTime.setText("19:01");
		tvPortions.setText("12");
		tvTakeoutTime.setText("23:15");
		finalPrice = 53.1;

	}

	/**
	 * The list that checkInfoAndPlaceMeal walks to mark each empty text field.
	 */
	private void fillEditTextArray() {
		editTexts.add(etMealName);
		editTexts.add(etMealDescription);
	}

	/**
	 * Verification mode hides take out, date and time, portions, cost and final price, because its
	 * branch in checkInfoAndPlaceMeal only needs name, description, photos and diets.
	 */
	private void checkIfVerificationMeal() {
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			isVerificationMeal = extras.getBoolean("verification", false);
			address = extras.getString("address");
			postalCode = extras.getString("postal_code");
			addressNote = extras.getString("address_note");
			phoneNumber = extras.getString("phone_number");
			aboutCook = extras.getString("about_you");
			mealId = extras.getString(MEAL_ID);
		}

		if (isVerificationMeal) {
			btnOptionTakeOut.setVisibility(View.GONE);
			tvMealTypeTitle.setText(getString(R.string.create_a_verification));
			dateTimeBigHolder.setVisibility(View.GONE);
			portionsCostHolder.setVisibility(View.GONE);
			finalPriceHolder.setVisibility(View.GONE);
		}

	}

	/**
	 * Runs again on every meal-type change, because the portion limit differs for eat out and take
	 * out; both adapters are rebuilt from mealSettings each time.
	 */
	private void setupSpinners() {


		portionSizes = new ArrayList<String>();
		portionSizes.add("");
		// Example: a maximum of 5 gives "", "1", "2", "3", "4", "5".
		if (mealType.equals(TYPE_EAT_OUT)) {
			portionsCount = mealSettings.getMaxServingsEatOut();
		} else {
			portionsCount = mealSettings.getMaxServingsTakeout();
		}
		for (int i = 0; i < portionsCount; i++) {
			portionSizes.add("" + (i + 1));
		}

		portionsAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, portionSizes);

		portionsAdapter.setDropDownViewResource(R.layout.dropdown_item);

		spinnerPortions.setAdapter(portionsAdapter);
		spinnerPortions.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				tvPortions.setText(portionSizes.get(position));
			}


			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				tvPortions.setText("");
			}
		});
		spinnerPortions.setSelected(false);


		List<String> pricesEuro = new ArrayList<String>();
		List<String> originalPrices = mealSettings.getPrices();
		// Each server price is shown with a space and the currency string appended; the price
		// watcher and postNewMeal strip that suffix again by its length.
		pricesEuro.add("");
		for (int i = 0; i < originalPrices.size(); i++) {
			pricesEuro.add(originalPrices.get(i) + " " + getString(R.string.currency));
		}
		// The anonymous listener below captures this list, so it needs a final reference.
		final List<String> prices = pricesEuro;
		pricesAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, prices);

		pricesAdapter.setDropDownViewResource(R.layout.dropdown_item);

		spinnerCost.setAdapter(pricesAdapter);

		// Read here so the tvPrice watcher can apply it to each new price.
		commissionFee = mealSettings.getCommissionFee();

		spinnerCost.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the blank entry and leaves the last chosen price in place.
				if (position != 0) {
					tvPrice.setText(prices.get(position));
				}
			}


			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				tvPrice.setText("");

			}
		});

	}


	/**
	 * Clears the tag count so the next session starts without diet tags.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Prefs.save(this, "dietsCount", "0");
	}


	/**
	 * Also runs right after onCreate, and again on return from the photo and diet screens, so both
	 * sections are always redrawn from preferences.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		preloadImages();
		setupDietTags();
	}


	/**
	 * Unlike the diet-list callback, takes ids and names straight from the stored pairs without
	 * asking the server; dietId ends as the last stored id.
	 */
	private void setupDietTags() {
		dietsSelected = new ArrayList<DietListItem>();

		selectedDietsCount = Integer.parseInt(Prefs.readFromPreferences(getApplicationContext(), "dietsCount", "0"));
		if (selectedDietsCount > 0) {
			btnEditDietTags.setVisibility(View.VISIBLE);
			btnPlusDietTags.setVisibility(View.GONE);
		} else {
			btnEditDietTags.setVisibility(View.GONE);
			btnPlusDietTags.setVisibility(View.VISIBLE);
		}

		for (int i = 0; i < selectedDietsCount; i++) {
			dietId = Prefs.read(activity, "diets" + i);
			String dietName = Prefs.read(activity, "dietsName" + i);
			dietsSelected.add(new DietListItem(dietId, dietName));
		}
		rvDietsAdapter = new RecyclerViewNewMealDietTagsAdapter(dietsSelected);
		rvDiets.setAdapter(rvDietsAdapter);
		rvDietsAdapter.notifyDataSetChanged();
	}


	private void editPhotos() {
		NavigationManager.startActivity(activity,new Intent(this, MealEditPhotos.class));
	}


	/**
	 * In the Zagreb flavor eat out and take out toggle on their own, but tapping an active option
	 * turns it off only when the other is active, so one always stays selected; other flavors
	 * switch exclusively between the two.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.new_meal_portions_spinner_big_holder:
		case R.id.new_meal_portions_holder: {
			spinnerPortions.performClick();
			break;
		}
		case R.id.btn_layout_eat_out: {
			if (BuildConfig.FLAVOR.equals(FLAVOR_ZAGREB)) {
				if (!isEatOutSelected) {
					setEatOutActive();
				} else { // setEatOutActive 2nd time
					if (isTakeOutSelected) {// switch to take out active only
						// when
						// take out is selected
						setEatOutInactive();
					}
				}
			} else {
				setEatOutActiveAndTakeOutInactive();
			}
			break;
		}
		case R.id.btn_layout_take_out: {
			if (BuildConfig.FLAVOR.equals(FLAVOR_ZAGREB)) {
				if (!isTakeOutSelected) {
					setTakeOutActive();
				} else { // setTakeOutActive 2nd time
					if (isEatOutSelected) {// switch to eat out active only when
						// eat out is selected
						setTakeOutInactive();
					}
				}
			} else {
				setTakeOutActiveAndEatOutInactive();
			}
			break;
		}
		case R.id.btn_date_pick_today: {
			setPickTodayActive();
			break;
		}
		case R.id.btn_date_pick_tomorrow: {
			setPickTomorrowActive();
			break;
		}

		case R.id.time_of_meal_big_holder:
		case R.id.tv_new_meal_time_of_meal:
		case R.id.btn_new_meal_time_of_meal_time_picker: {
			showTimeOfMealTimePicker();
			break;
		}
		case R.id.booking_ends_big_holder:
		case R.id.tv_new_meal_booking_ends:
		case R.id.btn_new_meal_booking_ends_time_picker: {
			showBookingTimePicker();
			break;
		}
		case R.id.takeout_ends_big_holder:
		case R.id.tv_new_meal_takeout_ends:
		case R.id.btn_new_meal_takeout_ends_time_picker: {
			showTakeoutTimePicker();
			break;
		}

		case R.id.btn_new_meal_plus_diet_tags: {
			NavigationManager.startActivity(activity,new Intent(this, DietTags.class));
			break;
		}
		case R.id.btn_new_meal_edit_diet_tags: {
			NavigationManager.startActivity(activity,new Intent(this, DietTags.class));
			break;
		}


		// Without storage permission this only asks for it; the photo dialog opens from
		// onRequestPermissionsResult once it is granted.
		case R.id.btn_new_meal_upload_photo: {

			if (Helper.isStoragePermissionEnabled(activity)) {
				selectImage();
			} else {
				Helper.requestStoragePermission(activity);
			}

			break;

		}

		case R.id.btn_new_meal_edit_photos: {

			hideSoftKeyboard();
			editPhotos();

			break;
		}
		case R.id.new_meal_cost_big_holder:
		case R.id.new_meal_price_border_holder:
			spinnerCost.performClick();
			break;
		// The keyboard is hidden first so the validation popup or progress dialog is not covered.
		case R.id.btn_new_meal_place_meal: {
			hideSoftKeyboard();
			checkInfoAndPlaceMeal();

			break;
		}
		}
	}


	/**
	 * Seeds the dialog from the shown "HH:mm" text (characters 0-1 and 3-4) or from the current
	 * time. The result is written with %02d padding, e.g. 9:05 becomes "09:05", which keeps the
	 * fixed positions this parsing and postNewMeal depend on.
	 */
	private void showTakeoutTimePicker() {
		DateTime date;

		if (tvTakeoutTime.length() > 0) {
			date = new DateTime(DateTime.now().getYear(), DateTime.now().getMonthOfYear(), DateTime.now().getDayOfMonth(), Integer
					.parseInt(tvTakeoutTime.getText().toString().substring(0, 2)), Integer.parseInt(tvTakeoutTime.getText().toString()
					.substring(3, 5)), 0, 0);
		} else {
			date = DateTime.now();
		}

		TimePickerDialog tpdTakeout = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {


			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				tvTakeoutTime.setText(String.format("%02d:%02d", hourOfDay, minute));
			}
		}, date.getHourOfDay(), date.getMinuteOfHour(), true);
		tpdTakeout.show();
	}


	/**
	 * Same flow as the take-out picker, for the booking end time.
	 */
	private void showBookingTimePicker() {
		DateTime date;

		if (tvBookingTime.length() > 0) {
			date = new DateTime(DateTime.now().getYear(), DateTime.now().getMonthOfYear(), DateTime.now().getDayOfMonth(), Integer
					.parseInt(tvBookingTime.getText().toString().substring(0, 2)), Integer.parseInt(tvBookingTime.getText().toString()
					.substring(3, 5)), 0, 0);
		} else {
			date = DateTime.now();
		}



		TimePickerDialog tpdBooking = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {


			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				tvBookingTime.setText(String.format("%02d:%02d", hourOfDay, minute));
			}
		}, date.getHourOfDay(), date.getMinuteOfHour(), true);
		tpdBooking.show();
	}


	/**
	 * Same flow as the take-out picker, for the meal time.
	 */
	private void showTimeOfMealTimePicker() {
		DateTime date;

		if (tvMealTime.length() > 0) {
			date = new DateTime(DateTime.now().getYear(), DateTime.now().getMonthOfYear(), DateTime.now().getDayOfMonth(), Integer
					.parseInt(tvMealTime.getText().toString().substring(0, 2)), Integer.parseInt(tvMealTime.getText().toString().substring(
					3, 5)), 0, 0);
		} else {
			date = DateTime.now();
		}

		TimePickerDialog tpdMeal = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {


			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				tvMealTime.setText(String.format("%02d:%02d", hourOfDay, minute));
			}
		}, date.getHourOfDay(), date.getMinuteOfHour(), true);
		tpdMeal.show();
	}


	/**
	 * First marks each required field red or normal, including hidden ones in verification mode,
	 * then decides separately whether to continue.
	 */
	public void checkInfoAndPlaceMeal() {

		for (EditText et : editTexts) {
			if (et.length() == 0) {
				et.setBackgroundResource(R.drawable.button_bg_send_report_2_required);
				et.setHintTextColor(getResources().getColor(R.color.appetit_logo));
			} else {
				et.setBackgroundResource(R.drawable.button_bg_send_report_2);
				et.setHintTextColor(getResources().getColor(R.color.input_text_color_hint));
			}
		}

		// The take-out end is checked only for non-eat-out types; its list index is 2.
		int timeTextsCount = 3;
		if (mealType.equals(TYPE_EAT_OUT)) {
			timeTextsCount = 2;
		}

		for (int i = 0; i < timeTextsCount; i++) {
			if (timeTexts.get(i).getText().length() == 0) {
				timeHolders.get(i).setBackgroundResource(R.drawable.button_bg_send_report_2_required);
				timeTexts.get(i).setBackgroundResource(R.drawable.button_bg_send_report_2_required);
			} else {
				timeHolders.get(i).setBackgroundResource(R.drawable.button_bg_send_report_2);
				timeTexts.get(i).setBackgroundResource(R.drawable.button_bg_send_report_2);
			}
		}

		if (tvPrice.getText().length() == 0) {
			priceBorderHolder.setBackgroundResource(R.drawable.button_bg_send_report_2_required);
			tvPrice.setBackgroundResource(R.drawable.button_bg_send_report_2_required);
		} else {
			priceBorderHolder.setBackgroundResource(R.drawable.button_bg_send_report_2);
			tvPrice.setBackgroundResource(R.drawable.button_bg_send_report_2);
		}

		if (tvPortions.getText().length() == 0) {
			tvPortions.setBackgroundResource(R.drawable.button_bg_send_report_2_required);
			portionsHolder.setBackgroundResource(R.drawable.button_bg_send_report_2_required);
		} else {
			tvPortions.setBackgroundResource(R.drawable.button_bg_send_report_2);
			portionsHolder.setBackgroundResource(R.drawable.button_bg_send_report_2);
		}

		// The photo border follows imgListNew, while the decisions below use imgCount.
		if (imgListNew.size() == 0) {
			findViewById(R.id.new_meal_upload_photo_border).setBackgroundResource(R.drawable.button_bg_send_report_2_required);
		} else {
			findViewById(R.id.new_meal_upload_photo_border).setBackgroundResource(android.R.color.transparent);
		}

		final AppetitPopupDialog dialog = new AppetitPopupDialog(this);
		// Verification needs a name and a description, then at least one photo; the form and the
		// diet ids go to the verification screen instead of the server.
		if (isVerificationMeal) {
			if (etMealName.length() > 0 && etMealDescription.length() > 0) {
				if (imgCount == 0) {
					dialog.setDescription(getString(R.string.upload_photo));
					dialog.show();
				} else {
					ArrayList<String> dietIds = new ArrayList<String>();
					if (dietsSelected != null && dietsSelected.size() > 0) {
						for (DietListItem item : dietsSelected) {
							dietIds.add(item.getId());
						}
					}

					NavigationManager.startActivity(activity,new Intent(this, CreateNewMealVerification.class)
							.putExtra("mealName", etMealName.getText().toString())
							.putExtra("mealDescription", etMealDescription.getText().toString()).putStringArrayListExtra("dietIds", dietIds)
							.putExtra("address", address).putExtra("postal_code", postalCode)
							.putExtra("address_note", addressNote).putExtra("phone_number", phoneNumber)
							.putExtra("about_you", aboutCook));
				}
			} else {
				dialog.setDescription(getString(R.string.marked_required));
				dialog.show();
			}
		} else { // Not verification but normal meal - checking validation
			// A normal meal needs a name, a description, at least one photo, a price, a portion
			// count, a meal time and a booking end. dietId must parse to a number of 0 or more, and a
			// non-numeric value throws NumberFormatException here.
			if (etMealName.length() > 0 && etMealDescription.length() > 0 && imgCount > 0 && Long.parseLong(dietId) >= 0
					&& tvPrice.length() > 0 && tvPortions.getText().toString().length() > 0
					&& tvMealTime.length() > 0 && tvBookingTime.length() > 0) {
				postNewMeal();
			} else {
				dialog.setDescription(getString(R.string.marked_required));
				dialog.show();
			}
		}

	}


	/**
	 * Photos go as a map keyed "meal_pictures[0]", "meal_pictures[1]"…, and diets as
	 * "meal_diets[i]" with the id parsed to an Integer, so a non-numeric diet id throws here.
	 */
	public void postNewMeal() {

		if (imgCount > 0) {
			ProgressManager.getDefault().show(activity);

			Map<String, TypedFile> images = new HashMap<>();

			for (int i = 0; i < imgListNew.size(); i++) {
				images.put("meal_pictures[" + i + "]", new TypedFile("image/*", imgListNew.get(i)));
			}

			Map<String, Integer> diets = new HashMap<>();

			for (int i = 0; i < dietsSelected.size(); i++) {
				diets.put("meal_diets[" + i + "]", new Integer(dietsSelected.get(i).getId()));
			}


			DateTime today = DateTime.now();
			DateTime tomorrow = DateTime.now().plusDays(1);

			// A calendar-picked date beats today or tomorrow; all three times use the same chosen
			// day.
			DateTime dateSelected = mealDate.equals("today") ? today : tomorrow;
			if (selectedCalendar != null) {
				dateSelected = new DateTime(selectedCalendar.getTime());
			}

			DateTime dateTimeMeal = new DateTime(
					dateSelected.getYear(),
					dateSelected.getMonthOfYear(),
					dateSelected.getDayOfMonth(),
					Integer.parseInt(tvMealTime.getText().toString().substring(0, 2)),
					Integer.parseInt(tvMealTime.getText().toString().substring(3, 5))
					);

			DateTime dateTimeBooking = new DateTime(
					dateSelected.getYear(),
					dateSelected.getMonthOfYear(),
					dateSelected.getDayOfMonth(),
					Integer.parseInt(tvBookingTime.getText().toString().substring(0, 2)),
					Integer.parseInt(tvBookingTime.getText().toString().substring(3, 5))
					);
			DateTime dateTakeoutTime = null;
			// A blank take-out time makes the substring or parse throw, leaving the value null;
			// Joda's print treats a null instant as the current time.
			try {
				dateTakeoutTime = new DateTime(
						dateSelected.getYear(),
						dateSelected.getMonthOfYear(),
						dateSelected.getDayOfMonth(),
						Integer.parseInt(tvTakeoutTime.getText().toString().substring(0, 2)),
						Integer.parseInt(tvTakeoutTime.getText().toString().substring(3, 5))
						);
			} catch (Throwable t) {
			}

			// The seconds are a literal "00", e.g. a 19:05 meal prints as "yyyy-MM-dd 19:05:00".
			DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:00");

			// Disabled until a callback answers, so repeated taps cannot post the meal twice.
			btnPlaceMeal.setEnabled(false);
			btnPlaceMeal.setTextColor(Color.WHITE);

			// The combined type replaces mealType here and stays set for later attempts.
			if (BuildConfig.FLAVOR.equals(FLAVOR_ZAGREB) && isEatOutSelected && isTakeOutSelected) {
				mealType = TYPE_EAT_OUT_WITH_TAKE_OUT;
			}

			if (!isOldMeal) {

				Log.d(Constants.TAG, "Meal start: " + dateFormatter.print(dateTimeMeal));
				ProgressManager.getDefault().show(activity);
				// The price comes from tvPrice with the currency string's length cut off: with a
				// one-character currency, "12.5 X" becomes "12.5 ", which parseDouble reads as
				// 12.5 since it ignores surrounding whitespace.
				APIManager.getAPIService(getApplicationContext()).mealCreateNew(
						Prefs.read(activity, USER_ACCESS_TOKEN),
						Prefs.read(activity, USER_ID),
						etMealName.getText().toString().trim(),
						mealType,
						etMealDescription.getText().toString().trim(),
						Integer.parseInt(tvPortions.getText().toString()),
						Double.parseDouble(tvPrice.getText().toString().substring(0, tvPrice.length() - getString(R.string.currency).length())),
						dateFormatter.print(dateTimeMeal),
						dateFormatter.print(dateTakeoutTime),
						dateFormatter.print(dateTimeBooking),
						diets,
						images,
						callbackNewMeal
						);

			} else {
				// UPDATING CURRENT OR FUTURE MEAL
				ProgressManager.getDefault().show(activity);
				Log.d(Constants.TAG, "Meal start: " + dateFormatter.print(dateTimeMeal));
				// Same fields as create plus mealId, sent through the second API manager.
				APIManagerV2.getAPIService(getApplicationContext()).mealUpdate(
						Prefs.read(activity, USER_ACCESS_TOKEN),
						Prefs.read(activity, USER_ID),
						mealId,
						etMealName.getText().toString().trim(),
						mealType,
						etMealDescription.getText().toString().trim(),
						Integer.parseInt(tvPortions.getText().toString()),
						Double.parseDouble(tvPrice.getText().toString().substring(0,tvPrice.length() - getString(R.string.currency).length())),
						dateFormatter.print(dateTimeMeal),
						dateFormatter.print(dateTakeoutTime),
						dateFormatter.print(dateTimeBooking),
						diets,
						images,
						callbackUpdateMeal
						);

			}
		} else {
			AppetitPopupDialog dialog = new AppetitPopupDialog(activity);
			dialog.setTitle(getString(R.string.info));
			dialog.setDescription(getString(R.string.upload_at_least_one));
			dialog.show();
		}
	}

	/**
	 * On success marks an active meal in preferences, opens the confirmation screen with the new
	 * id, closes this one and clears the tag count; on failure the button is enabled again so the
	 * user can retry.
	 */
	private Callback<MealCreatedResponse> callbackNewMeal = new Callback<MealCreatedResponse>() {

		@Override
		public void success(MealCreatedResponse mealCreatedResponse, Response response) {
			if (isInForeground()) {
				ProgressManager.getDefault().close(activity);
				Prefs.saveToPreferences(getApplicationContext(), "activeMeal", "1");
				NavigationManager.startActivity(activity,new Intent(getApplicationContext(), MealPlaced.class).putExtra(
						"createdMealId", mealCreatedResponse.getMeal().getId()));
				finish();
				btnPlaceMeal.setEnabled(true);
				Prefs.save(activity, "dietsCount", "0");
			}
		}


		@Override
		public void failure(RetrofitError error) {
			if (isInForeground()) {
				APIManager.handleFailure(activity, error);
				ProgressManager.getDefault().close(activity);
				btnPlaceMeal.setEnabled(true);
			}
		}
	};
	/**
	 * Same as the create callback, but failures go to APIManagerV2's handler.
	 */
	private Callback<MealCreatedResponse> callbackUpdateMeal = new Callback<MealCreatedResponse>() {

		@Override
		public void success(MealCreatedResponse mealCreatedResponse, Response response) {
			if (isInForeground()) {
				ProgressManager.getDefault().close(activity);
				Prefs.saveToPreferences(getApplicationContext(), "activeMeal", "1");
				NavigationManager.startActivity(activity,new Intent(getApplicationContext(), MealPlaced.class).putExtra(
						"createdMealId", mealCreatedResponse.getMeal().getId()));
				finish();
				btnPlaceMeal.setEnabled(true);
				Prefs.save(activity, "dietsCount", "0");
			}
		}


		@Override
		public void failure(RetrofitError error) {
			if (isInForeground()) {
				APIManagerV2.handleFailure(activity, error);
				ProgressManager.getDefault().close(activity);
				btnPlaceMeal.setEnabled(true);
			}
		}
	};
	/**
	 * Number of photos in the earlier meal and the index of the next one to download; setupOldData
	 * and the target's callback advance it.
	 */
	private int oldMealPicturesCount;
	private int oldMealPicturesPosition;


	/**
	 * Gallery picks return with request code 2; camera shots are written to cameraFile and return
	 * with REQUEST_IMAGE_CAPTURE, both into onActivityResult.
	 */
	private void selectImage() {
		final AppetitPhotoDialog dialog = new AppetitPhotoDialog(this);
		dialog.getSelectButton().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, 2);
				dialog.dismiss();
			}
		});

		dialog.getTakeButton().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// Ensure that there's a camera activity to handle the intent
				if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
					// Create the File where the photo should go
					try {
						// The camera starts only when some app answers the intent and a file
						// exists to receive the picture.
						cameraFile = Helper.createImageFile(CreateNewMeal.this);
					} catch (IOException ex) {
						// Error occurred while creating the File
						ex.printStackTrace();
					}
					// Continue only if the File was successfully created
					if (cameraFile != null) {
						takePictureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
						startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
					}
				}
				dialog.dismiss();
			}
		});

		dialog.show();

	}


	/**
	 * Held in a field because Picasso keeps only a weak reference to a Target, and a target that
	 * nobody else holds could be collected before the bitmap arrives.
	 */
	private Target target = new Target() {


		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {


		}


		@Override
		public void onBitmapLoaded(final Bitmap bitmap, LoadedFrom from) {
			// Saving runs on a background thread into a folder under the public Pictures
			// directory. Example name at 18:30:05.123: hour 18, minute of day 1110, second 5,
			// millis 123 give "image1811105123.jpg". PNG ignores the quality value of 100.
			Tasks.executeInBackground(CreateNewMeal.this, new BackgroundWork<File>() {
				@Override
				public File doInBackground() throws Exception {
					File pictureFileDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
							activity.getString(R.string.app_name_temp));

					pictureFileDir.mkdirs();

					File outFile = new File(pictureFileDir, File.separator + "image"
							+ String.valueOf(DateTime.now().getHourOfDay()) + String.valueOf(DateTime.now().getMinuteOfDay())
							+ String.valueOf(DateTime.now().getSecondOfMinute()) + String.valueOf(DateTime.now().getMillisOfSecond())
							+ ".jpg");

					outFile.createNewFile();
					FileOutputStream ostream = new FileOutputStream(outFile);
					bitmap.compress(CompressFormat.PNG, 100, ostream);
					ostream.close();

					return outFile;
				}
			}, new Completion<File>() {
				@Override
				public void onSuccess(Context context, File out) {
					// Uses the same 1-based keys as the other photo paths, then redraws. Only this
					// success path asks for the next old photo, so they arrive in their original
					// order.
					imgCount++;
					Prefs.save(getApplicationContext(), "imgMealCount", imgCount + "");
					Prefs.save(getApplicationContext(), "imgMealPath" + imgCount, out.getAbsolutePath());
					imgListNew.add(out);
					preloadImages();
					// load the next photo of the old meal
					if (oldMealPicturesPosition < oldMealPicturesCount) {
						Picasso.with(context).load(meal.getPhotos().get(oldMealPicturesPosition++).getOriginal()).into(target);
					}
				}


				@Override
				public void onError(Context context, Exception e) {

				}
			});

		}


		@Override
		public void onBitmapFailed(Drawable errorDrawable) {

		}


	};


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Both branches need RESULT_OK; a cancelled pick or capture leaves everything unchanged.
		if (resultCode == Activity.RESULT_OK) {

			if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK && cameraFile != null) {
				imageFile = cameraFile;

				// getSmallBitmap returns the file at once and calls onSuccess later; the callback
				// reads imageFile, so the assignment must happen before it fires.
				imageFile = Helper.getSmallBitmap(getApplicationContext(), Uri.fromFile(cameraFile), new Completion<Bitmap>() {
					@Override
					public void onSuccess(Context context, Bitmap result) {
						// Count and path are stored under the same keys preloadImages reads, so
						// the photo survives the redraw that onResume performs.
						imgCount++;
						Prefs.saveToPreferences(getApplicationContext(), "imgMealCount", imgCount + "");
						Prefs.saveToPreferences(getApplicationContext(), "imgMealPath" + imgCount,
								imageFile.getAbsolutePath());
						if (imageFile != null) {

							imgListNew.add(imageFile);

							btnUploadPhoto.setVisibility(View.GONE);
							findViewById(R.id.new_meal_upload_photo_border).setVisibility(View.GONE);

							ImageView imageView = new ImageView(getApplicationContext());
							ContentManager.loadImage(context, imageFile, imageView);
							imageViews.add(imageView);

							setupImages();
						}
					}

					@Override
					public void onError(Context context, Exception e) {

					}
				});

			} else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode != Activity.RESULT_OK && cameraFile != null) {
				cameraFile.delete();
			} else if (requestCode == 2) {

				// The picked photo is shrunk through getSmallBitmap like a camera shot; its
				// thumbnail is the returned bitmap itself, not a reload from the file.
				Uri selectedImage = data.getData();
				if (selectedImage != null) {
					String[] filePath = { MediaStore.Images.Media.DATA };
					// A gallery may answer with no cursor, an empty one or one without the path column.
					Cursor c = this.getContentResolver().query(selectedImage, filePath, null, null, null);
					if (c != null) {
						int columnIndex = c.getColumnIndex(filePath[0]);
						if (c.moveToFirst() && columnIndex >= 0) {
							c.getString(columnIndex);
						}
						c.close();
					}

					imageFile = Helper.getSmallBitmap(getApplicationContext(), selectedImage, new Completion<Bitmap>() {
						@Override
						public void onSuccess(Context context, Bitmap bitmap) {
							imgListNew.add(imageFile);
							imgCount++;
							Prefs.saveToPreferences(getApplicationContext(), "imgMealPath" + imgCount,
									imageFile.getAbsolutePath());
							Prefs.saveToPreferences(getApplicationContext(), "imgMealCount", imgCount + "");

							if (imageFile != null) {
								btnUploadPhoto.setVisibility(View.GONE);
								findViewById(R.id.new_meal_upload_photo_border).setVisibility(View.GONE);
								ImageView imageView = new ImageView(context);
								imageView.setImageBitmap(bitmap);
								imageViews.add(imageView);

								setupImages();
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


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {

		// The toolbar's up arrow acts like the back key.
		case android.R.id.home:
			onBackPressed();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}


	/**
	 * Additive Zagreb setter: marks eat out, shows a combined title when take out is active too,
	 * and fades the check in only when it is hidden, so a repeated tap does not replay it.
	 * mealType becomes eat out even when both are active; postNewMeal decides the combined type.
	 */
	@SuppressLint("NewApi")
	public void setEatOutActive() {
		isEatOutSelected = true;
		if (isEatOutSelected && isTakeOutSelected) {
			tvMealTypeDescriptionTitle.setText(getString(R.string.eat_out) + " / " + getString(R.string.take_out));
		} else {
			tvMealTypeDescriptionTitle.setText(getString(R.string.eat_out));
		}

		tvMealTypeDescriptionContent.setText(getString(R.string.new_meal_step_1_description));
		textEatOut.setTextColor(getApplicationContext().getResources().getColor(R.color.appetit_logo));
		imgEatOutLeftActive.setVisibility(View.VISIBLE);
		imgEatOutLeftInactive.setVisibility(View.GONE);
		if (imgEatOutChecked.getVisibility() == View.INVISIBLE) {
			imgEatOutChecked.startAnimation(Animations.fadeInAnim);
			imgEatOutChecked.setVisibility(View.VISIBLE);

		}
		mealType = TYPE_EAT_OUT;
		if (null != mealSettings) {
			setupSpinners();
		} else {
			showSmallPopup(getString(R.string.please_wait_settings));
		}
	}


	@SuppressLint("NewApi")
	public void setTakeOutActive() {
		// Additive counterpart for take out; it also reveals the take-out end time row that
		// validation then requires.
		isTakeOutSelected = true;
		if (isEatOutSelected && isTakeOutSelected) {
			tvMealTypeDescriptionTitle.setText(getString(R.string.eat_out) + " / " + getString(R.string.take_out));
		} else {
			tvMealTypeDescriptionTitle.setText(getString(R.string.take_out));
		}

		tvMealTypeDescriptionContent.setText(getString(R.string.new_meal_step_1_description_take_out));
		textTakeOut.setTextColor(getApplicationContext().getResources().getColor(R.color.appetit_logo));
		imgTakeOutLeftInactive.setVisibility(View.GONE);
		imgTakeOutLeftActive.setVisibility(View.VISIBLE);
		if (imgTakeOutChecked.getVisibility() == View.INVISIBLE) {
			imgTakeOutChecked.startAnimation(Animations.fadeInAnim);
			imgTakeOutChecked.setVisibility(View.VISIBLE);
			holderTakeoutEnds.startAnimation(Animations.fadeInAnim);
			holderTakeoutEnds.setVisibility(View.VISIBLE);
		}
		mealType = TYPE_TAKE_OUT;
		if (null != mealSettings) {
			setupSpinners();
		} else {
			showSmallPopup(getString(R.string.please_wait_settings));

		}
	}


	/**
	 * Reached from onClick only while take out is active, so the title and text switch to take
	 * out.
	 */
	@SuppressLint("NewApi")
	public void setEatOutInactive() {
		isEatOutSelected = false;
		tvMealTypeDescriptionTitle.setText(getString(R.string.take_out));
		tvMealTypeDescriptionContent.setText(getString(R.string.new_meal_step_1_description_take_out));
		textEatOut.setTextColor(getApplicationContext().getResources().getColor(R.color.meal_options_inactive));
		imgEatOutLeftInactive.setVisibility(View.VISIBLE);
		imgEatOutLeftActive.setVisibility(View.GONE);
		imgEatOutChecked.startAnimation(Animations.fadeOutAnim);
		imgEatOutChecked.setVisibility(View.INVISIBLE);
		mealType = TYPE_TAKE_OUT;
		if (null != mealSettings) {
			setupSpinners();
		} else {
			showSmallPopup(getString(R.string.please_wait_settings));

		}
	}


	/**
	 * Reached from onClick only while eat out is active; hiding the take-out end row matches
	 * validation, which then skips that time.
	 */
	public void setTakeOutInactive() {
		isTakeOutSelected = false;
		tvMealTypeDescriptionTitle.setText(getString(R.string.eat_out));
		tvMealTypeDescriptionContent.setText(getString(R.string.new_meal_step_1_description));
		textTakeOut.setTextColor(getApplicationContext().getResources().getColor(R.color.meal_options_inactive));
		imgTakeOutLeftActive.setVisibility(View.GONE);
		imgTakeOutLeftInactive.setVisibility(View.VISIBLE);
		imgTakeOutChecked.startAnimation(Animations.fadeOutAnim);
		imgTakeOutChecked.setVisibility(View.INVISIBLE);
		holderTakeoutEnds.startAnimation(Animations.fadeOutAnim);
		holderTakeoutEnds.setVisibility(View.GONE);

		mealType = TYPE_EAT_OUT;
		if (null != mealSettings) {
			setupSpinners();
		} else {
			showSmallPopup(getString(R.string.please_wait_settings));

		}
	}


	/**
	 * Exclusive setter: turns eat out on and take out off in one step. The fades run only when the
	 * eat-out check is hidden; texts, colors and the spinners update in every case.
	 */
	@SuppressLint("NewApi")
	public void setEatOutActiveAndTakeOutInactive() {
		tvMealTypeDescriptionTitle.setText(getString(R.string.eat_out));
		tvMealTypeDescriptionContent.setText(getString(R.string.new_meal_step_1_description));
		textEatOut.setTextColor(getApplicationContext().getResources().getColor(R.color.appetit_logo));
		textTakeOut.setTextColor(getApplicationContext().getResources().getColor(R.color.meal_options_inactive));
		imgTakeOutLeftActive.setVisibility(View.GONE);
		imgTakeOutLeftInactive.setVisibility(View.VISIBLE);
		imgEatOutLeftActive.setVisibility(View.VISIBLE);
		imgEatOutLeftInactive.setVisibility(View.GONE);
		if (imgEatOutChecked.getVisibility() == View.INVISIBLE) {
			imgEatOutChecked.startAnimation(Animations.fadeInAnim);
			imgEatOutChecked.setVisibility(View.VISIBLE);
			imgTakeOutChecked.startAnimation(Animations.fadeOutAnim);
			imgTakeOutChecked.setVisibility(View.INVISIBLE);
			holderTakeoutEnds.startAnimation(Animations.fadeOutAnim);
			holderTakeoutEnds.setVisibility(View.GONE);
		}
		mealType = TYPE_EAT_OUT;
		if (null != mealSettings) {
			setupSpinners();
		} else {
			showSmallPopup(getString(R.string.please_wait_settings));

		}
	}


	/**
	 * Exclusive counterpart for take out, also showing the take-out end row.
	 */
	@SuppressLint("NewApi")
	public void setTakeOutActiveAndEatOutInactive() {
		tvMealTypeDescriptionTitle.setText(getString(R.string.take_out));
		tvMealTypeDescriptionContent.setText(getString(R.string.new_meal_step_1_description_take_out));
		textTakeOut.setTextColor(getApplicationContext().getResources().getColor(R.color.appetit_logo));
		textEatOut.setTextColor(getApplicationContext().getResources().getColor(R.color.meal_options_inactive));
		imgTakeOutLeftInactive.setVisibility(View.GONE);
		imgTakeOutLeftActive.setVisibility(View.VISIBLE);
		imgEatOutLeftInactive.setVisibility(View.VISIBLE);
		imgEatOutLeftActive.setVisibility(View.GONE);
		if (imgTakeOutChecked.getVisibility() == View.INVISIBLE) {
			imgTakeOutChecked.startAnimation(Animations.fadeInAnim);
			imgTakeOutChecked.setVisibility(View.VISIBLE);
			imgEatOutChecked.startAnimation(Animations.fadeOutAnim);
			imgEatOutChecked.setVisibility(View.INVISIBLE);
			holderTakeoutEnds.startAnimation(Animations.fadeInAnim);
			holderTakeoutEnds.setVisibility(View.VISIBLE);
		}
		mealType = TYPE_TAKE_OUT;
		if (null != mealSettings) {
			setupSpinners();
		} else {
			showSmallPopup(getString(R.string.please_wait_settings));

		}
	}


	/**
	 * Sets mealDate and clears selectedCalendar, so the today/tomorrow choice again decides the
	 * day; the labels are refreshed because a calendar pick blanks them.
	 */
	@SuppressLint("NewApi")
	public void setPickTodayActive() {
		textToday.setTextColor(getApplicationContext().getResources().getColor(R.color.appetit_logo));
		textTomorrow.setTextColor(getApplicationContext().getResources().getColor(R.color.meal_options_inactive));
		if (imgTodayCheck.getVisibility() == View.INVISIBLE) {
			imgTodayCheck.startAnimation(Animations.fadeInAnim);
			imgTodayCheck.setVisibility(View.VISIBLE);

			imgTomorrowCheck.startAnimation(Animations.fadeOutAnim);
			imgTomorrowCheck.setVisibility(View.INVISIBLE);

			holderTodayDate.startAnimation(Animations.fadeInAnim);
			holderTodayDate.setVisibility(View.VISIBLE);

			holderTomorrowDate.startAnimation(Animations.fadeOutAnim);
			holderTomorrowDate.setVisibility(View.INVISIBLE);

		}
		mealDate = "today";
		tvTodayDate.setText(DateTime.now().monthOfYear().getAsText() + " " + DateTime.now().getDayOfMonth());
		tvTodayDay.setText(" (" + DateTime.now().dayOfWeek().getAsText() + ")");
		selectedCalendar = null;
		chooseDateButton.setText(getString(R.string.choose_a_date));
	}


	/**
	 * Same as the today setter, for tomorrow.
	 */
	@SuppressLint("NewApi")
	public void setPickTomorrowActive() {
		textTomorrow.setTextColor(getApplicationContext().getResources().getColor(R.color.appetit_logo));
		textToday.setTextColor(getApplicationContext().getResources().getColor(R.color.meal_options_inactive));
		if (imgTomorrowCheck.getVisibility() == View.INVISIBLE) {
			imgTomorrowCheck.startAnimation(Animations.fadeInAnim);
			imgTomorrowCheck.setVisibility(View.VISIBLE);
			imgTodayCheck.startAnimation(Animations.fadeOutAnim);
			imgTodayCheck.setVisibility(View.INVISIBLE);
			holderTomorrowDate.startAnimation(Animations.fadeInAnim);
			holderTomorrowDate.setVisibility(View.VISIBLE);
			holderTodayDate.startAnimation(Animations.fadeOutAnim);
			holderTodayDate.setVisibility(View.INVISIBLE);
		}
		mealDate = "tomorrow";
		tvTomorrowDate.setText(DateTime.now().plusDays(1).monthOfYear().getAsText() + " " + DateTime.now().plusDays(1).getDayOfMonth());
		tvTomorrowDay.setText(" (" + DateTime.now().plusDays(1).dayOfWeek().getAsText() + ")");
		selectedCalendar = null;
		chooseDateButton.setText(getString(R.string.choose_a_date));
	}

	/**
	 * Called after a calendar pick so neither today nor tomorrow looks selected while
	 * selectedCalendar holds the date.
	 */
	private void setTodayTomorrowInactive() {
		imgTomorrowCheck.setVisibility(View.INVISIBLE);
		imgTodayCheck.setVisibility(View.INVISIBLE);
		holderTomorrowDate.setVisibility(View.INVISIBLE);
		holderTodayDate.setVisibility(View.INVISIBLE);
		textToday.setTextColor(getApplicationContext().getResources().getColor(R.color.meal_options_inactive));
		textTomorrow.setTextColor(getApplicationContext().getResources().getColor(R.color.meal_options_inactive));

		tvTomorrowDate.setText("");
		tvTomorrowDay.setText("");
		tvTodayDate.setText("");
		tvTodayDay.setText("");
	}

	public void initializeViews() {
		tvChooseDateTitle = (TextView) findViewById(R.id.tv_choose_date_title);
		// The Milano flavor hides the date section title.
		if (BuildConfig.FLAVOR.contains(FLAVOR_MILANO)) {
			tvChooseDateTitle.setVisibility(View.GONE);
		}
		imageViews = new ArrayList<ImageView>();

		gridLayout = (GridLayout) findViewById(R.id.gl_new_meal);

		btnOptionEatOut = (LinearLayout) findViewById(R.id.btn_layout_eat_out);
		btnOptionEatOut.setOnClickListener(this);
		btnOptionTakeOut = (LinearLayout) findViewById(R.id.btn_layout_take_out);
		btnOptionTakeOut.setOnClickListener(this);
		// Zagreb always offers take out; other flavors offer it only when meal_tab_number is above
		// 1.
		if (BuildConfig.FLAVOR.equals(FLAVOR_ZAGREB)) {
			btnOptionTakeOut.setVisibility(View.VISIBLE);
		} else {
			if (getResources().getInteger(R.integer.meal_tab_number) > 1) {
				btnOptionTakeOut.setVisibility(View.VISIBLE);
			} else {
				btnOptionTakeOut.setVisibility(View.GONE);
			}
		}

		btnDatePickToday = (LinearLayout) findViewById(R.id.btn_date_pick_today);
		btnDatePickToday.setOnClickListener(this);
		btnDatePickTomorrow = (LinearLayout) findViewById(R.id.btn_date_pick_tomorrow);
		btnDatePickTomorrow.setOnClickListener(this);

		textToday = (TextView) findViewById(R.id.text_pick_today);
		textTomorrow = (TextView) findViewById(R.id.text_pick_tomorrow);
		textTakeOut = (TextView) findViewById(R.id.text_take_out);
		textEatOut = (TextView) findViewById(R.id.text_eat_out);
		tvMealTypeTitle = (TextView) findViewById(R.id.tv_new_meal_type_title);
		tvMealTypeDescriptionTitle = (TextView) findViewById(R.id.new_meal_type_description_title);
		tvMealTypeDescriptionContent = (TextView) findViewById(R.id.new_meal_type_description_content);
		dateTimeBigHolder = (LinearLayout) findViewById(R.id.new_meal_date_time_big_holder);

		portionsCostHolder = (LinearLayout) findViewById(R.id.new_meal_portions_cost_holder);
		imgTodayCheck = (ImageView) findViewById(R.id.image_today_active);
		imgTomorrowCheck = (ImageView) findViewById(R.id.image_tomorrow_active);
		imgEatOutLeftActive = (ImageView) findViewById(R.id.left_image_eat_out_active);
		imgEatOutLeftInactive = (ImageView) findViewById(R.id.left_image_eat_out);
		imgTakeOutLeftInactive = (ImageView) findViewById(R.id.left_image_take_out);
		imgTakeOutLeftActive = (ImageView) findViewById(R.id.left_image_take_out_active);
		imgTakeOutChecked = (ImageView) findViewById(R.id.right_image_take_out_checked);
		imgEatOutChecked = (ImageView) findViewById(R.id.right_image_eat_out_checked);

		btnEditDietTags = (LinearLayout) findViewById(R.id.btn_new_meal_edit_diet_tags);
		btnEditDietTags.setOnClickListener(this);

		btnEditPhotos = (LinearLayout) findViewById(R.id.btn_new_meal_edit_photos);
		btnEditPhotos.setOnClickListener(this);

		tvMealNameTitle = (TextView) findViewById(R.id.tv_new_meal_title_name);
		tvMealDescriptionTitle = (TextView) findViewById(R.id.tv_new_meal_title_description);
		etMealName = (EditText) findViewById(R.id.et_new_meal_name);
		etMealDescription = (EditText) findViewById(R.id.et_new_meal_description);

		holderTodayDate = (LinearLayout) findViewById(R.id.new_meal_today_date_holder);
		holderTomorrowDate = (LinearLayout) findViewById(R.id.new_meal_tomorrow_date_holder);
		holderTakeoutEnds = (LinearLayout) findViewById(R.id.new_meal_takeout_ends_holder);

		btnPlaceMeal = (Button) findViewById(R.id.btn_new_meal_place_meal);
		btnPlaceMeal.setOnClickListener(this);

		btnPlusDietTags = (LinearLayout) findViewById(R.id.btn_new_meal_plus_diet_tags);
		btnPlusDietTags.setOnClickListener(this);

		btnEditDietTags = (LinearLayout) findViewById(R.id.btn_new_meal_edit_diet_tags);
		btnEditDietTags.setOnClickListener(this);

		btnTimeOfMealTimePicker = (LinearLayout) findViewById(R.id.btn_new_meal_time_of_meal_time_picker);
		btnTimeOfMealTimePicker.setOnClickListener(this);

		btnBookingEndsTimePicker = (LinearLayout) findViewById(R.id.btn_new_meal_booking_ends_time_picker);
		btnBookingEndsTimePicker.setOnClickListener(this);

		btnTakeoutEndsTimePicker = (LinearLayout) findViewById(R.id.btn_new_meal_takeout_ends_time_picker);
		btnTakeoutEndsTimePicker.setOnClickListener(this);

		tvMealTime = (TextView) findViewById(R.id.tv_new_meal_time_of_meal);
		tvMealTime.setOnClickListener(this);

		tvBookingTime = (TextView) findViewById(R.id.tv_new_meal_booking_ends);
		tvBookingTime.setOnClickListener(this);

		tvTakeoutTime = (TextView) findViewById(R.id.tv_new_meal_takeout_ends);
		tvTakeoutTime.setOnClickListener(this);

		btnUploadPhoto = (LinearLayout) findViewById(R.id.btn_new_meal_upload_photo);
		btnUploadPhoto.setOnClickListener(this);

		btnUploadPhotoPlus = (LinearLayout) findViewById(R.id.btn_new_meal_upload_photo_plus);
		btnUploadPhotoPlus.setOnClickListener(this);

		btnEditPhotos = (LinearLayout) findViewById(R.id.btn_new_meal_edit_photos);
		btnEditPhotos.setOnClickListener(this);

		// The two photo views from the layout go into imgPhotos, which onCreate must create before
		// this method runs.
		imgPhotos.add((ImageView) findViewById(R.id.img_new_meal_photo_1));
		imgPhotos.add((ImageView) findViewById(R.id.img_new_meal_photo_2));
		holderPhoto = (LinearLayout) findViewById(R.id.new_meal_photo_holder);

		finalPriceHolder = (LinearLayout) findViewById(R.id.meal_final_price_holder);
		tvPrice = (TextView) findViewById(R.id.tv_new_meal_price);
		tvPortions = (TextView) findViewById(R.id.tv_new_meal_portions);
		tvFinalPrice = (TextView) findViewById(R.id.tv_new_meal_final_price);
		tvTodayDate = (TextView) findViewById(R.id.new_meal_today_date);
		tvTomorrowDate = (TextView) findViewById(R.id.new_meal_tomorrow_date);
		tvTodayDay = (TextView) findViewById(R.id.new_meal_today_day);
		tvTomorrowDay = (TextView) findViewById(R.id.new_meal_tomorrow_day);

		// Date labels use Joda's month and weekday names in the default locale, e.g. a month name,
		// the day and the weekday in brackets.
		tvTodayDate.setText(DateTime.now().monthOfYear().getAsText() + " " + DateTime.now().getDayOfMonth());
		tvTodayDay.setText(" (" + DateTime.now().dayOfWeek().getAsText() + ")");
		tvTomorrowDate.setText(DateTime.now().plusDays(1).monthOfYear().getAsText() + " " + DateTime.now().plusDays(1).getDayOfMonth());
		tvTomorrowDay.setText(" (" + DateTime.now().plusDays(1).dayOfWeek().getAsText() + ")");
		etMealName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The field's floating title fades in only when it is hidden and fades out once
				// the text is empty.
				if (s.length() > 0) {
					if (tvMealNameTitle.getVisibility() == View.INVISIBLE) {
						tvMealNameTitle.startAnimation(Animations.fadeInAnim);
						tvMealNameTitle.setVisibility(View.VISIBLE);
					}
				} else {
					tvMealNameTitle.startAnimation(Animations.fadeOutAnim);
					tvMealNameTitle.setVisibility(View.INVISIBLE);
				}
			}


			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}


			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		etMealDescription.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() > 0) {
					if (tvMealDescriptionTitle.getVisibility() == View.INVISIBLE) {
						tvMealDescriptionTitle.startAnimation(Animations.fadeInAnim);
						tvMealDescriptionTitle.setVisibility(View.VISIBLE);
					}
				} else {
					tvMealDescriptionTitle.startAnimation(Animations.fadeOutAnim);
					tvMealDescriptionTitle.setVisibility(View.INVISIBLE);
				}
			}


			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}


			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		tvPrice.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				try {

					// The currency suffix is cut by length before parsing. Example: commission 1.2
					// and price 12 give 14.4 after HALF_UP rounding to one decimal, which also
					// absorbs binary errors in the product.
					double price = Double.parseDouble(tvPrice.getText().toString()
							.substring(0, tvPrice.length() - getString(R.string.currency).length()));

					finalPrice = commissionFee * price;
					finalPrice = new BigDecimal(finalPrice).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();

					tvFinalPrice.setText(String.format("%.1f", finalPrice));

				} catch (Exception e) {
					// price text is not a complete number yet
				}
			}


			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}


			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		rvDiets = (RecyclerView) findViewById(R.id.rv_new_meal_diet_tags);

		rvDiets.setHasFixedSize(true);
		rvDietsLayoutManager = new MyLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

		rvDiets.setLayoutManager(rvDietsLayoutManager);

		spinnerPortions = (Spinner) findViewById(R.id.spinner_new_meal_portions);
		spinnerCost = (Spinner) findViewById(R.id.spinner_new_meal_prices);

		pricesBigHolder = (LinearLayout) findViewById(R.id.new_meal_cost_big_holder);
		pricesBigHolder.setOnClickListener(this);

		portionsBigHolder = (LinearLayout) findViewById(R.id.new_meal_portions_spinner_big_holder);
		portionsBigHolder.setOnClickListener(this);
		timeOfMealBigHolder = (LinearLayout) findViewById(R.id.time_of_meal_big_holder);
		timeOfMealBigHolder.setOnClickListener(this);
		bookingEndsBigHolder = (LinearLayout) findViewById(R.id.booking_ends_big_holder);
		bookingEndsBigHolder.setOnClickListener(this);
		takeOutEndsBigHolder = (LinearLayout) findViewById(R.id.takeout_ends_big_holder);
		takeOutEndsBigHolder.setOnClickListener(this);
		priceBorderHolder = (LinearLayout) findViewById(R.id.new_meal_price_border_holder);
		priceBorderHolder.setOnClickListener(this);
		// Order of both lists must stay meal time, booking end, take-out end, because validation
		// reads them by index.
		timeTexts = new ArrayList<TextView>();
		timeHolders = new ArrayList<LinearLayout>();
		timeTexts.add(tvMealTime);
		timeTexts.add(tvBookingTime);
		timeTexts.add(tvTakeoutTime);
		timeHolders.add(timeOfMealBigHolder);
		timeHolders.add(bookingEndsBigHolder);
		timeHolders.add(takeOutEndsBigHolder);

		portionsHolder = (LinearLayout) findViewById(R.id.new_meal_portions_holder);
		// Tapping the portions box or its text opens the portion spinner's dropdown.
		portionsHolder.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				spinnerPortions.performClick();
			}
		});
		tvPortions.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				spinnerPortions.performClick();
			}
		});


		// Tapping the price text opens the price spinner's dropdown.
		tvPrice.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				spinnerCost.performClick();
			}
		});

		chooseDateButton = (TextView) findViewById(R.id.choose_date_button);
		// Sets up which date picker shows before wiring the calendar button.
		setupDatePickerType();
		setupNormalDatePicker();

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		Helper helper = new Helper();

		helper.setDrawer(this, getApplicationContext(), toolbar, false);
	}


	/**
	 * date_picker_type 0 shows the today/tomorrow choice, 1 shows the calendar button; the Milano
	 * flavor shows both.
	 */
	private void setupDatePickerType() {
		View simpleDatePickerHolder = findViewById(R.id.simple_date_picker_holder);
		simpleDatePickerHolder.setVisibility(getResources().getInteger(R.integer.date_picker_type) == 0 ? View.VISIBLE : View.GONE);

		View normalDatePickerHolder = findViewById(R.id.normal_date_picker_holder);
		normalDatePickerHolder.setVisibility(getResources().getInteger(R.integer.date_picker_type) == 1 ? View.VISIBLE : View.GONE);

		if (BuildConfig.FLAVOR.contains(FLAVOR_MILANO)) {
			simpleDatePickerHolder.setVisibility(View.VISIBLE);
			normalDatePickerHolder.setVisibility(View.VISIBLE);
		}
	}


	private void setupNormalDatePicker() {
		chooseDateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The dialog opens on the last picked date; a new pick is stored, blanks the
				// today/tomorrow choice and shows the formatted date on the button.
				DatePickerFragment.show(activity, selectedCalendar).setOnDateSetListener(new DatePickerFragment.OnFormattedDateSetListener() {
					@Override
					public void onDateSet(Calendar calendar, String formattedDate) {
						selectedCalendar = calendar;
						setTodayTomorrowInactive();
						chooseDateButton.setText(formattedDate);
					}
				});
			}
		});
	}

}
