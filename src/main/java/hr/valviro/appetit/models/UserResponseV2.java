/*
 * Models the V2 user profile with the same keys and accessors as UserResponse, but mutual
 * interests come as a list of MutualInterestsItemV2 and mutual friends as a list of
 * UserResponseV2. Gson fills the fields through the no-arg constructor. Setters edit profile text,
 * photos, the follow flag and distance in place. Counters default to -1 so a key the server leaves
 * out can be told apart from 0. getLocation and getDistanceFormatted turn the stored coordinates
 * and distance into a Location and display text.
 */
package hr.valviro.appetit.models;

import android.location.Location;

import com.google.gson.annotations.SerializedName;

import hr.valviro.locationmanager.LocationManager;

import java.util.List;

public class UserResponseV2 {
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;
    @SerializedName("fb_uid")
    private String fbUid;
    @SerializedName("id")
    private String id;
    @SerializedName("email")
    private String email;
    @SerializedName("photo")
    private String photo;
    @SerializedName("name")
    private String name;
    @SerializedName("address")
    private String address;
    @SerializedName("city")
    private String city;
    @SerializedName("country")
    private String country;
    @SerializedName("type")
    private String type;
    @SerializedName("address_note")
    private String addressNote;
    /**
     * A plain int as sent. setIsFollowed and the four-argument constructor also write it, so it
     * may no longer match the server.
     */
    @SerializedName("is_followed")
    private int isFollowed;
    @SerializedName("is_staff")
    private int isStaff;
    @SerializedName("is_cook")
    private int isCook;
    @SerializedName("average_cook_rate")
    private double averageCookRate;
    @SerializedName("postal_code")
    private String postalCode;
    @SerializedName("status")
    private String status;
    /**
     * Both coordinates read 0.0 when their keys are missing, and getLocation then returns a
     * Location at 0,0 rather than signalling absence.
     */
    @SerializedName("latitude")
    private double latitude;
    @SerializedName("longitude")
    private double longitude;
    @SerializedName("phone")
    private String phone;
    @SerializedName("cook_description")
    private String cookDescription;
    @SerializedName("password_reset_token")
    private String passwordResetToken;
    @SerializedName("cancel_meal_penalty")
    private double cancelMealPenalty;
    /**
     * This is a list here, while UserResponse reads the same key as a single object, so each class
     * fails on the other's JSON shape.
     */
    @SerializedName("mutual_interests")
    private List<MutualInterestsItemV2> mutualInterests;
    /**
     * Recursive: each entry is itself a UserResponseV2, parsed by the same rules, including the -1
     * counter defaults.
     */
    @SerializedName("mutual_facebook_friends")
    private List<UserResponseV2> mutualFacebookFriends;
    /**
     * The nested thumbs object and the top-level thumbs_up and thumbs_down keys are read
     * separately; nothing here reconciles them.
     */
    @SerializedName("thumbs_rate")
    private ThumbsRateItem thumbsRate;
    @SerializedName("braintree_payment_method_token")
    private String braintreeToken;
    /**
     * Photos come from two keys. getProfilePhotos returns this list, while getGalleryPhotos and
     * getProfileGallery both return gallery_photos.
     */
    @SerializedName("profile_photos")
    private List<ProfileGallery> profilePhotos;
    @SerializedName("is_cook_request_sent")
    private int isCookRequestSent;
    @SerializedName("gallery_photos")
    private List<ProfileGallery> galleryPhotos;
    @SerializedName("facebook_album_id")
    private String facebookAlbumId;
    @SerializedName("number_of_followed_cooks")
    private int numOfFollowedCooks;
    @SerializedName("thumbs_up")
    private int thumbsUp;
    @SerializedName("thumbs_down")
    private int thumbsDown;
    /**
     * -1 survives a missing key because Gson uses the explicit no-arg constructor, which runs this
     * initializer, and leaves unmatched fields untouched. Example: a payload without
     * number_of_mutual_friends gives getNumberOfMutualFriends() == -1, while one with 0 gives 0.
     */
    @SerializedName("number_of_mutual_friends")
    private int numberOfMutualFriends = -1;
    @SerializedName("number_of_mutual_interests")
    private int numberOfMutualInterests = -1;
    @SerializedName("number_of_reviews")
    private int numberOfReviews = -1;
    /**
     * Follows the same -1 rule as the counters above, so -1 marks a key that was not sent.
     */
    @SerializedName("has_active_meal")
    private int hasActiveMeal = -1;
    private float distanceInMeters;

