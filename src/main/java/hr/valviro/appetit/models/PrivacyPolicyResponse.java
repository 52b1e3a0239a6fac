/*
 * Holds the privacy policy text, sent as one string under the "privacyPolicy" key.
 */
package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

public class PrivacyPolicyResponse {
	
	@SerializedName("privacyPolicy")
	private String privacyPolicy;

	public String getPrivacyPolicy() {
		return privacyPolicy;
	}

}
