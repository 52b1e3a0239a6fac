package hr.valviro.appetit.models;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import hr.valviro.appetit.R;
import hr.valviro.appetit.helper.Constants;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Model unit for a notification object in the backend
 */
public class Notification implements Constants{

	private String description;

	private String id;

	@SerializedName("user_id")
	private String userId;

	@SerializedName("updated_at")
	private String updatedAt;

	/**
	 * The server sends 1 for read; isRead() treats every other value as unread.
	 */
	@SerializedName("is_read")
	private int isRead;

	private String title;

	private String message;

	private String key;

	@SerializedName("item_id")
	private String itemId;

	private UserResponse user;

	/**
	 * Method for getting description of a notification
	 * @return Notification description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Method for getting notification ID
	 * @return Notification ID
	 */
	public String getId() {
		return id;
	}

	/**
	 * Method for getting ID of the owner of this notification
	 * @return User ID of the notification
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * Method for getting the update time of this notification
	 * @return Update date
	 */
	public String getUpdatedAt() {
		return updatedAt;
	}

	/**
	 * Method for getting the title of this notification
	 * @return Title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Method for getting the contents, the message of this notification
	 * @return Message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Method for getting the key for this notification, used for determining its type
	 * @return Key of this notification
	 */
	public String getKey() {
		return key;
	}

	/**
	 * Method for getting item ID of this notification
	 * @return The item ID, such as meal id
	 */
	public String getItemId() {
		return itemId;
	}

	/**
	 * Method for getting the user who caused this notification
	 * @return The user
	 */
	public UserResponse getUser() {
		return user;
	}

	/**
	 * Method for getting whether this notification was read
	 * @return read or unread
	 */
	public boolean isRead() {
		return isRead == 1;
	}

	/**
	 * Method for setting read status on this notification
	 * @param read Set whether this notification was read
	 */
	public void setIsRead(boolean read) {
		// Writes only 1 or 0, the values isRead() checks against.
		if(read) {
			isRead = 1;
		} else {
			isRead = 0;
		}
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof Notification)) {
			return false;
		}

		Notification otherNotif = (Notification) obj;

		// Equality depends on id alone, so id must be non-null on this object.
		return id.equals(otherNotif.id);
	}

	/**
	 * Method for formatting the notification date for proper display
	 * @param context Context used for string resources
	 * @return A relative time, "yesterday", or the date of this notification for displaying
	 */
	public String getCreatedAtFormatted(Context context) {
		// Both calendars start at the current time. If updatedAt is null or fails to parse, ogDate
		// keeps that time and the result is "just now".
		Calendar ogDate = Calendar.getInstance();
		Calendar nowDate = Calendar.getInstance();
		// Parses in the device's default time zone.
		DateFormat df = new SimpleDateFormat(DATE_FORMAT);

		if (updatedAt != null) {
			try {
				ogDate.setTime(df.parse(updatedAt));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		// Elapsed whole seconds. A future timestamp gives a negative value, which also lands in
		// "just now".
		int seconds = (int) ((nowDate.getTimeInMillis()-ogDate.getTimeInMillis())/1000);

		if (seconds < MINUTE_IN_SECONDS) {
			return context.getString(R.string.time_just_now);
		} else if (seconds < HOUR_IN_SECONDS) {
			// Integer division truncates: 3599 s shows 59 minutes, and 7199 s shows 1 hour.
			return (seconds / MINUTE_IN_SECONDS) + " " + context.getString(R.string.time_minutes_ago);
		} else if (seconds < DAYS_IN_SECONDS) {
			return (seconds / HOUR_IN_SECONDS) + " " + context.getString(R.string.time_hours_ago);
		}

		// "Yesterday" covers 86400 to 172799 s elapsed, that is 24 to 48 hours ago, not the
		// previous calendar day.
		if (seconds < 172800) {
			return context.getString(R.string.time_yesterday);
		} else {
			// Older entries show the default-locale date followed by the full weekday name in
			// parentheses.
			return DateFormat.getDateInstance().format(ogDate.getTime()) + " (" + new SimpleDateFormat("EEEE").format(ogDate.getTime()) + ")";
		}
	}
}
