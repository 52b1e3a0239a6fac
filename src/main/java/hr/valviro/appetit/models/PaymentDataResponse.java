/*
 * Parses payout details nested under "payoutDetails": first and last name, address, city, state,
 * IBAN and SWIFT, all kept as strings.
 */
package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

public class PaymentDataResponse {

	@SerializedName("payoutDetails")
	private PayoutDetailsItem payoutDetails;

	public PayoutDetailsItem getPayoutDetails() {
		return payoutDetails;
	}

	/**
	 * Nested holder whose fields can only be read, through getters. A key missing from the JSON
	 * leaves its getter returning null.
	 */
	public class PayoutDetailsItem {
		@SerializedName("first_name")
		private String firstName;

		@SerializedName("last_name")
		private String lastName;

		@SerializedName("address")
		private String address;

		@SerializedName("city")
		private String city;

		@SerializedName("state")
		private String state;

		/**
		 * These two keys are upper case, unlike the snake_case keys beside them, so each
		 * annotation must match the server's spelling exactly.
		 */
		@SerializedName("IBAN")
		private String iban;

		@SerializedName("SWIFT")
		private String swift;
		
		public String getFirstName() {
			return firstName;
		}
		
		public String getLastName() {
			return lastName;
		}
		
		public String getAddress() {
			return address;
		}
		
		public String getCity() {
			return city;
		}
		
		public String getState() {
			return state;
		}
		
		public String getIban() {
			return iban;
		}
		
		public String getSwift() {
			return swift;
		}
	}

}
