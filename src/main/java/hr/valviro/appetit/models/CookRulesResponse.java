/*
 * Declares an empty response type with no fields or methods.
 */
package hr.valviro.appetit.models;

public class CookRulesResponse {
}
