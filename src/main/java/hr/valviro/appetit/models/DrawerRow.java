/*
 * One drawer row with a public title and icon id, plus a loading flag read and set through
 * accessors.
 */
package hr.valviro.appetit.models;

public class DrawerRow {
    public String title;
    public int iconId;
    private boolean loading;

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }
}
