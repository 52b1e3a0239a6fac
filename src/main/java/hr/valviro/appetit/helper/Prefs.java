package hr.valviro.appetit.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.reflect.TypeToken;

import java.util.Calendar;

/**
 * Stores simple preferences to the shared preference.
 * This is used to simply store user's id, display name, access and similar tokens.
 *
 * In addition is stores 2 different caches.
 * One of the caches is for temporary data, and it expires in given amount of time.
 * The other is for permanent data, stored without a timestamp, and it does not expire.
 */
public class Prefs implements Constants {

    /**
     * These values are in milliseconds: 60000, 30000 and 600000.
     */
    public static final long ONE_MINUTE = 60 * 1000;
    public static final long HALF_MINUTE = ONE_MINUTE / 2;
    public static final long TEN_MINUTES = ONE_MINUTE * 10;
    public static final String CACHE_MY_BOOKINGS = "cacheMyBookings";
    public static final String CACHE_COOKING_TIPS = "cacheCookingTips";
    public static final String CACHE_MAIN_EAT_OUT = "cacheMainEatOut";
    public static final String CACHE_MAIN_TAKE_OUT = "cacheMainTakeOut";
    public static final String CACHE_HELP_RESPONSE = "cacheHelpResponse";
    public static final String CACHE_FAQ_RESPONSE = "cacheFaqResponse";
    public static final String CACHE_RULES_USERS_TAB = "cacheRulesUsersTab";
    public static final String CACHE_RULES_COOKS_TAB = "cacheRulesCookTab";
    private static final String PREF_FILE_NAME = "my_prefs";

    //Access shared preferences file data
    public static void saveToPreferences(Context context, String preferenceName, String preferenceValue) {
        // The same file the cache methods use.
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(preferenceName, preferenceValue);
        editor.apply();
    }

    //Clear all preferences
    public static void clearAllPreferences(Context context) {
        // This also wipes every cache entry and its timestamp, because they live in the same file.
        context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).edit().clear().apply();
    }

    public static String readFromPreferences(Context context, String preferenceName, String defaultValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(preferenceName, defaultValue);
    }

    public static void deleteFromPreferences(Context context, String preferenceName) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(preferenceName);
        editor.apply();
    }

    public static void remove(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        editor.apply();
    }

    public static void save(Context context, String key, String value) {
        // Only this writer tolerates a null context. The other plain accessors call
        // getSharedPreferences on it directly.
        if (context == null)
            return;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static String read(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, FAILED);
    }

    //Cache methods
    private static void saveTimestamp(Context context, String cacheName) {
        if (context == null)
            return;

        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The timestamp is stored under the cache name plus "Time", so "cacheMeals" gets
        // "cacheMealsTime". Keep other keys clear of that suffix.
        editor.putLong(cacheName + "Time", Calendar.getInstance().getTimeInMillis());
        editor.apply();
    }

    public static long readTimestamp(Context context, String cacheName) {
        // A value of 0 means no timestamp was ever saved for this cache.
        long timestamp = 0;
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
            timestamp = sharedPreferences.getLong(cacheName + "Time", 0);
        }

        return timestamp;
    }

    // Stores cache in SharedPreferences.
    // @context              Application context.
    // @serializedObject     Object to be serialized and stored in SharedPreferences.
    // @shouldSaveTimestamp  Whether to store the caching time, which lets the cache expire.
    public static <T> void storeCache(Context context, T serializedObject, String cacheName) {
        // Saves without a timestamp, so the entry never expires unless an earlier timestamp
        // exists.
        storeCache(context, serializedObject, cacheName, false);
    }

    public static <T> void storeCache(Context context, T serializedObject, String cacheName, boolean shouldSaveTimestamp) {
        if (context != null) {
            // Storing without a timestamp leaves any older timestamp in place, so that entry still
            // expires.
            if (shouldSaveTimestamp)
                saveTimestamp(context, cacheName);

            String jsonObject = Helper.serializeObject(serializedObject);
            save(context, cacheName, jsonObject);
        }
    }

    // Returns deserialized cache, from SharedPreferences.
    // @context     Application context.
    // @typeToken   TypeToken of given object.
    // @limitCache  Cache lifetime in milliseconds.
    public static <T> T readCache(Context context, String cacheName, TypeToken<T> typeToken) {
        // The default lifetime is TEN_MINUTES.
        return readCache(context, cacheName, typeToken, TEN_MINUTES);
    }

    public static <T> T readCache(Context context, String cacheName, TypeToken<T> typeToken, long limitCacheInMs) {
        if (context == null)
            return null;

        long currentTime = Calendar.getInstance().getTimeInMillis();
        long storedTime = readTimestamp(context, cacheName);

        // The cache is stale once its age reaches the given limit.
        boolean shouldRefresh = (currentTime - storedTime) >= limitCacheInMs;
        T cachedObject = null;

        // Reading from cache.
        String cache = read(context, cacheName);
        // A missing key comes back as FAILED and leaves the result null.
        if (!cache.equals(FAILED))
            cachedObject = Helper.deserializeObject(cache, typeToken);

        // If data was cached more than few minutes ago, refresh them!
        if (storedTime != 0 && shouldRefresh)
            cachedObject = null;

        return cachedObject;
    }
}
