package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A meal as the server returns it. The natural order sorts meals by their cook's distance, nearest
 * first.
 */
public class MealListItem implements Comparable<MealListItem> {

	/**
	 * Requires getCook() to be non-null on both sides. Meals whose cooks are at equal distance
	 * compare as 0, so a stable sort such as Collections.sort keeps their input order.
	 */
	@Override
	public int compareTo(MealListItem obj) {
		if (
				getCook().getDistanceInMeters() > obj.getCook().getDistanceInMeters())
			return 1;

		if (getCook().getDistanceInMeters() < obj.getCook().getDistanceInMeters())
			return -1;

		return 0;
	}

	/**
	 * Running this constructor also runs the field initializers, so isGuestsRated starts at -1 on
	 * objects built here.
	 */
	public MealListItem(String title) {
		this.title = title;
	}

	/**
	 * Gson builds items through this constructor, so a meal without "is_guests_rated" keeps -1 too.
	 */
	private MealListItem() {
	}

    /**
     * -1 is only the initial value; any value read from "is_guests_rated" replaces it, so -1 can
     * mark a value that was never set.
     */
    @SerializedName("is_guests_rated")
	private int isGuestsRated = -1;

    @SerializedName("title")
	private String title;

	public int getIsGuestsRated() {
		return isGuestsRated;
	}

	/**
	 * A non-static inner class, so every picture instance is tied to an enclosing MealListItem.
	 */
	public class MealPicture {

		@SerializedName("id")
		private String id;

		@SerializedName("original")
		private String original;

		@SerializedName("small")
		private String small;

		public String getId() {
			return id;
		}

		public String getOriginal() {
			return original;
		}

		public String getSmall() {
			return small;
		}
	}

	@SerializedName("average_cook_rate")
	private double averageCookRate;

	public double getAverageCookRate() {
		return this.averageCookRate;
	}

	@SerializedName("requests")
	private List<RequestsItem> requests;

	public List<RequestsItem> getRequests() {
		return requests;
	}

	@SerializedName("meal_start_in_seconds")
	private int mealStartInSeconds;

	public int getMealStartInSeconds() {
		return mealStartInSeconds;
	}

	/**
	 * Guests use the same RequestsItem type as the requests list.
	 */
	@SerializedName("guests")
	private List<RequestsItem> guests;

	public List<RequestsItem> getGuests() {
		return guests;
	}

	@SerializedName("meal_end_in_seconds")
	private int mealEndInSeconds;

	public int getMealEndInSeconds() {
		return mealEndInSeconds;
	}

	@SerializedName("available_to_request_until_in_seconds")
	private int availableToRequestUntilInSeconds;

	public int getAvailableToRequestUntilInSeconds() {
		return availableToRequestUntilInSeconds;
	}

	/**
	 * Filled from the "meal_description" key, not "description".
	 */
	@SerializedName("meal_description")
	private String description;

	@SerializedName("diets")
	private List<DietListItem> diets;

	/**
	 * These two keys are camelCase, unlike the snake_case keys around them.
	 */
	@SerializedName("cookReviews")
	private List<CookReviewsListItem> cookReviews;

	@SerializedName("mealReviews")
	private List<MealReviewsItem> mealReviews;

	/**
	 * isFavorite and isActive stay raw ints as sent by the server; nothing in this class turns
	 * them into booleans.
	 */
	@SerializedName("is_favorite")
	private int isFavorite;

	@SerializedName("is_active")
	private int isActive;

	@SerializedName("cook")
	private UserResponse cook;

	@SerializedName("average_meal_rate")
	private double averageMealRate;

	@SerializedName("number_of_sold_portions")
	private int numberOfSoldPortions;

	@SerializedName("id")
	private String id;

	@SerializedName("type")
	private String type;

	/**
	 * These three hold the raw server strings; this class does no date parsing.
	 */
	@SerializedName("meal_start_at")
	private String dateTimeStart;
	@SerializedName("meal_end_at")
	private String dateTimeEnd;
	@SerializedName("available_to_request_until")
	private String dateTimeAvailableUntil;

	@SerializedName("number_of_servings")
	private int numOfServings;

	@SerializedName("available_number_of_servings")
	private int numOfServingsAvailable;

	@SerializedName("meal_price")
	private double price;

	@SerializedName("gallery_photos")
	private List<MealPicture> photos;

	/**
	 * Method for getting pictures
	 * @return A list of photo objects
	 */
	public List<MealPicture> getPhotos() {
		return photos;
	}

	/**
	 * Method for getting the price
	 * @return The price
	 */
	public double getPrice() {
		return price;
	}

	/**
	 * Method for getting the ID of this meal
	 * @return The meal ID
	 */
	public String getId() {
		return this.id;
	}

	/**
	 * Method for getting the type of this meal
	 * @return The meal type
	 */
	public String getType() {
		return type;
	}

	/**
	 * Method for getting the title of this meal
	 * @return Title of this meal
	 */
	public String getTitle() {
		return title;
	}

	public String getDateTimeStart() {
		return dateTimeStart;
	}

	public String getDateTimeEnd() {
		return dateTimeEnd;
	}

	public String getDateTimeAvailableUntil() {
		return dateTimeAvailableUntil;
	}

	/**
	 * Method for getting the total number of servings
	 * @return Total number of servings
	 */
	public int getNumOfServings() {
		return numOfServings;
	}

	/**
	 * Method for getting the number of servings still available for this meal
	 * @return Number of available servings
	 */
	public int getNumOfServingsAvailable() {
		return numOfServingsAvailable;
	}

	/**
	 * Method for getting the description of this meal
	 * @return The meal description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Method for getting a list of diets on this meal
	 * @return A list of diets
	 */
	public List<DietListItem> getDiets() {
		return diets;
	}

	/**
	 * Method for getting a list of cook reviews
	 * @return A list of reviews
	 */
	public List<CookReviewsListItem> getCookReviews() {
		return cookReviews;
	}

	/**
	 * Method for getting meal reviews
	 * @return A list of meal reviews
	 */
	public List<MealReviewsItem> getMealReviews() {
		return mealReviews;
	}

	/**
	 * Method for retreiving favorite status
	 * @return Whether this meal is favorite or no
	 */
	public int getIsFavorite() {
		return isFavorite;
	}

	/**
	 * Method for geting active status
	 * @return Whether this meal is active
	 */
	public int getIsActive() {
		return isActive;
	}

	/**
	 * Method for getting the cook on this meal
	 * @return The cook
	 */
	public UserResponse getCook() {
		return cook;
	}

	/**
	 * Method for getting the average meal rate
	 * @return Average meal rate
	 */
	public double getAverageMealRate() {
		return averageMealRate;
	}

	/**
	 * Method for getting the total number of sold portions for this meal
	 * @return Number of sold portions
	 */
	public int getNumberOfSoldPortions() {
		return numberOfSoldPortions;
	}

}
