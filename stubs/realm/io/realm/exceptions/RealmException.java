// Stand-in for the Realm library (io.realm): a small in-memory replacement, not the real library.
package io.realm.exceptions;

public class RealmException extends RuntimeException {

    public RealmException(String detailMessage) {
        super(detailMessage);
    }
}
