/*
 * Empty response type, so Gson discards every key in a body it parses into this.
 */
package hr.valviro.appetit.models;

public class PaymentResponse {
}
