/*
 * Carries the list of users under the attendingList key. Unlike the read-only models it also has a
 * setter, so callers can replace the list after parsing.
 */
package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AttendingListResponse {
    @SerializedName("attendingList")
    List<UserResponse> attendingList;

    public List<UserResponse> getAttendingList() {
        return attendingList;
    }

    public void setAttendingList(List<UserResponse> attendingList) {
        this.attendingList = attendingList;
    }
}
