/*
 * Carries server settings under one "settings" key, which Gson parses into the inner SettingsItem.
 * Callers reach each value through getSettings() and then the item's getters. There are no
 * setters, and any key the server leaves out reads as 0, 0.0 or null.
 */
package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SettingsResponse {
    @SerializedName("settings")
    private SettingsItem settings;

    public SettingsItem getSettings() {
        return settings;
    }

    /**
     * A non-static inner class; the shown code reaches it only through getSettings(), which
     * returns null when the "settings" key is missing.
     */
    public class SettingsItem {
        @SerializedName("max_servings_eatout")
        private int maxServingsEatOut;
        @SerializedName("max_servings_takeout")
        private int maxServingsTakeout;
        /**
         * This is the only fractional setting. The price bounds, timers and penalties are ints, so
         * a JSON value with a fraction in one of those would make Gson fail the parse.
         */
        @SerializedName("commission_fee")
        private double commissionFee;
        @SerializedName("timer_today")
        private int timerToday;
        @SerializedName("timer_tomorrow")
        private int timerTomorrow;
        @SerializedName("min_meal_price")
        private int minMealPrice;
        @SerializedName("max_meal_price")
        private int maxMealPrice;
        @SerializedName("end_meal")
        private int endMeal;
        @SerializedName("total_penalty")
        private int totalPenalty;
        @SerializedName("cancel_meal_penalty")
        private int cancelMealPenalty;
        /**
         * Prices arrive as strings, not numbers, and the getter hands back the parsed list itself,
         * so callers must convert each entry and should not expect a copy.
         */
        @SerializedName("prices")
        private List<String> prices;

        public double getCommissionFee() {
            return commissionFee;
        }

        public int getMaxServingsEatOut() {
            return maxServingsEatOut;
        }

        public int getTimerToday() {
            return timerToday;
        }

        public int getMaxMealPrice() {
            return maxMealPrice;
        }

        public int getMaxServingsTakeout() {
            return maxServingsTakeout;
        }

        public int getTimerTomorrow() {
            return timerTomorrow;
        }

        public int getMinMealPrice() {
            return minMealPrice;
        }

        public int getCancelMealPenalty() {
            return cancelMealPenalty;
        }

        public int getEndMeal() {
            return endMeal;
        }

        public int getTotalPenalty() {
            return totalPenalty;
        }

        public List<String> getPrices() {
            return prices;
        }
    }
}
