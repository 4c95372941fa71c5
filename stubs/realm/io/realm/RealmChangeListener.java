// Stand-in for the Realm library (io.realm): a small in-memory replacement, not the real library.
package io.realm;

public interface RealmChangeListener {
    void onChange();
}
