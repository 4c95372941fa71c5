// Stand-in for the Realm library (io.realm): a small in-memory replacement, not the real library.
package io.realm;

import java.util.AbstractList;

/**
 * A live list: size and get run the query again on each call, so deleted rows and rows that no
 * longer match drop out.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm realm;
    private final Class<E> clazz;
    private final RealmQuery<E> query;
    private final long sortColumn;
    private final boolean ascending;

    RealmResults(Realm realm, Class<E> clazz, RealmQuery<E> query, long sortColumn, boolean ascending) {
        this.realm = realm;
        this.clazz = clazz;
        this.query = query;
        this.sortColumn = sortColumn;
        this.ascending = ascending;
    }

    @Override
    public E get(int location) {
        return realm.newProxy(clazz, query.findRows(sortColumn, ascending).get(location));
    }

    @Override
    public int size() {
        return query.findRows(sortColumn, ascending).size();
    }
}
