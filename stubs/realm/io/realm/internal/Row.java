// Stand-in for the Realm library (io.realm): a small in-memory replacement, not the real library.
package io.realm.internal;

import java.util.Date;

/**
 * A handle on one row of a table. Values are read from the table on every call, so the handle
 * follows later changes and fails once the row is deleted.
 */
public class Row {

    private final Table table;
    private final long index;

    Row(Table table, long index) {
        this.table = table;
        this.index = index;
    }

    public long getIndex() {
        return index;
    }

    public Table getTable() {
        return table;
    }

    public boolean isAttached() {
        return table.isAttached(index);
    }

    /**
     * Deletes the row and every link to it.
     */
    public void remove() {
        table.removeRow(index);
    }

    public String getString(long columnIndex) {
        return (String) table.get(index, columnIndex);
    }

    /**
     * A null value is stored as an empty string.
     */
    public void setString(long columnIndex, String value) {
        // Realm never turns a null string into an empty one: it keeps the null or rejects it.
        table.set(index, columnIndex, value != null ? value : "");
    }

    public long getLong(long columnIndex) {
        return (Long) table.get(index, columnIndex);
    }

    public void setLong(long columnIndex, long value) {
        table.set(index, columnIndex, value);
    }

    public boolean getBoolean(long columnIndex) {
        return (Boolean) table.get(index, columnIndex);
    }

    public void setBoolean(long columnIndex, boolean value) {
        table.set(index, columnIndex, value);
    }

    public Date getDate(long columnIndex) {
        return new Date((Long) table.get(index, columnIndex));
    }

    /**
     * A null value is stored as new Date(0).
     */
    public void setDate(long columnIndex, Date value) {
        table.set(index, columnIndex, value != null ? value.getTime() : 0L);
    }

    public LinkView getLinkList(long columnIndex) {
        return new LinkView(table, index, columnIndex);
    }
}
