package hr.valviro.appetit.models;

import com.google.gson.annotations.SerializedName;

/**
 * One diet tag. The id is numeric text; selected is set by the diet tag screens, not by the server.
 */
public class DietListItem {

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    private boolean selected;

    public DietListItem() {
    }

    public DietListItem(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
