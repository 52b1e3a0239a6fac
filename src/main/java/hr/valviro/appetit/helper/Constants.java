/*
 * Holds shared constant values as interface fields, so classes such as DateTimeHelper and Prefs
 * that implement the interface use them without qualification. The numeric TYPE_ codes reuse the
 * same small values across unrelated groups, so a value only means something next to the group it
 * came from.
 */
package hr.valviro.appetit.helper;

/**
 * An interface to hold any kind of the general constants.
 * Non-general ones are to be put into a proper, more specific context.
 */
public interface Constants {
    long ANIMATION_DURATION = 300;
    long ANIMATION_HEART_DURATION = 300;
    int MINUTE_IN_SECONDS = 60;
    /**
     * HOUR_IN_SECONDS is 60 * 60 = 3600 and DAYS_IN_SECONDS is 3600 * 24 = 86400, both well within
     * int range.
     */
    int HOUR_IN_SECONDS = MINUTE_IN_SECONDS * 60;
    int DAYS_IN_SECONDS = HOUR_IN_SECONDS * 24;
    int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    int TYPE_HEADER = 0;
    int TYPE_CONTENT = 1;
    /**
     * TYPE_ACCEPTED, TYPE_CONTENT, TYPE_ME and TYPE_PROFILE_PICTURES all equal 1, and several
     * others share 0 or 2, so a check against one also matches the rest; compare only within one
     * group.
     */
    int TYPE_ACCEPTED = 1;
    int TYPE_OTHER = 2;
    int TYPE_PAYMENT_FAILED = 3;
    int TYPE_ME = 1;
    int TYPE_PROFILE_PICTURES = 1;
    int TYPE_GALLERY_PICTURES = 0;
    int TYPE_REJECTED = 0;
    int TYPE_COOK = 0;
    int TYPE_TIMEOUT = 2;
    String TAG = "MYTAG";
    String FB_IMAGE_START = "https://graph.facebook.com/";
    String FB_IMAGE_END = "/picture?type=large";
    /**
     * Prefs.read returns this string for an absent key, and Prefs.readCache treats it as no cache,
     * so a real stored value of "failed" would read as missing.
     */
    String FAILED = "failed";
    /**
     * Prefs stores a cache's timestamp under the cache name plus "Time", for example
     * "cacheMealsTime" for this name.
     */
    String CACHE_USER = "cacheUserData";
    String CACHE_MEALS = "cacheMeals";
    String CACHE_CREDIT_CARD = "cacheCreditCard";
    String USER_ID = "userId";
    String USER_REG_ID = "userRegId";
    String USER_REG_ID_SENT = "userRegIdSent";
    String USER_BRAINTREE_TOKEN = "userBraintreeToken";
    String USER_PUSH_TOKEN = "userPushToken";
    String USER_ACCESS_TOKEN = "userAccessToken";
    String USER_FIRST_NAME = "userFirstName";
    String USER_LAST_NAME = "userLastName";
    String USER_EMAIL = "userEmail";
    String USER_IMG_URL = "userImgUrl";
    String USER_IMG_LOCAL = "userImgLocal";
    String USER_THUMBS_UP = "userThumbsUp";
    String USER_THUMBS_DOWN = "userThumbsDown";
    String USER_FB = "userFb";
    String MEAL_PRELOADED_TIME = "mealPreloadedTime";
    String FETCHING_MEALS_TIME = "fetchingMealsTime";
    String ERROR_SHOWN_TIME = "errorShownTime";
    String MEAL_ID = "mealId";
    String CHAT_MEAL_ID = "chatMealId";
    String ORDER_ID = "orderId";
    String COOK_REQUEST_PENDING = "pending";
    String COOK_REQUEST_DECLINED = "rejected";
    String COOK_REQUEST_APPROVED = "approved";
    String COOK_REQUEST_IN_PROGRESS = "in_progress";
    String COOK_DECLINED = "cook_declined";
    String COOK_APPROVED = "cook_approved";
    String USER_DECLINED = "user_declined";
    // Another set of statuses.
    String STATUS_PENDING = "pending_cook_approval";
    /**
     * These hold the same strings as COOK_DECLINED, COOK_APPROVED and USER_DECLINED, so either
     * constant matches the same value; only STATUS_PENDING differs from COOK_REQUEST_PENDING.
     */
    String STATUS_DECLINED = "cook_declined";
    String STATUS_APPROVED = "cook_approved";
    String STATUS_USER_DECLINED = "user_declined";
    String CARD_NUMBER = "cardNumber";
    String CARD_MONTH = "cardMonth";
    String CARD_YEAR = "cardYear";
    String CARD_POSTAL_CODE = "cardPostalCode";
    String TYPE_EAT_OUT = "eat-out";
    String TYPE_TAKE_OUT = "take-out";
    String TYPE_EAT_OUT_WITH_TAKE_OUT = "eat-out_take-out";
    String KEY_OBJECT = "key_object";
    /**
     * DateTimeHelper parses every incoming date string with this pattern, so a string in any other
     * layout fails to parse.
     */
    String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    String FLAVOR_ZAGREB = "ZagrebVersion";
    String FLAVOR_BALI = "BaliVersion";
    String FLAVOR_MILANO = "MilanoVersion";
    String IS_STAFF = "isStaff";
    String REPORT_SENT = "reportSent";
    //Request codes
    int REQUEST_CODE_PROMO_CODE = 12;
    int REQUEST_IMAGE_CAPTURE = 1;
    int REQUEST_CODE_ASK_LOCATION_PERMISSION = 10;
    int REQUEST_CODE_ASK_STORAGE_PERMISSION = 11;

    String FRAGMENT_EAT_OUT = "fragmentEatOut";
    String FRAGMENT_TAKE_OUT = "fragmentTakeOut";
}
