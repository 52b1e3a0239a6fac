/*
 * Has the same payload shape as RequestsResponse, but both lists hold RequestsItemV2 and the
 * available-servings count can be changed after parsing. Every other field is set only by Gson and
 * exposed through a getter.
 */
package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RequestsResponseV2 {
    @SerializedName("id")
    private String id;
    @SerializedName("type")
    private String type;
    @SerializedName("is_guests_rated")
    private int isGuestsRated;
    @SerializedName("meal_start_in_seconds")
    private int mealStartInSeconds;
    @SerializedName("number_of_servings")
    private int numberOfServings;
    /**
     * This is the one mutable field, so after setAvailableNumberOfServings it may no longer match
     * what the server sent or relate to number_of_servings as it did.
     */
    @SerializedName("available_number_of_servings")
    private int availableNumberOfServings;
    @SerializedName("requests")
    private List<RequestsItemV2> requests;
    @SerializedName("guests")
    private List<RequestsItemV2> guests;
    @SerializedName("meal")
    private MealListItem meal;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public int getIsGuestsRated() {
        return isGuestsRated;
    }

    public int getMealStartInSeconds() {
        return mealStartInSeconds;
    }

    public int getNumberOfServings() {
        return numberOfServings;
    }

    public int getAvailableNumberOfServings() {
        return availableNumberOfServings;
    }

    /**
     * Overwrites the parsed value in place, so every holder of this same object sees the new
     * count; nothing here checks it against number_of_servings.
     */
    public void setAvailableNumberOfServings(int availableNumberOfServings) {
        this.availableNumberOfServings = availableNumberOfServings;
    }

    public List<RequestsItemV2> getRequests() {
        return requests;
    }

    public List<RequestsItemV2> getGuests() {
        return guests;
    }

    public MealListItem getMeal() {
        return meal;
    }
}
