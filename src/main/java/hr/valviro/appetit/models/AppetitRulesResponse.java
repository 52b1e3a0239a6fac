/*
 * Wraps the rules text returned under the appetitRules key, split into one string for cooks and
 * one for guests, each read through Gson @SerializedName mapping.
 */
package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

public class AppetitRulesResponse {
    @SerializedName("appetitRules")
    private AppetitRulesItem appetitRules;

    public AppetitRulesItem getAppetitRules() {
        return appetitRules;
    }

    public class AppetitRulesItem {
        @SerializedName("cook_rules")
        private String cookRules;
        @SerializedName("guest_rules")
        private String guestRules;

        public String getCookRules() {
            return cookRules;
        }

        public String getGuestRules() {
            return guestRules;
        }
    }
}
