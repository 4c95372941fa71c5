// Stand-in for the Realm library (io.realm): a small in-memory replacement, not the real library.
package io.realm;

import io.realm.internal.ColumnType;
import io.realm.internal.LinkView;
import io.realm.internal.Row;
import io.realm.internal.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Conditions are ANDed. A field path such as "categories.id" follows the link-list column
 * "categories" and holds when any linked row matches.
 */
public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;
    private final Table table;
    private final List<Condition> conditions;

    RealmQuery(Realm realm, Class<E> clazz) {
        this(realm, clazz, new ArrayList<Condition>());
    }

    private RealmQuery(Realm realm, Class<E> clazz, List<Condition> conditions) {
        this.realm = realm;
        this.clazz = clazz;
        this.table = realm.getTable(clazz);
        this.conditions = conditions;
    }

    public RealmQuery<E> equalTo(String fieldName, int value) {
        return add(fieldName, ColumnType.INTEGER, (long) value, false);
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, ColumnType.STRING, value, false);
    }

    public RealmQuery<E> equalTo(String fieldName, boolean value) {
        return add(fieldName, ColumnType.BOOLEAN, value, false);
    }

    public RealmQuery<E> notEqualTo(String fieldName, int value) {
        return add(fieldName, ColumnType.INTEGER, (long) value, true);
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return add(fieldName, ColumnType.STRING, value, true);
    }

    /**
     * The first match in row order, or null.
     */
    public E findFirst() {
        List<Row> rows = findRows(-1, true);
        return rows.isEmpty() ? null : realm.newProxy(clazz, rows.get(0));
    }

    public RealmResults<E> findAll() {
        return new RealmResults<E>(realm, clazz, copy(), -1, true);
    }

    /**
     * The field must be an integer or date column of this class.
     */
    public RealmResults<E> findAllSorted(String fieldName, boolean sortAscending) {
        long column = table.getColumnIndex(fieldName);
        if (column < 0) {
            throw new IllegalArgumentException("Field '" + fieldName + "' does not exist.");
        }
        return new RealmResults<E>(realm, clazz, copy(), column, sortAscending);
    }

    public long count() {
        return findRows(-1, true).size();
    }

    /**
     * The matching rows of the store as it is now, sorted on sortColumn (-1 keeps row order).
     */
    List<Row> findRows(final long sortColumn, final boolean ascending) {
        synchronized (realm.group) {
            List<Row> result = new ArrayList<Row>();
            for (Row row : table.getRows()) {
                boolean matches = true;
                for (Condition condition : conditions) {
                    if (matches(row, condition, 0) == condition.negate) {
                        matches = false;
                        break;
                    }
                }
                if (matches) {
                    result.add(row);
                }
            }
            if (sortColumn >= 0) {
                final ColumnType type = table.getColumnType(sortColumn);
                Collections.sort(result, new Comparator<Row>() {
                    @Override
                    public int compare(Row a, Row b) {
                        int order;
                        if (type == ColumnType.DATE) {
                            order = a.getDate(sortColumn).compareTo(b.getDate(sortColumn));
                        } else {
                            // Any column other than a date is compared as a long in this stub,
                            // while the real library also sorts string, boolean and floating-point
                            // fields.
                            order = Long.compare(a.getLong(sortColumn), b.getLong(sortColumn));
                        }
                        return ascending ? order : -order;
                    }
                });
            }
            return result;
        }
    }

    private RealmQuery<E> copy() {
        return new RealmQuery<E>(realm, clazz, new ArrayList<Condition>(conditions));
    }

    private RealmQuery<E> add(String fieldName, ColumnType type, Object value, boolean negate) {
        String[] names = fieldName.split("\\.");
        Condition condition = new Condition();
        condition.columns = new long[names.length];
        condition.tables = new Table[names.length];
        Table current = table;
        for (int i = 0; i < names.length; i++) {
            long column = current.getColumnIndex(names[i]);
            if (column < 0) {
                throw new IllegalArgumentException("Field '" + fieldName + "' does not exist.");
            }
            condition.columns[i] = column;
            condition.tables[i] = current;
            ColumnType columnType = current.getColumnType(column);
            if (i < names.length - 1) {
                if (columnType != ColumnType.LINK_LIST) {
                    throw new IllegalArgumentException("'" + names[i] + "' in '" + fieldName + "' is not a link list");
                }
                current = current.getLinkTarget(column);
            } else if (columnType != type) {
                throw new IllegalArgumentException("Field '" + fieldName + "' is not of type " + type);
            }
        }
        condition.type = type;
        condition.value = value;
        condition.negate = negate;
        conditions.add(condition);
        return this;
    }

    private static boolean matches(Row row, Condition condition, int depth) {
        long column = condition.columns[depth];
        if (depth < condition.columns.length - 1) {
            LinkView links = row.getLinkList(column);
            Table target = condition.tables[depth + 1];
            for (long i = 0; i < links.size(); i++) {
                if (matches(target.getRow(links.getTargetRowIndex(i)), condition, depth + 1)) {
                    return true;
                }
            }
            return false;
        }
        if (condition.type == ColumnType.INTEGER) {
            return condition.value.equals(row.getLong(column));
        } else if (condition.type == ColumnType.STRING) {
            return row.getString(column).equals(condition.value);
        } else {
            return condition.value.equals(row.getBoolean(column));
        }
    }

    private static class Condition {
        long[] columns;
        Table[] tables;
        ColumnType type;
        Object value;
        boolean negate;
    }
}
