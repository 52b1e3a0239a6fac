/*
 * Holds the reply to taking over a cook request: a message, a key and the affected request record,
 * all mapped from JSON by Gson.
 */
package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

public class CookRequestTakeoverResponse {

    @SerializedName("message")
    private String message;
    @SerializedName("key")
    private String key;
    @SerializedName("request")
    private RequestItem request;

    public String getMessage() {
        return message;
    }

    public String getKey() {
        return key;
    }

    public RequestItem getRequest() {
        return request;
    }

    /**
     * The request record links the requesting user to a staff member by their ids and carries its
     * current status, all kept as strings.
     */
    private class RequestItem {
        @SerializedName("id")
        private String id;
        @SerializedName("user_id")
        private String userId;
        @SerializedName("staff_id")
        private String staffId;
        @SerializedName("status")
        private String status;

        public String getStaffId() {
            return staffId;
        }

        public String getUserId() {
            return userId;
        }

        public String getStatus() {
            return status;
        }

        public String getId() {
            return id;
        }
    }
}
