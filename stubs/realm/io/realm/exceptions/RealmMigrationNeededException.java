// Stand-in for the Realm library (io.realm): a small in-memory replacement, not the real library.
package io.realm.exceptions;

public class RealmMigrationNeededException extends RuntimeException {

    public RealmMigrationNeededException(String detailMessage) {
        super(detailMessage);
    }
}
