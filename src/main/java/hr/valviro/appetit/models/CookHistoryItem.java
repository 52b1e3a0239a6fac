/*
 * Holds a cook's full profile for a cook history view: identity, contact and address, location,
 * photos, ratings, relations to the viewing user and the cook's meals. Gson fills every field from
 * snake_case keys, and the class exposes getters only, so an instance is read-only after parsing.
 * Nested types are reused from UserResponse, MutualInterestsResponse, ThumbsRateItem and
 * MealListItem.
 */
package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CookHistoryItem {

    @SerializedName("id")
    private String id;
    @SerializedName("type")
    private String type;
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;
    @SerializedName("email")
    private String email;
    /**
     * Flags such as is_staff, is_cook, is_followed and is_cook_request_sent arrive as ints rather
     * than booleans. Callers compare them to numbers, and a missing key leaves the field at 0.
     */
    @SerializedName("is_staff")
    private int isStaff;
    @SerializedName("is_cook")
    private int isCook;
    @SerializedName("is_followed")
    private int isFollowed;
    @SerializedName("status")
    private String status;
    @SerializedName("is_cook_request_sent")
    private int isCookRequestSent;
    @SerializedName("fb_uid")
    private String fbUid;
    @SerializedName("country")
    private String country;
    @SerializedName("city")
    private String city;
    @SerializedName("postal_code")
    private String postalCode;
    @SerializedName("password_reset_token")
    private String passwordResetToken;
    @SerializedName("address")
    private String address;
    @SerializedName("address_note")
    private String addressNote;
    /**
     * Coordinates are primitive doubles, so an absent latitude or longitude reads as 0.0. Callers
     * cannot tell that apart from a real position on the equator or the prime meridian.
     */
    @SerializedName("latitude")
    private double latitude;
    @SerializedName("longitude")
    private double longitude;
    @SerializedName("phone")
    private String phone;
    /**
     * Profile and gallery photos share the ProfileGallery element type declared inside
     * UserResponse.
     */
    @SerializedName("profile_photos")
    private List<UserResponse.ProfileGallery> profilePhotos;
    @SerializedName("cook_description")
    private String cookDescription;
    @SerializedName("gallery_photos")
    private List<UserResponse.ProfileGallery> galleryPhotos;
    /**
     * The Java field name is shortened from its JSON key facebook_album_id. Search for the key,
     * not the field, when matching server payloads.
     */
    @SerializedName("facebook_album_id")
    private String fbAlbumId;
    /**
     * The penalty and the average rate are doubles that default to 0.0 when the key is absent, so
     * a cook without ratings shows 0.0 rather than no value.
     */
    @SerializedName("cancel_meal_penalty")
    private double cancelMealPenalty;
    @SerializedName("average_cook_rate")
    private double averageCookRate;
    @SerializedName("thumbs_rate")
    private ThumbsRateItem thumbsRate;
    /**
     * A second user record nested under the cook key, separate from the identity fields at the top
     * level of this object.
     */
    @SerializedName("cook")
    private UserResponse cook;
    @SerializedName("mutual_facebook_friends")
    private List<UserResponse> mutualFacebookFriends;
    @SerializedName("mutual_interests")
    private MutualInterestsResponse mutualInterests;
    /**
     * The cook's meals as MealListItem entries. The list is null when the key is absent and empty
     * when the server sends an empty array.
     */
    @SerializedName("meals")
    private List<MealListItem> meals;
    @SerializedName("payment_token")
    private String paymentToken;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public int getIsStaff() {
        return isStaff;
    }

    public int getIsCook() {
        return isCook;
    }

    public String getFbUid() {
        return fbUid;
    }

    public String getAddress() {
        return address;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getAddressNote() {
        return addressNote;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getPhone() {
        return phone;
    }

    public String getCookDescription() {
        return cookDescription;
    }

    public String getPasswordResetToken() {
        return passwordResetToken;
    }

    public double getCancelMealPenalty() {
        return cancelMealPenalty;
    }

    public String getStatus() {
        return status;
    }

    public List<UserResponse.ProfileGallery> getProfilePhotos() {
        return profilePhotos;
    }

    public List<UserResponse.ProfileGallery> getGalleryPhotos() {
        return galleryPhotos;
    }

    public ThumbsRateItem getThumbsRate() {
        return thumbsRate;
    }

    public int getIsFollowed() {
        return isFollowed;
    }

    public int getIsCookRequestSent() {
        return isCookRequestSent;
    }

    public double getAverageCookRate() {
        return averageCookRate;
    }

    public MutualInterestsResponse getMutualInterests() {
        return mutualInterests;
    }

    public List<UserResponse> getMutualFacebookFriends() {
        return mutualFacebookFriends;
    }

    public UserResponse getCook() {
        return cook;
    }

    public String getFbAlbumId() {
        return fbAlbumId;
    }

    public String getPaymentToken() {
        return paymentToken;
    }

    public List<MealListItem> getMeals() {
        return meals;
    }
}
