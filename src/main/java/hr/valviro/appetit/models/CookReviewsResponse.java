/*
 * Bundles a cook's reviews with their summary numbers.
 */
package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Class used for getting Cook Reviews list
 */
public class CookReviewsResponse {

    /**
     * The average rate arrives as a string, while the plus and minus counts are ints that default
     * to 0 when absent.
     */
    @SerializedName("cookAverageRate")
    private String cookAverageRate;

    @SerializedName("cookReviews")
    List<CookReviewsListItem> cookReviews;

    @SerializedName("plus")
    private int plus;

    @SerializedName("minus")
    private int minus;

    public List<CookReviewsListItem> getCookReviews() {
        return cookReviews;
    }

    public String getCookAverageRate() {
        return cookAverageRate;
    }

    public int getMinus() {
        return minus;
    }

    public int getPlus() {
        return plus;
    }
}
