// Stand-in for the Realm library (io.realm): a small in-memory replacement, not the real library.
package io.realm.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The in-memory store: its tables, rows and link lists. Every read and write of the data is done
 * while holding this object's monitor.
 */
public class ImplicitTransaction {

    private final Map<String, Table> tables = new LinkedHashMap<String, Table>();
    private Thread writer;
    private Map<Table, ArrayList<Object[]>> committed;
    private Thread looperThread;
    private Map<Table, ArrayList<Object[]>> looperView;

    public synchronized boolean hasTable(String name) {
        return tables.containsKey(name);
    }

    /**
     * Creates an empty table (no columns) when none has this name.
     */
    public synchronized Table getTable(String name) {
        Table table = tables.get(name);
        if (table == null) {
            table = new Table(this, name);
            tables.put(name, table);
        }
        return table;
    }

    /**
     * A deep copy of every table's rows and link lists, for restore, taken when the calling thread
     * begins to write. Until endWrite, other threads read this copy. Columns are not part of it.
     */
    public synchronized void snapshot() {
        Map<Table, ArrayList<Object[]>> copy = new HashMap<Table, ArrayList<Object[]>>();
        for (Table table : tables.values()) {
            ArrayList<Object[]> rows = new ArrayList<Object[]>(table.rows.size());
            for (Object[] data : table.rows) {
                rows.add(copyRow(data));
            }
            copy.put(table, rows);
        }
        writer = Thread.currentThread();
        committed = copy;
        if (looperThread == writer) {
            looperView = null;
        }
    }

    /**
     * Puts every table's rows back as they were in the snapshot. Row indexes handed out since then
     * stay used (as deleted rows), so they are never given to another row.
     */
    public synchronized void restore() {
        Map<Table, ArrayList<Object[]>> copy = committed;
        for (Table table : tables.values()) {
            ArrayList<Object[]> rows = copy.get(table);
            if (rows == null) {
                rows = new ArrayList<Object[]>();
            }
            while (rows.size() < table.rows.size()) {
                rows.add(null);
            }
            table.rows = rows;
        }
    }

    /**
     * Ends a committed write. The given looper thread, when it is not the writer, goes on reading
     * the rows as they were before the write until showLatest, as a real Realm's looper thread
     * sees a commit only when its change notification runs.
     */
    public synchronized void endWrite(Thread looper) {
        if (looper != writer && looperView == null) {
            looperThread = looper;
            looperView = committed;
        }
        endWrite();
    }

    public synchronized void showLatest() {
        looperView = null;
    }

    /**
     * Ends the write: other threads read the rows as they are now.
     */
    public synchronized void endWrite() {
        writer = null;
        committed = null;
    }

    /**
     * The rows the calling thread sees: while another thread writes, those of the last commit;
     * the looper thread's old rows until showLatest.
     */
    synchronized ArrayList<Object[]> rowsOf(Table table) {
        Map<Table, ArrayList<Object[]>> old = committed;
        if (looperView != null && looperThread == Thread.currentThread()) {
            old = looperView;
        } else if (writer == null || writer == Thread.currentThread()) {
            return table.rows;
        }
        ArrayList<Object[]> rows = old.get(table);
        return rows != null ? rows : new ArrayList<Object[]>();
    }

    /**
     * Removes every link to the given row from all link lists that point at its table.
     */
    synchronized void removeLinksTo(Table target, long rowIndex) {
        Long index = rowIndex;
        for (Table table : tables.values()) {
            for (long col = 0; col < table.getColumnCount(); col++) {
                if (table.getLinkTarget(col) != target) {
                    continue;
                }
                for (Object[] data : table.rows) {
                    if (data != null) {
                        List<?> links = (List<?>) data[(int) col];
                        while (links.remove(index)) {
                            // Repeated until no link to the row is left.
                        }
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Object[] copyRow(Object[] data) {
        if (data == null) {
            return null;
        }
        Object[] copy = data.clone();
        for (int i = 0; i < copy.length; i++) {
            if (copy[i] instanceof ArrayList) {
                copy[i] = new ArrayList<Long>((ArrayList<Long>) copy[i]);
            }
        }
        return copy;
    }
}
