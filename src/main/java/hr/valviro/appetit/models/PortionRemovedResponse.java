package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

/**
 * Holds response on a portion being removed, with the number of portions left
 */
public class PortionRemovedResponse extends KeyMessageResponse {

    /**
     * Stays -1 when "portions_left" is missing, which tells a missing count apart from zero
     * portions left.
     */
    @SerializedName("portions_left")
    private int portionsLeft = -1;

    public int getPortionsLeft() {
        return portionsLeft;
    }
}
