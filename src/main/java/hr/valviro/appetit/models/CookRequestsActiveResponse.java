/*
 * Models the active cook requests payload: a cookRequests object holding two lists of the same
 * item type, one under requests and one under inReview. Each item ties a user and a meal to a
 * staff member with a status and a verification time. It also embeds the full user and meal
 * objects beside their ids.
 */
package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CookRequestsActiveResponse {

    @SerializedName("cookRequests")
    private CookRequests cookRequests;

    /**
     * The getter name differs from the field: it returns the wrapper that holds both lists, not a
     * single list.
     */
    public CookRequests getAllCookRequests() {
        return cookRequests;
    }

    public class CookRequests {

        @SerializedName("requests")
        private List<CookRequestItem> requests;
        @SerializedName("inReview")
        private List<CookRequestItem> inReview;

        /**
         * getCookRequests reads the requests key and getCookInReview reads the inReview key.
         * Either list may be null if its key is missing.
         */
        public List<CookRequestItem> getCookRequests() {
            return requests;
        }

        public List<CookRequestItem> getCookInReview() {
            return inReview;
        }

        public class CookRequestItem {
            @SerializedName("id")
            private String id;
            @SerializedName("user_id")
            private String userId;
            @SerializedName("staff_id")
            private String staffId;
            @SerializedName("status")
            private String status;
            /**
             * The verification time stays the raw server string; no parsing happens here.
             */
            @SerializedName("verification_time")
            private String verificationTime;
            @SerializedName("meal_id")
            private String mealId;
            @SerializedName("user")
            private UserResponse user;
            @SerializedName("meal")
            private MealListItem meal;

            public MealListItem getMeal() {
                return meal;
            }

            public String getId() {
                return id;
            }

            public String getUserId() {
                return userId;
            }

            public String getStaffId() {
                return staffId;
            }

            public String getStatus() {
                return status;
            }

            public String getVerificationTime() {
                return verificationTime;
            }

            public String getMealId() {
                return mealId;
            }

            public UserResponse getUser() {
                return user;
            }
        }
    }
}
