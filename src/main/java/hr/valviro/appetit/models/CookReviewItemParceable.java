/*
 * Declares review fields (reviewer names, creation time, feedback, id and rate) behind the Android
 * Parcelable interface. describeContents returns 0, marking no special contents.
 */
package hr.valviro.appetit.models;

import android.os.Parcel;
import android.os.Parcelable;

public class CookReviewItemParceable implements Parcelable {

    private String reviewer;
    private String reviewerFirstName;
    private String reviewerLastName;
    private String createdAt;
    private String feedbackMessage;
    private String id;
    private int rate;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}
