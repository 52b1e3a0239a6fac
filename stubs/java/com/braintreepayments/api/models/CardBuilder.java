/*
 * Stand-in for the Braintree SDK's CardBuilder (billing, not served here): keeps the card's
 * fields for a test's tokenizer.
 */
package com.braintreepayments.api.models;

/**
 * Records the card fields given through chained setters, each of which returns this, and hands
 * them back unchanged through the getters.
 */
public class CardBuilder {

    private String cardNumber;
    private String cvv;
    private String expirationDate;
    private String postalCode;

    public CardBuilder cardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
        return this;
    }

    public CardBuilder cvv(String cvv) {
        this.cvv = cvv;
        return this;
    }

    public CardBuilder expirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
        return this;
    }

    public CardBuilder postalCode(String postalCode) {
        this.postalCode = postalCode;
        return this;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getCvv() {
        return cvv;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public String getPostalCode() {
        return postalCode;
    }
}
