/*
 * Holds two rating counters parsed from JSON, thumbs up and thumbs down. Each reads 0 when its key
 * is absent.
 */
package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

public class ThumbsRateItem {
    @SerializedName("thumbs_up")
    private int thumbsUp;
    @SerializedName("thumbs_down")
    private int thumbsDown;

    public int getThumbsUp() {
        return thumbsUp;
    }

    public int getThumbsDown() {
        return thumbsDown;
    }
}
