/*
 * Wraps the ErrorModel parsed from an error body, matched by the field name error because no
 * @SerializedName is given.
 */
package hr.valviro.appetit.models;

public class ServerError {

    private ErrorModel error;

    public ErrorModel getErrorModel() {
        return error;
    }
}
