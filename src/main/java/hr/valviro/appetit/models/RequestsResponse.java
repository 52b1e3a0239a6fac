/*
 * Holds one requests payload as parsed by Gson: counts and timing for a meal, a nested
 * MealListItem, and two lists, requests and guests, which share the RequestsItem type. There are
 * only getters, so every value stays as parsed.
 */
package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RequestsResponse {
    @SerializedName("id")
    private String id;
    @SerializedName("type")
    private String type;
    /**
     * Kept as the raw int the server sends; nothing in this class turns it into a boolean.
     */
    @SerializedName("is_guests_rated")
    private int isGuestsRated;
    @SerializedName("meal_start_in_seconds")
    private int mealStartInSeconds;
    @SerializedName("number_of_servings")
    private int numberOfServings;
    @SerializedName("available_number_of_servings")
    private int availableNumberOfServings;
    /**
     * Either list is null when its key is absent, since no initializer supplies a default; callers
     * must check before iterating.
     */
    @SerializedName("requests")
    private List<RequestsItem> requests;
    @SerializedName("guests")
    private List<RequestsItem> guests;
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

    public List<RequestsItem> getRequests() {
        return requests;
    }

    public List<RequestsItem> getGuests() {
        return guests;
    }

    public MealListItem getMeal() {
        return meal;
    }
}
