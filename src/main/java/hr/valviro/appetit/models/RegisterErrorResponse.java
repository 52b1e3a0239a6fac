/*
 * Maps a registration error body: an "error" object with a numeric code, a localized message, a
 * flag for showing it to the user, and a key.
 */
package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

public class RegisterErrorResponse {

	private class RegError {
		@SerializedName("code")
		private int code;

		@SerializedName("localizedMessage")
		private String localizedMessage;

		@SerializedName("showToUser")
		private boolean showToUser;

		@SerializedName("key")
		private String key;
	}

	@SerializedName("error")
	private RegError error;

}
