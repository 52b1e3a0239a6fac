/*
 * Unwraps a single MyBookingsListItem from the JSON key "myBooking"; it is null when that key is
 * missing.
 */
package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

public class SingleBookingResponse {
    @SerializedName("myBooking")
    private MyBookingsListItem booking;

    public MyBookingsListItem getBooking() {
        return booking;
    }
}
