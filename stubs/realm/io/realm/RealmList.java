// Stand-in for the Realm library (io.realm): a small in-memory replacement, not the real library.
package io.realm;

import io.realm.internal.LinkView;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * Either a plain in-memory list (for standalone objects) or a view onto a row's link list (for
 * managed objects). A managed list only takes managed objects, and adds only at the end.
 */
public class RealmList<E extends RealmObject> extends AbstractList<E> {

    private final List<E> standalone;
    private final Class<E> clazz;
    private final LinkView view;
    private final Realm realm;

    public RealmList() {
        this.standalone = new ArrayList<E>();
        this.clazz = null;
        this.view = null;
        this.realm = null;
    }

    RealmList(Class<E> clazz, LinkView view, Realm realm) {
        this.standalone = null;
        this.clazz = clazz;
        this.view = view;
        this.realm = realm;
    }

    @Override
    public E get(int location) {
        if (view == null) {
            return standalone.get(location);
        }
        return realm.newProxy(clazz, realm.getTable(clazz).getRow(view.getTargetRowIndex(location)));
    }

    @Override
    public int size() {
        return view == null ? standalone.size() : (int) view.size();
    }

    @Override
    public void add(int location, E object) {
        if (view == null) {
            standalone.add(location, object);
            return;
        }
        // In this stub a managed list throws unless the object goes at the end. The real RealmList
        // inserts into the link list at the given position.
        if (location != size()) {
            throw new UnsupportedOperationException("A managed RealmList only adds at the end");
        }
        if (object == null || object.row == null || !object.isValid()) {
            throw new IllegalArgumentException("Only valid objects managed by a Realm can be added");
        }
        view.add(object.row.getIndex());
    }

    @Override
    public E remove(int location) {
        if (view == null) {
            return standalone.remove(location);
        }
        E removed = get(location);
        view.remove(location);
        return removed;
    }

    @Override
    public void clear() {
        if (view == null) {
            standalone.clear();
        } else {
            view.clear();
        }
    }
}
