/*
 * Shared Android helpers for the app. They turn Retrofit error responses into user-facing text,
 * size views to 16:9, convert dp, validate e-mail, resize picked images into cache files, animate
 * follow/unfollow toggles, and check or request location and storage permissions. One instance
 * also drives the navigation-drawer profile header. setDrawer must run first, because it fills the
 * activity, context and view fields that the user-data callback, downloadFile and setupUserData
 * read later. Control runs from setDrawer to fetchUserData, whose callback refreshes the stored
 * profile values and may call downloadFile. downloadFile saves the picture, records its path and
 * redisplays it through setupUserData.
 */
package hr.valviro.appetit.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.socketio.ConnectCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.koushikdutta.ion.Ion;
import com.nanotasks.BackgroundWork;
import com.nanotasks.Completion;
import com.nanotasks.Tasks;
import com.squareup.picasso.Picasso;

import hr.valviro.appetit.R;
import hr.valviro.appetit.activities.BaseActivity;
import hr.valviro.appetit.activities.SplashConnect;
import hr.valviro.appetit.api.APIManager;
import hr.valviro.appetit.fragments.NavigationDrawerFragment;
import hr.valviro.appetit.models.ErrorModel;
import hr.valviro.appetit.models.ServerError;
import hr.valviro.appetit.models.UserResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * Implementing Constants lets TAG, FAILED, the preference and cache keys, ANIMATION_DURATION and
 * the permission request codes below resolve without qualification.
 */
public class Helper implements Constants {

	public static final String API_MAIN_URL = "http://api.example";


	public final static String FB_IMAGE_START = "https://graph.facebook.com/";
	public final static String FB_IMAGE_END = "/picture?type=large";


	public static final String COOK_APPROVED = "cook_approved";
	public static final String COOK_DECLINED = "cook_declined";
	public static final String USER_DECLINED = "user_declined";
	public static final String COOK_REQUEST_APPROVED = "approved";
	public static final String COOK_REQUEST_PENDING = "pending";
	public static final String COOK_REQUEST_DECLINED = "rejected";
	public static final String COOK_REQUEST_IN_PROGRESS = "in_progress";

	/**
	 * STATUS_APPROVED, STATUS_DECLINED and STATUS_USER_DECLINED hold the same strings as
	 * COOK_APPROVED, COOK_DECLINED and USER_DECLINED, so a comparison against either set matches
	 * the same server value.
	 */
	public static final String STATUS_PENDING = "pending_cook_approval";
	public static final String STATUS_APPROVED = "cook_approved";
	public static final String STATUS_DECLINED = "cook_declined";
	public static final String STATUS_PAID = "paid";
	public static final String STATUS_USER_DECLINED = "user_declined";



	/**
	 * This field and the ones below stay null until setDrawer runs; callback, downloadFile and
	 * setupUserData dereference them without checks.
	 */
	private BaseActivity activity;

	private Toolbar toolbar;
	private Context context;
	private View rootView;
	private boolean drawerOnToolbar;
	private ImageView imgProfile;
	private TextView tvProfileName;
	/**
	 * Holds the future of the latest downloadFile call; each call replaces it.
	 */
	private Future<FileOutputStream> downloading;


	/**
	 * Computes a SHA digest of each signing certificate of this package, Base64-encodes it and
	 * logs it under "KeyHash:". A missing package or digest algorithm is swallowed, so nothing is
	 * logged and no error reaches the caller.
	 */
	public static void showKeyHash(Activity activity) {
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (PackageManager.NameNotFoundException e) {

		} catch (NoSuchAlgorithmException e) {

		}
	}

	/**
	 * Returns the raw error body, decoded with the platform default charset. Any failure returns
	 * the fixed English fallback rather than a localized string, for example a missing response (a
	 * network error) or a body that is not a TypedByteArray.
	 */
	public static String getFullErrorJson(RetrofitError error) {
		String json = null;
		try {
			json = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
			Log.e("JSON_ERROR", json);
			return json;
		} catch (Throwable e) {

			return "Sorry, something went wrong";
		}
	}


