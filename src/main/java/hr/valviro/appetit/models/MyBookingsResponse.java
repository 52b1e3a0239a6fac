/*
 * Wraps the user's bookings, sent under "myBookings". The list stays null when the key is absent.
 */
package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MyBookingsResponse {
	
	@SerializedName("myBookings")
	private List<MyBookingsListItem> myBookings;

	public List<MyBookingsListItem> getMyBookings() {
		return myBookings;
	}

}
