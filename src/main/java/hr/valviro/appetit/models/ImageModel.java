package hr.valviro.appetit.models;

/**
 * A picked photo: a stable id for the list and the local file path of the image.
 */
public class ImageModel {

    private int id;
    private String url;

    public ImageModel(int id, String url) {
        this.id = id;
        this.url = url;
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }
}
