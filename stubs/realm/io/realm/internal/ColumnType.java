// Stand-in for the Realm library (io.realm): a small in-memory replacement, not the real library.
package io.realm.internal;

/**
 * Only these five column types exist here; Realm's own ColumnType also has FLOAT, DOUBLE and
 * BINARY, among others.
 */
public enum ColumnType {
    STRING, INTEGER, BOOLEAN, DATE, LINK_LIST
}