    /**
     * This is the constructor Gson uses; it runs the field initializers and sets the distance to
     * -1 before any key is read.
     */
    public UserResponseV2() {
        distanceInMeters = -1;
    }

    /**
     * Builds a user with only the names and fb uid set. Ids, coordinates and lists stay null or 0,
     * and the counters and distance are -1.
     */
    public UserResponseV2(String firstName, String lastName, String fbUid) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.fbUid = fbUid;
        distanceInMeters = -1;
    }

    /**
     * Sets the names, fb uid and follow flag; every other field keeps its declared default.
     */
    public UserResponseV2(String firstName, String lastName, String fbUid, int isFollowed) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.fbUid = fbUid;
        this.isFollowed = isFollowed;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setFbUid(String fbUid) {
        this.fbUid = fbUid;
    }

    /**
     * Keeps the caller's list reference, so later edits to that list show through
     * getProfilePhotos.
     */
    public void setProfilePhotos(List<ProfileGallery> profilePhotos) {
        this.profilePhotos = profilePhotos;
    }

    public void setAddressNote(String addressNote) {
        this.addressNote = addressNote;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setCookDescription(String cookDescription) {
        this.cookDescription = cookDescription;
    }

    public String getName() {
        return name;
    }

    /**
     * Overwrites the follow flag locally only; nothing in this class sends it anywhere.
     */
    public void setIsFollowed(int isFollowed) {
        this.isFollowed = isFollowed;
    }

    public String getPhoto() {
        return photo;
    }

    public int getThumbsUp() {
        return thumbsUp;
    }

    public int getThumbsDown() {
        return thumbsDown;
    }

    public int getHasActiveMeal() {
        return hasActiveMeal;
    }

    public int getNumberOfMutualFriends() {
        return numberOfMutualFriends;
    }

    public int getNumberOfMutualInterests() {
        return numberOfMutualInterests;
    }

    public int getNumberOfReviews() {
        return numberOfReviews;
    }

    public List<ProfileGallery> getGalleryPhotos() {
        return galleryPhotos;
    }

    public String getFacebookAlbumId() {
        return facebookAlbumId;
    }

    public int getNumOfFollowedCooks() {
        return numOfFollowedCooks;
    }

    public String getBraintreeToken() {
        return braintreeToken;
    }

    public List<ProfileGallery> getProfilePhotos() {
        return profilePhotos;
    }

    public int getIsCookRequestSent() {
        return isCookRequestSent;
    }

    /**
     * Returns gallery_photos, the same list as getGalleryPhotos, not profile_photos.
     */
    public List<ProfileGallery> getProfileGallery() {
        return galleryPhotos;
    }

    public List<MutualInterestsItemV2> getMutualInterests() {
        return mutualInterests;
    }

    public List<UserResponseV2> getMutualFacebookFriends() {
        return mutualFacebookFriends;
    }

    public ThumbsRateItem getThumbsRate() {
        return thumbsRate;
    }

    public int getIsStaff() {
        return isStaff;
    }

    public int getIsCook() {
        return isCook;
    }

    public String getStatus() {
        return status;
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

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getFbUid() {
        return fbUid;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public double getAverageCookRate() {
        return averageCookRate;
    }

    public int getIsFollowed() {
        return isFollowed;
    }

    /**
     * Passes the raw distance to LocationManager.formatDistance, whatever its current value,
     * including -1.
     */
    public String getDistanceFormatted() {
        return LocationManager.formatDistance(distanceInMeters);
    }

    public float getDistanceInMeters() {
        return distanceInMeters;
    }

    public void setDistanceInMeters(float distanceInMeters) {
        this.distanceInMeters = distanceInMeters;
    }

    /**
     * Creates a new Location on each call holding just the stored latitude and longitude, so
     * changing it never updates this object.
     */
    public Location getLocation() {
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * A non-static inner class for one photo entry: an id plus original, thumbnail and small
     * variants, each a string as sent.
     */
    public class ProfileGallery {
        @SerializedName("id")
        private String id;
        @SerializedName("original")
        private String original;
        @SerializedName("thumbnail")
        private String thumbnail;
        @SerializedName("small")
        private String small;

        public String getId() {
            return id;
        }

        public String getOriginal() {
            return original;
        }

        public String getThumbnail() {
            return thumbnail;
        }

        public String getSmall() {
            return small;
        }
    }

    public class UserGallery {

    }
}
