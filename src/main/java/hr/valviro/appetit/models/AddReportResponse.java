/*
 * Holds the server's reply after a report is filed: a message string, a key string and the stored
 * report. Gson reads each value from JSON through its @SerializedName key, and the class exposes
 * them only through getters.
 */
package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

public class AddReportResponse {
    @SerializedName("message")
    private String message;
    @SerializedName("key")
    private String key;
    @SerializedName("report")
    private ReportItem report;

    public String getMessage() {
        return message;
    }

    public String getKey() {
        return key;
    }

    public ReportItem getReport() {
        return report;
    }

    /**
     * The stored report record. Each field maps a snake_case JSON key such as order_id onto a
     * camelCase field, and every value stays a string, ids included.
     */
    private class ReportItem {
        @SerializedName("id")
        private String id;
        @SerializedName("order_id")
        private String orderId;
        @SerializedName("reporter_id")
        private String reporterId;
        @SerializedName("user_id")
        private String userId;
        @SerializedName("meal_id")
        private String mealId;
        @SerializedName("message")
        private String message;

        public String getOrderId() {
            return orderId;
        }

        public String getReporterId() {
            return reporterId;
        }

        public String getUserId() {
            return userId;
        }

        public String getMealId() {
            return mealId;
        }

        public String getMessage() {
            return message;
        }

        public String getId() {
            return id;
        }
    }
}
