/*
 * A persisted category row with an id, a display label, a menuOrder and a lastUpdated time. The
 * app seeds built-in rows with ids -1 to -4, and id -2 marks downloaded posts.
 */
package uk.co.telletor.EHReader.models;

import io.realm.RealmObject;

public class Category extends RealmObject {

    /**
     * Must stay an integer column; a stored table whose id column holds strings fails schema
     * validation.
     */
    private int id;
    private String label;
    private int menuOrder;
    private long lastUpdated;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getMenuOrder() {
        return menuOrder;
    }

    public void setMenuOrder(int menuOrder) {
        this.menuOrder = menuOrder;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }
}
