// Stand-in for Realm Java's io.realm.RealmList (the Realm replacement in stubs/): the list type
// of model fields. Stored objects keep their own copy; copyToRealmOrUpdate copies a list in.
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;

public class RealmList<E> extends ArrayList<E> implements OrderedRealmCollection<E> {
    public RealmList() {
    }

    @SafeVarargs
    public RealmList(E... objects) {
        super(Arrays.asList(objects));
    }

    public E first() {
        if (isEmpty()) throw new IndexOutOfBoundsException("The list is empty.");
        return get(0);
    }

    @Override
    public boolean isValid() {
        return true;
    }

    public boolean deleteAllFromRealm() {
        if (isEmpty()) return false;
        for (E e : new ArrayList<>(this)) {
            if (e instanceof RealmObject && ((RealmObject) e).isManaged()) ((RealmObject) e).deleteFromRealm();
        }
        clear();
        return true;
    }
}
