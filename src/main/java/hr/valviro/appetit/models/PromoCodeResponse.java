package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

/**
 * The caller's active promo code. The server answers a literal null when there is none.
 */
public class PromoCodeResponse {

    @SerializedName("promoCode")
    private PromoCode promoCode;

    public PromoCode getPromoCode() {
        return promoCode;
    }

    public static class PromoCode {

        @SerializedName("name")
        private String name;

        /**
         * A fraction, e.g. 0.1 for ten percent; shown with a percent format.
         */
        @SerializedName("discount")
        private double discount;

        @SerializedName("description")
        private String description;

        public String getName() {
            return name;
        }

        public double getDiscount() {
            return discount;
        }

        public String getDescription() {
            return description;
        }
    }
}
