// Stand-in for the Realm library (io.realm): a small in-memory replacement, not the real library.
package io.realm.internal;

import java.util.List;

/**
 * A view onto the link list stored in one row: each call works on the stored list itself.
 */
public class LinkView {

    private final Table table;
    private final long rowIndex;
    private final long columnIndex;

    LinkView(Table table, long rowIndex, long columnIndex) {
        this.table = table;
        this.rowIndex = rowIndex;
        this.columnIndex = columnIndex;
    }

    public void add(long targetRowIndex) {
        synchronized (table.group) {
            if (!table.getLinkTarget(columnIndex).isAttached(targetRowIndex)) {
                throw new IllegalArgumentException("Cannot link to a deleted or missing row");
            }
            links().add(targetRowIndex);
        }
    }

    public long size() {
        synchronized (table.group) {
            return links().size();
        }
    }

    public long getTargetRowIndex(long position) {
        synchronized (table.group) {
            return links().get((int) position);
        }
    }

    public void remove(long position) {
        synchronized (table.group) {
            links().remove((int) position);
        }
    }

    public void clear() {
        synchronized (table.group) {
            links().clear();
        }
    }

    @SuppressWarnings("unchecked")
    private List<Long> links() {
        return (List<Long>) table.get(rowIndex, columnIndex);
    }
}
