/*
 * Describes an error reply: a numeric code, a key, whether to show it to the user, a localized
 * message and a list of per-item code and message details.
 */
package hr.valviro.appetit.models;

import java.util.List;

public class ErrorModel {
    private int code;
    private String key;
    private boolean showToUser;
    private String localizedMessage;
    private List<ErrorDetailItem> errors;

    public List<ErrorDetailItem> getErrors() {
        return errors;
    }

    public int getCode() {
        return code;
    }

    public String getKey() {
        return key;
    }

    public boolean isShowToUser() {
        return showToUser;
    }

    public String getLocalizedMessage() {
        return localizedMessage;
    }

    public class ErrorDetailItem {

        private String code;
        private String message;

        public String getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }


    }
}
