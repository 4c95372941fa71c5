// Stand-in for the Realm library (io.realm): a small in-memory replacement, not the real library.
package io.realm;

import io.realm.internal.Row;

/**
 * Models extend this. A standalone object has no realm and no row; a managed one (a proxy made by
 * the Realm) reads and writes its row.
 */
public abstract class RealmObject {

    protected Realm realm;
    protected Row row;

    /**
     * Deletes the row and removes every link to it.
     */
    public void removeFromRealm() {
        if (row == null) {
            throw new IllegalStateException("A standalone object is not in a Realm");
        }
        realm.checkIfValid();
        row.remove();
    }

    /**
     * False for standalone objects and for deleted rows.
     */
    public boolean isValid() {
        return row != null && row.isAttached();
    }
}
