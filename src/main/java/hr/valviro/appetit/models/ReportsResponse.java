/*
 * Parses a list of reports under the capitalised "Reports" key. Each report links a reporter, a
 * reported user and a meal, both by id and as nested objects, and carries a message.
 */
package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ReportsResponse {

	/**
	 * The capital R must match the server's JSON exactly, because Gson matches key names
	 * case-sensitively.
	 */
	@SerializedName("Reports")
	private List<ReportsListItem> reports;

	public List<ReportsListItem> getReports() {
		return reports;
	}

	/**
	 * Each getter returns the parsed value, or null for a key the JSON lacks.
	 */
	private class ReportsListItem {

		@SerializedName("id")
		private String id;

		@SerializedName("user_id")
		private String userId;

		@SerializedName("meal_id")
		private String mealId;

		@SerializedName("reporter_id")
		private String reporterId;

		@SerializedName("message")
		private String message;

		@SerializedName("reporter")
		private UserResponse reporter;

		@SerializedName("meal")
		private MealListItem meal;

		@SerializedName("user")
		private UserResponse user;

		public UserResponse getReporter() {
			return reporter;
		}

		public MealListItem getMeal() {
			return meal;
		}

		public String getId() {
			return id;
		}

		public String getUserId() {
			return userId;
		}

		public String getMealId() {
			return mealId;
		}

		public String getReporterId() {
			return reporterId;
		}

		public String getMessage() {
			return message;
		}

		public UserResponse getUser() {
			return user;
		}
	}
}
