/*
 * Models one chat message with its sender and creation time, and turns that time into a display
 * label. getCreatedAtFormatted parses createdAt with the shared DATE_FORMAT pattern and measures
 * its age in seconds against now. It then reads the day, month and clock time straight out of
 * fixed character positions in the raw string.
 */
package hr.valviro.appetit.models;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import hr.valviro.appetit.helper.Constants;
import hr.valviro.appetit.helper.Helper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ChatMessage implements Constants {

    @SerializedName("user")
    private UserResponse user;
    @SerializedName("message")
    private String message;
    @SerializedName("created_at")
    private String createdAt;

    public String getMessage() {
        return message;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public UserResponse getUser() {
        return user;
    }

    public String getCreatedAtFormatted(Context context) {

        Calendar past = Calendar.getInstance();
        Calendar present = Calendar.getInstance();
        DateFormat formatterServer = new SimpleDateFormat(DATE_FORMAT);

        if (createdAt != null) {
            try {
                past.setTime(formatterServer.parse(createdAt));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Age in whole seconds. The millisecond gap is divided by 1000 before the int cast, so the
        // comparison below against DAYS_IN_SECONDS works in seconds.
        int difference = (int) ((present.getTimeInMillis() - past.getTimeInMillis()) / 1000);

        Date date = null;
        try {
            date = formatterServer.parse(createdAt);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // The EEE pattern yields the short weekday name in the default locale, which is shown in
        // parentheses for older messages.
        SimpleDateFormat formatterFacebook = new SimpleDateFormat("EEE");
        String dayName = formatterFacebook.format(date);

        String messageTimeFormatted;
        // The fixed offsets require createdAt to keep the month at characters 5–6, the day at 8–9
        // and hours:minutes at 11–15. parseInt drops a leading zero, so day 05 prints as 5.
        int day = Integer.parseInt(createdAt.substring(8, 10));

        int month = Integer.parseInt(createdAt.substring(5, 7));
        String monthFormatted = Helper.getMonthName(month);

        //if difference < 1 day, format us 16:15
        //if difference > 1 day, fotmat is: March 12 (Tue), 19:09
        if (difference < DAYS_IN_SECONDS)
            messageTimeFormatted = createdAt.substring(11, 16);
        else
            messageTimeFormatted = monthFormatted + " " + day + " (" + dayName + "), " + createdAt.substring(11, 16);

        return messageTimeFormatted;
    }
}
