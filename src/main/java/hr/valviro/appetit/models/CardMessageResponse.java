/*
 * Holds a saved payment card's display data, read by Gson from the cardData object: card type,
 * expiry month and year, an image URL and a masked number.
 */
package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

public class CardMessageResponse {
    @SerializedName("cardData")
    private CardData cardData;

    public CardData getCardData() {
        return cardData;
    }

    public class CardData {
        @SerializedName("card_type")
        private String cardType;
        /**
         * Expiry month and year arrive as separate strings, not numbers, so callers must parse
         * them before any date comparison.
         */
        @SerializedName("expiration_month")
        private String expirationMonth;
        @SerializedName("expiration_year")
        private String expirationYear;
        @SerializedName("image_url")
        private String imageUrl;
        @SerializedName("masked_number")
        private String maskedNumber;

        public String getExpirationYear() {
            return expirationYear;
        }

        public String getExpirationMonth() {
            return expirationMonth;
        }

        public String getMaskedNumber() {
            return maskedNumber;
        }

        public String getCardType() {
            return cardType;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }
}
