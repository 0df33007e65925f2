package org.cyberix.admin.async;

import java.util.Collection;
import java.util.Iterator;

/** Stands in for the platform: hands out a collection's items, one caller at a time. */
public class SynchronizedIterator<T> implements Iterator<T> {

    private final Iterator<T> iterator;

    public SynchronizedIterator(Collection<T> collection) {
        this.iterator = collection.iterator();
    }

    @Override
    public synchronized boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public synchronized T next() {
        return iterator.next();
    }
}
