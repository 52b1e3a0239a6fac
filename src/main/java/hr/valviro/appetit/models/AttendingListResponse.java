package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AttendingListResponse {
    @SerializedName("attendingList")
    List<UserResponse> attendingList;

    public List<UserResponse> getAttendingList() {
        return attendingList;
    }

    /**
     * Despite its name, this overload replaces the stored list and returns nothing.
     */
    public void getAttendingList(List<UserResponse> attendingList) {
        this.attendingList = attendingList;
    }
}