	/**
	 * The context must be an Activity because it is cast to reach the window manager. The view
	 * must already have LayoutParams. Example: on a 1080 px wide display, the height becomes 1080
	 * * 9 / 16 = 607.5, truncated to 607.
	 */
	public static void setRatio16By9FullWidth(Context context, View view) {
		final Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		final int w = size.x;
		final int h = (int) (w * 9.0f / 16.0f);

		view.getLayoutParams().height = h;
		view.getLayoutParams().width = w;
		view.requestLayout();
	}


	public static void setRatio16By9WithMargin(Context context, View view, int marginDPS) {
		final Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// The margin is applied on both sides, so twice marginDPS is subtracted. Example: if
		// dpToPx(context, 32) gives 96 on a 1080 px display, the width is 984 and the height is
		// (int) 553.5 = 553.
		final int w = size.x - dpToPx(context, marginDPS * 2);
		final int h = (int) (w * 9.0f / 16.0f);

		view.getLayoutParams().height = h;
		view.getLayoutParams().width = w;
		view.requestLayout();
	}

	/**
	 * Expects a body shaped like {"error": {..., "validationErrors": {...}}}. If the body cannot
	 * be parsed as ServerError, it falls back to getErrorJson. The two payment-method keys return
	 * the first listed error message. Otherwise the validation messages are joined one per line,
	 * and if there are none the model's localized message is used. A missing response or missing
	 * error model also falls back to getErrorJson.
	 */
	public static String getErrorLocalizedMessage(RetrofitError error, Context context) {
		String output = null;
		if (error.getResponse() != null) {
			ServerError serverError;
			try {
				serverError = (ServerError) error.getBodyAs(ServerError.class);
			} catch (RuntimeException e) {
				e.printStackTrace();
				output = getErrorJson(error, context);
				return output;
			}
			if (serverError != null && serverError.getErrorModel() != null) {
				ErrorModel errorModel = serverError.getErrorModel();

				if (errorModel.getKey() != null
						&& (errorModel.getKey().equals("payment_method_updating_failed") || errorModel.getKey().equals("payment_method_creation_failed"))
						&& (errorModel.getErrors() != null && errorModel.getErrors().size() > 0)) {
					output = errorModel.getErrors().get(0).getMessage();
					return output;
				}


				// The body is read again as raw bytes because getBodyAs only produced the typed
				// model; validationErrors is walked as plain JSON.
				String json = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
				StringBuilder builder = null;
				String result = null;
				try {
					JSONObject jsonObject = new JSONObject(json);
					// getJSONObject throws JSONException when "error" or "validationErrors" is
					// absent. That skips to the catch with result still null, so the localized
					// message is returned instead.
					JSONObject jsonObjectError = jsonObject.getJSONObject("error");
					JSONObject jsonObjectValidationError = jsonObjectError.getJSONObject("validationErrors");
					if (jsonObjectValidationError != null) {
						Iterator<String> iter = jsonObjectValidationError.keys();
						builder = new StringBuilder();
						while (iter.hasNext()) {
							String key = iter.next();
							String value = jsonObjectValidationError.getString(key);
							// Each value is the JSON text of that field's entry. Example:
							// {"email":["taken"],"name":["too short"]} appends ["taken"] and ["too
							// short"], each followed by a newline.
							builder.append(value + "\n");
						}
					}

					if (builder != null && builder.length() > 0) {
						result = builder.toString();
						// Strips brackets, quotes and braces left from the JSON array text, so the
						// example becomes two lines, taken and too short. These characters are
						// also removed if they occur inside a message.
						result = result.replace("[", "");
						result = result.replace("\"", "");
						result = result.replace("]", "");
						result = result.replace("{", "");
						result = result.replace("}", "");
						// Drops the newline appended after the last value so the text does not end
						// with an empty line.
						if (result.endsWith("\n")) {
							result = result.substring(0, result.length() - 1);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (result != null) {
					output = result;
				} else {
					output = errorModel.getLocalizedMessage();
				}
				Log.d(TAG, "\n\n" + output + "\n\n");
				return output;
			}
		}
		// getErrorJson runs twice here, once for the log and once for the returned value; both
		// read the same body.
		Log.d(TAG, "\n\n" + getErrorJson(error, context) + "\n\n");
		output = getErrorJson(error, context);
		return output;
	}


	/**
	 * Follows the same flow as getErrorLocalizedMessage, but the body is parsed directly as
	 * ErrorModel and validationErrors is read at the top level rather than under "error".
	 */
	public static String getErrorLocalizedMessageV2(RetrofitError error, Context context) {
		String output = null;
		if (error.getResponse() != null) {
			ErrorModel errorModel;
			try {
				errorModel = (ErrorModel) error.getBodyAs(ErrorModel.class);
			} catch (RuntimeException e) {
				e.printStackTrace();
				output = getErrorJson(error, context);
				return output;
			}
			if (errorModel != null) {
				if (errorModel.getKey() != null
						&& (errorModel.getKey().equals("payment_method_updating_failed") || errorModel.getKey().equals("payment_method_creation_failed"))
						&& (errorModel.getErrors() != null && errorModel.getErrors().size() > 0)) {
					output = errorModel.getErrors().get(0).getMessage();
					return output;
				}


				String json = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
				StringBuilder builder = null;
				String result = null;
				try {
					JSONObject jsonObjectValidationError = new JSONObject(json).getJSONObject("validationErrors");
					if (jsonObjectValidationError != null) {
						Iterator<String> iter = jsonObjectValidationError.keys();
						builder = new StringBuilder();
						while (iter.hasNext()) {
							String key = iter.next();
							String value = jsonObjectValidationError.getString(key);
							builder.append(value + "\n");
						}
					}

					if (builder != null && builder.length() > 0) {
						result = builder.toString();
						result = result.replace("[", "");
						result = result.replace("\"", "");
						result = result.replace("]", "");
						result = result.replace("{", "");
						result = result.replace("}", "");
						if (result.endsWith("\n")) {
							result = result.substring(0, result.length() - 1);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (result != null) {
					output = result;
				} else {
					output = errorModel.getLocalizedMessage();
				}
				Log.d(TAG, "\n\n" + output + "\n\n");
				return output;
			}
		}
		Log.d(TAG, "\n\n" + getErrorJson(error, context) + "\n\n");
		output = getErrorJson(error, context);
		return output;
	}

	/**
	 * Returns the raw body text unless it looks like an HTML exception page or a 502 gateway page;
	 * those cases get the localized generic message. So does any throwable while reading, such as
	 * a null response or a body that is not a TypedByteArray.
	 */
	public static String getErrorJson(RetrofitError error, Context context) {
		try {
			String json = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
			Log.d(TAG, "\n\n" + json + "\n\n");
			if (json.contains("<span class=\"exception_title\">")) {
				return context.getString(R.string.something_went_wrong);
			}
			if (json.contains("502 Bad Gateway")) {
				return context.getString(R.string.something_went_wrong);
			}
			return json;
		} catch (Throwable e) {
			Log.d(TAG, "\n\ngetErrorJson failed to parse\n\n");
			return context.getString(R.string.something_went_wrong);
		}

	}

	/**
	 * Reads fixed positions: characters 0-3 are the year, 5-6 the month and 8-9 the day. A string
	 * shaped yyyy-MM-dd... becomes dd.MM.yyyy. with a trailing dot. Input shorter than 10
	 * characters throws StringIndexOutOfBoundsException.
	 */
	public static String getDateFromTimestamp(String timestamp) {
		String day = timestamp.substring(8, 10);
		String month = timestamp.substring(5, 7);
		String year = timestamp.substring(0, 4);
		return day + "." + month + "." + year + ".";
	}

	public static <T> String serializeObject(T object) {
		Gson gson = new Gson();
		return gson.toJson(object);
	}

	/**
	 * The TypeToken carries the full generic type, so a list can be restored with its element
	 * type, for example new TypeToken<List<X>>(){}; a raw Class would lose it.
	 */
	public static <T> T deserializeObject(String object, TypeToken<T> typeToken) {
		Gson gson = new Gson();
		return gson.fromJson(object, typeToken.getType());
	}

	/**
	 * Scales by the horizontal physical dpi over DENSITY_DEFAULT (160) and rounds. Example: xdpi
	 * 320 turns 10 dp into 20 px.
	 */
	public static int dpToPx(Context context, int dps) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Math.round(dps * (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}

	public static String getMonthName(int monthNumber) {
		// monthNumber is 1-based and names come from the default locale, so 1 gives the first
		// month's name; 0 throws ArrayIndexOutOfBoundsException.
		return new DateFormatSymbols().getMonths()[monthNumber - 1];
	}


	public static boolean isEmailValid(String email) {
		boolean isValid = false;
		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
		CharSequence inputStr = email;

		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches()) {
			isValid = true;
		}
		return isValid;
	}


	/**
	 * Handles the user profile response. Nothing runs unless the activity is in the foreground,
	 * because the drawer views may be gone. The name view and stored name and id are written only
	 * when they differ. The cook flags, thumb counts and cached user object are always written.
	 * The stored image is then synced.
	 */
	Callback<UserResponse> callback = new Callback<UserResponse>() {
		@Override
		public void success(UserResponse apiResponse, retrofit.client.Response response) {

			if (activity.isInForeground()) {

				List<UserResponse.ProfileGallery> myImages = apiResponse.getProfilePhotos();

				if (!tvProfileName.getText().toString().equals(apiResponse.getFirstName() + " " + apiResponse.getLastName()))
					tvProfileName.setText(apiResponse.getFirstName() + " " + apiResponse.getLastName());

				if (!Prefs.read(context, USER_FIRST_NAME).equals(apiResponse.getFirstName()))
					Prefs.save(context, USER_FIRST_NAME, apiResponse.getFirstName());
				if (!Prefs.read(context, USER_LAST_NAME).equals(apiResponse.getLastName()))
					Prefs.save(context, USER_LAST_NAME, apiResponse.getLastName());
				if (!Prefs.read(context, USER_ID).equals(apiResponse.getId()))
					Prefs.save(context, USER_ID, "" + apiResponse.getId());
				if (apiResponse.getIsCook() == 1) {
					Prefs.saveToPreferences(context, "isCook", "1");
				} else {
					Prefs.saveToPreferences(activity, "isCook", "0");
				}
				if (apiResponse.getIsCookRequestSent() == 1) {
					Prefs.saveToPreferences(activity, "isCookRequestSent", "1");
				} else {
					Prefs.saveToPreferences(activity, "isCookRequestSent", "0");
				}
				Prefs.save(context, USER_THUMBS_UP, String.valueOf(apiResponse.getThumbsRate().getThumbsUp()));
				Prefs.save(context, USER_THUMBS_DOWN, String.valueOf(apiResponse.getThumbsRate().getThumbsDown()));

				Prefs.storeCache(context, apiResponse, CACHE_USER);

				// Image handling only runs when the profile has at least one photo; the first
				// photo is taken as the avatar.
				if (myImages != null && !myImages.isEmpty()) {
					String imgUrl = myImages.get(0).getOriginal();
					// A changed URL is stored and loaded straight from the network. The local-file
					// check below still runs, so a download of the new image follows.
					if (!Prefs.read(context, USER_IMG_URL).equals(imgUrl)) {
						Prefs.save(context, USER_IMG_URL, imgUrl);

						ContentManager.loadImage(activity, Prefs.read(activity, USER_IMG_URL), imgProfile);
					}
					if (!Prefs.read(context, USER_IMG_LOCAL).equals(FAILED)) {

						File file = new File(Prefs.read(context, USER_IMG_LOCAL));
						// Reuses the local file only if its name exists on disk and also appears
						// in the URL. The name is the part from the last slash on, for example
						// "/abc.jpg" from ".../Pictures/App/abc.jpg". Otherwise the current URL is
						// downloaded.
						if(imgUrl.contains(Prefs.read(context, USER_IMG_LOCAL).substring(Prefs.read(context, USER_IMG_LOCAL).lastIndexOf("/"),Prefs.read(context, USER_IMG_LOCAL).length())) && file != null && file.exists()) {
							Picasso.with(context)
									.load(file)
									.error(R.drawable.avatar_placeholder)
									.into(imgProfile);
						}
						else {
							downloadFile(Prefs.read(activity, USER_IMG_URL));
						}
					}
					else {
						downloadFile(Prefs.read(activity, USER_IMG_URL));
					}

				}

				Prefs.save(context, "userType", apiResponse.getType());
				Prefs.save(context, "isCook", "" + apiResponse.getIsCook());
			}
		}

		@Override
		public void failure(RetrofitError error) {
			// Failures are reported through APIManager. The avatar falls back to the local file
			// when both a local path and a URL are stored, and to the placeholder otherwise.
			if (activity.isInForeground()) {
				APIManager.handleFailure(activity, error);
				if (!Prefs.read(context, USER_IMG_LOCAL).equals(FAILED) && !Prefs.read(context, USER_IMG_URL).equals(FAILED)) {
					File file = new File(Prefs.read(context, USER_IMG_LOCAL));
					Picasso.with(context)
							.load(file)
							.error(R.drawable.avatar_placeholder)
							.fit()
							.centerCrop()
							.into(imgProfile);
				} else {
					imgProfile.setImageResource(R.drawable.avatar_placeholder);
				}
			}
		}
	};

	/**
	 * Must be called once the activity's layout is inflated. It looks up the drawer fragment,
	 * drawer_layout and the profile image and name views by id. The fields are assigned before
	 * fetchUserData, because its callback reads them. Cached name and picture are shown
	 * immediately, then replaced when the server response arrives.
	 */
	public void setDrawer(BaseActivity activity, Context context, Toolbar toolbar, boolean drawerOnToolbar) {

		SocketIOManager.with(activity).init();

		this.activity = activity;

		this.toolbar = toolbar;
		this.drawerOnToolbar = drawerOnToolbar;
		this.context = context;


		rootView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
		imgProfile = (ImageView) rootView.findViewById(R.id.drawer_profile_image);
		tvProfileName = (TextView) rootView.findViewById(R.id.drawer_profile_name);
		activity.setSupportActionBar(toolbar);
		activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		activity.getSupportActionBar().setHomeButtonEnabled(true);
		activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
		NavigationDrawerFragment drawerFragment = (NavigationDrawerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
		drawerFragment.setUp(R.id.fragment_navigation_drawer, (DrawerLayout) rootView.findViewById(R.id.drawer_layout), toolbar, drawerOnToolbar);

		if (!Prefs.read(context, USER_FIRST_NAME).equals(FAILED) && !Prefs.read(context, USER_LAST_NAME).equals(FAILED))
			tvProfileName.setText(Prefs.read(context, USER_FIRST_NAME) + " " + Prefs.read(context, USER_LAST_NAME));

		if (!Prefs.read(context, USER_IMG_LOCAL).equals(FAILED)) {
			File file = new File(Prefs.read(context, USER_IMG_LOCAL));
			if(file != null && file.exists()) {
				Picasso.with(activity)
						.load(new File(Prefs.read(activity, USER_IMG_LOCAL)))
						.error(R.drawable.avatar_placeholder)
						.into(imgProfile);
			}
		}

		fetchUserData();

	}

	private void fetchUserData() {
		// Sends the stored access token and user id; the result goes to callback.
		APIManager.getAPIService(context).userFetchData(Prefs.read(context, USER_ACCESS_TOKEN), Prefs.read(context, USER_ID), callback);

	}

	private ConnectCallback onConnectCallback(final ActionBarActivity activity) {
		return new ConnectCallback() {
			@Override
			public void onConnectCompleted(Exception ex, SocketIOClient socket) {

				activity.runOnUiThread(new Runnable() {
					public void run() {

					}
				});
			}
		};

	}

	/**
	 * Saves into the public Pictures/<app_name> folder, created if needed, under the URL's last
	 * path segment. An existing file of that name is overwritten. Ion streams the response into
	 * fos. On failure the partial file is deleted; on success its path is stored and setupUserData
	 * shows it.
	 */
	public void downloadFile(String imgUrl) {

		File f = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), activity.getString(R.string.app_name));
		f.mkdirs();

		final File file = new File(f, imgUrl.substring(imgUrl.lastIndexOf("/") + 1, imgUrl.length()));
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
		} catch (FileNotFoundException e) { }

		downloading = Ion.with(activity)
				.load(imgUrl)
				.write(fos)
				.setCallback(new FutureCallback<FileOutputStream>() {
					@Override
					public void onCompleted(Exception e, FileOutputStream result) {
						if (e != null) {
							// download failed
							file.delete();

						} else {
							Prefs.save(activity, USER_IMG_LOCAL, file.getAbsolutePath());
							setupUserData();
						}
					}
				});
	}

	/**
	 * Shows the stored local avatar if the file exists. If it was removed from disk, the stored
	 * path is cleared and user data is fetched again, which sends the callback down the download
	 * path.
	 */
	private void setupUserData() {

		String localFileUrl = Prefs.read(activity, USER_IMG_LOCAL);
		if (localFileUrl != null) {
			File file = new File(localFileUrl);
			if (file.exists()) {
				Picasso.with(activity).load(new File(Prefs.read(activity, USER_IMG_LOCAL))).error(R.drawable.avatar_placeholder).into(imgProfile);
			} else {
				Prefs.remove(activity, USER_IMG_LOCAL);
				fetchUserData();

			}

		}
	}


    /**
     * Clears every stored preference before logging out. The SDK logout runs only when a current
     * access token exists. The app then returns to the SplashConnect screen.
     */
    public static void userLogout(Activity activity) {
        //delete all user preferences
        Prefs.clearAllPreferences(activity);
        if (AccessToken.getCurrentAccessToken() != null)
            LoginManager.getInstance().logOut();
        NavigationManager.startActivity(activity, SplashConnect.newInstance(activity));
    }


	/**
	 * Returns true only when both the GPS and network providers are on. An exception from either
	 * query counts as that provider being off.
	 */
	public static boolean isLocationEnabled(Context context) {
		LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		boolean GpsEnabled = false;
		boolean networkEnabled = false;
		try { GpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER); } catch(Exception ex) {}
		try { networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER); } catch(Exception ex) {}
		return GpsEnabled && networkEnabled;
	}


	/**
	 * Recycles the old bitmap only when it is a different object from the new one, so assigning a
	 * bitmap to itself keeps it usable. Null or already recycled old bitmaps are ignored.
	 */
	public static void recycleIfNeeded(Bitmap bitmap, Bitmap oldBitmap) {
		if (bitmap != oldBitmap && oldBitmap != null && !oldBitmap.isRecycled()) {
			oldBitmap.recycle();
		}
	}

	public static void recycleIfNeeded(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	/**
	 * The returned file is empty until the background resize finishes; callers that need its
	 * contents should use the overload with a completion.
	 */
	public static File getSmallBitmap(final Context context, final Uri imageUri) {
		return getSmallBitmap(context, imageUri, null);
	}

	public static File getSmallBitmap(final Context context, final Uri imageUri, final Completion<Bitmap> completionCallback) {
		// The name comes from the URI's hash, but createTempFile appends random digits, so each
		// call creates a new file. createTempFile rejects a prefix shorter than three characters
		// with IllegalArgumentException.
		final File file = getTempFile(context, String.valueOf(Math.abs(imageUri.hashCode())));
		Tasks.executeInBackground(context, new BackgroundWork<Bitmap>() {
			@Override
			public Bitmap doInBackground() throws Exception {
				InputStream in = context.getContentResolver().openInputStream(imageUri);
				BitmapFactory.Options options = new BitmapFactory.Options();
				BitmapFactory.decodeStream(in, null, options);
				in.close();

				// The outWidth and outHeight from this first decode pass decide the target size.
				int imageWidth = options.outWidth;
				int imageHeight = options.outHeight;

				int resizedWidth = 0;
				int resizedHeight = 0;

				// Only the longer side is capped at 1080 and the other is left 0, so Picasso keeps
				// the aspect ratio. Example: 4000x3000 becomes resize(1080, 0), giving 1080x810. A
				// square image takes the height branch.
				if (imageWidth > imageHeight) {
					resizedWidth = imageWidth > 1080 ? 1080 : imageWidth;
				} else {
					resizedHeight = imageHeight > 1080 ? 1080 : imageHeight;
				}

				// Picasso turns file and MediaStore images by their EXIF orientation itself.
				Bitmap resizedBitmap = Picasso.with(context)
						.load(imageUri)
						.resize(resizedWidth, resizedHeight)
						.get();
				Log.i("IMAGE_RESIZE", "Resized from " + imageWidth + " " + imageHeight + " to " + resizedBitmap.getWidth() + " " + resizedBitmap.getHeight());
				return resizedBitmap;
			}
		}, new Completion<Bitmap>() {
			@Override
			public void onSuccess(Context context, Bitmap bitmap) {
				try {
					FileOutputStream fileOutputStream = new FileOutputStream(file);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
					fileOutputStream.flush();
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (completionCallback != null) {
					completionCallback.onSuccess(context, bitmap);
				}
			}

			@Override
			public void onError(Context context, Exception e) {
				e.printStackTrace();

				if (completionCallback != null) {
					completionCallback.onError(context, e);
				}
			}
		});
		return file;
	}

	/**
	 * Returns null if the cache directory file cannot be created, so callers must check.
	 */
	public static File getTempFile(Context context, String name) {
		File file = null;
		try {
			file = File.createTempFile(name, ".jpg", context.getCacheDir());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}

	public static File createImageFile(Activity activity) throws IOException {
		return createImageFile(activity, false);
	}

	/**
	 * Private files go to the app cache directory. Public files go to Pictures/<app_name>, which
	 * is created if missing. The name is JPEG_, then a yyyyMMdd_HHmmss timestamp, then random
	 * digits, ending in .jpg. createTempFile creates the empty file on disk.
	 */
	public static File createImageFile(Activity activity, boolean isPrivate) throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = null;
		if (isPrivate) {
			storageDir = activity.getCacheDir();
		} else {
			storageDir = new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES), activity.getString(R.string.app_name));
			storageDir.mkdirs();
		}
		return File.createTempFile(
				imageFileName,  /* prefix */
				".jpg",         /* suffix */
				storageDir      /* directory */
		);
	}

	/**
	 * Shrinks the unfollow view to zero. After a fixed 300 ms it hides that view and grows the
	 * follow view from zero to full size. If ANIMATION_DURATION exceeds 300 ms, the swap
	 * interrupts the shrink.
	 */
	public static void showFollowButton(final View followButton, final View unfollowButton) {

		unfollowButton.animate()
				.scaleX(0f)
				.scaleY(0f)
				.setDuration(ANIMATION_DURATION);

		unfollowButton.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The unfollow view is disabled during the swap and re-enabled after it is already
				// gone, so it is clickable again when shown next.
				unfollowButton.setEnabled(false);
				unfollowButton.setVisibility(View.GONE);
				followButton.setVisibility(View.VISIBLE);
				followButton.setScaleX(0f);
				followButton.setScaleY(0f);
				followButton.animate()
						.scaleX(1)
						.scaleY(1)
						.setDuration(ANIMATION_DURATION);
				unfollowButton.setEnabled(true);
			}
		}, 300);
	}

	/**
	 * Mirror of showFollowButton: the follow view shrinks and, after 300 ms, the unfollow view
	 * grows in its place.
	 */
	public static void showUnfollowButton(final View followButton, final View unfollowButton) {

		followButton.animate()
				.scaleX(0f)
				.scaleY(0f)
				.setDuration(ANIMATION_DURATION);

		followButton.postDelayed(new Runnable() {
			@Override
			public void run() {
				followButton.setEnabled(false);
				followButton.setVisibility(View.GONE);
				unfollowButton.setVisibility(View.VISIBLE);
				unfollowButton.setScaleX(0f);
				unfollowButton.setScaleY(0f);
				unfollowButton.animate()
						.scaleX(1)
						.scaleY(1)
						.setDuration(ANIMATION_DURATION);
				followButton.setEnabled(true);
			}
		}, 300);
	}

	/**
	 * Shrinks the view to zero, then after 300 ms resets its scale and grows it back to full size,
	 * giving a single pulse.
	 */
	public static void showScaleAnimation(final View view) {

		view.animate()
				.scaleX(0f)
				.scaleY(0f)
				.setDuration(ANIMATION_DURATION);

		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				view.setScaleX(0f);
				view.setScaleY(0f);
				view.animate()
						.scaleX(1)
						.scaleY(1)
						.setDuration(ANIMATION_DURATION);
			}
		}, 300);
	}

	/**
	 * Replaces the list's contents rather than appending. The same instance is reused, so other
	 * holders of the reference see the new items. A null list becomes a new ArrayList, and a null
	 * additionList throws from addAll.
	 */
	public static List addToLinkedList(List linkedList, List additionList) {

		if (linkedList == null)
			linkedList = new ArrayList();

		linkedList.clear();
		linkedList.addAll(additionList);

		return linkedList;
	}


	/**
	 * Empties the public Pictures/<app_name_temp> folder entry by entry and then deletes the
	 * folder. Delete results are not checked, so a subfolder that still holds files stays, and so
	 * does the folder.
	 */
	public static void deletePreviousPictures(Context context) {

		File dir = new File(
				Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_PICTURES
				),context.getString(R.string.app_name_temp)
		);

		if (dir.isDirectory())
		{
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++)
			{
				new File(dir, children[i]).delete();
			}

			dir.delete();
		}
	}


	/**
	 * Both fine and coarse location must be granted for this to return true.
	 */
	public static boolean isLocationPermissionEnabled(Context context) {
		return (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
	}

	public static void requestLocationPermission(final BaseActivity context) {

		List<String> permissionsList = new ArrayList<String>();
		// When either location permission is missing, both are requested together. The answer
		// arrives in the activity's onRequestPermissionsResult under
		// REQUEST_CODE_ASK_LOCATION_PERMISSION.
		if(!(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
				!(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
			permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
			permissionsList.add(Manifest.permission.ACCESS_COARSE_LOCATION);


			if (permissionsList.size() > 0) {
				ActivityCompat.requestPermissions(context, permissionsList.toArray(new String[permissionsList.size()]), REQUEST_CODE_ASK_LOCATION_PERMISSION);
			}
		}
	}

	public static boolean isStoragePermissionEnabled(BaseActivity activity) {
		// Both read and write external storage must be granted for this to return true.
		return (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
	}

	public static void requestStoragePermission(final BaseActivity context) {

		List<String> permissionsList = new ArrayList<String>();
		// When either storage permission is missing, both are requested. The answer comes back
		// under REQUEST_CODE_ASK_STORAGE_PERMISSION.
		if(!(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) ||
				!(ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
			permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);


			if (permissionsList.size() > 0) {
				ActivityCompat.requestPermissions(context, permissionsList.toArray(new String[permissionsList.size()]), REQUEST_CODE_ASK_STORAGE_PERMISSION);
			}
		}
	}


}
