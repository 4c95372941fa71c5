// Stand-in for the Realm library (io.realm): a small in-memory replacement, not the real library.
package io.realm.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows are kept at their index for good: a deleted row leaves a null in its place, so indexes are
 * never shifted or reused. Values are stored as String, Long, Boolean, Long (date in milliseconds)
 * and ArrayList of Long (the row indexes of a link list).
 */
public class Table {

    final ImplicitTransaction group;
    ArrayList<Object[]> rows = new ArrayList<Object[]>();
    private final String name;
    private final List<String> names = new ArrayList<String>();
    private final List<ColumnType> types = new ArrayList<ColumnType>();
    private final List<Table> targets = new ArrayList<Table>();

    Table(ImplicitTransaction group, String name) {
        this.group = group;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public long addColumn(ColumnType type, String columnName) {
        return add(type, columnName, null);
    }

    public long addColumnLink(ColumnType type, String columnName, Table target) {
        return add(type, columnName, target);
    }

    /**
     * Primary keys are not enforced by this stand-in.
     */
    public void setPrimaryKey(String columnName) {
    }

    public long getColumnCount() {
        synchronized (group) {
            return names.size();
        }
    }

    public String getColumnName(long columnIndex) {
        synchronized (group) {
            return names.get((int) columnIndex);
        }
    }

    public ColumnType getColumnType(long columnIndex) {
        synchronized (group) {
            return types.get((int) columnIndex);
        }
    }

    /**
     * -1 when the table has no column of that name.
     */
    public long getColumnIndex(String columnName) {
        synchronized (group) {
            return names.indexOf(columnName);
        }
    }

    /**
     * The table a link-list column points to, or null for other columns.
     */
    public Table getLinkTarget(long columnIndex) {
        synchronized (group) {
            return targets.get((int) columnIndex);
        }
    }

    /**
     * Adds a row holding each column's default value and returns its index.
     */
    public long addEmptyRow() {
        synchronized (group) {
            Object[] data = new Object[names.size()];
            for (int i = 0; i < data.length; i++) {
                data[i] = defaultValue(types.get(i));
            }
            rows.add(data);
            return rows.size() - 1;
        }
    }

    public Row getRow(long rowIndex) {
        return new Row(this, rowIndex);
    }

    /**
     * The rows not deleted, in index order.
     */
    public List<Row> getRows() {
        synchronized (group) {
            List<Row> result = new ArrayList<Row>();
            List<Object[]> visible = group.rowsOf(this);
            for (int i = 0; i < visible.size(); i++) {
                if (visible.get(i) != null) {
                    result.add(new Row(this, i));
                }
            }
            return result;
        }
    }

    boolean isAttached(long rowIndex) {
        synchronized (group) {
            List<Object[]> visible = group.rowsOf(this);
            return rowIndex >= 0 && rowIndex < visible.size() && visible.get((int) rowIndex) != null;
        }
    }

    Object get(long rowIndex, long columnIndex) {
        synchronized (group) {
            return data(rowIndex)[(int) columnIndex];
        }
    }

    void set(long rowIndex, long columnIndex, Object value) {
        synchronized (group) {
            data(rowIndex)[(int) columnIndex] = value;
        }
    }

    void removeRow(long rowIndex) {
        synchronized (group) {
            data(rowIndex);
            rows.set((int) rowIndex, null);
            group.removeLinksTo(this, rowIndex);
        }
    }

    private Object[] data(long rowIndex) {
        if (!isAttached(rowIndex)) {
            throw new IllegalStateException("Row " + rowIndex + " of " + name + " was deleted or never existed");
        }
        return group.rowsOf(this).get((int) rowIndex);
    }

    /**
     * Only for a new table, before it has rows.
     */
    private long add(ColumnType type, String columnName, Table target) {
        synchronized (group) {
            names.add(columnName);
            types.add(type);
            targets.add(target);
            return names.size() - 1;
        }
    }

    private static Object defaultValue(ColumnType type) {
        switch (type) {
            case STRING:
                return "";
            case INTEGER:
            case DATE:
                return 0L;
            case BOOLEAN:
                return Boolean.FALSE;
            default:
                return new ArrayList<Long>();
        }
    }
}
