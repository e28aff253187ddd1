/*
 * Fixed-size array whose slots hold weak references, so a stored element may be collected and then
 * read back as null.
 */
package cse.config.multidimen;

import java.lang.ref.WeakReference;
import java.util.Iterator;

public class WeakArray<E> implements Iterable<E> {
    private WeakReference<E>[] data;

    public WeakArray(int size) {
        if (size < 0) {
          throw new IllegalArgumentException("Invalid array size: " + size);
        }
        
        // Generic arrays cannot be created directly, hence the raw array.
        data = new WeakReference[size];
    }

    public int length() {
        return data.length;
    }

    public void set(int index, E elem) {
        // Skips allocation when the same instance is already held.
        if (get(index) != elem) {
            data[index] = new WeakReference<E>(elem);
        }
    }

    public E get(int index) {
        WeakReference<E> ref = data[index];

        // Empty slots and collected elements both read as null.
        if (ref == null) {
            return null;
        } else {
            return ref.get();
        }
    }

    public void remove(int index) {
        data[index] = null;
    }

    public Iterator<E> iterator() {
        return new IndexIterator();
    }

    /**
     * Visits every index, yielding null for empty slots; remove clears the slot last returned by
     * next.
     */
    private class IndexIterator implements Iterator<E> {
        private int index = 0;

        @Override
        public boolean hasNext() {
            return index < length();
        }

        @Override
        public E next() {
            E result = get(index);
            index++;
            return result;
        }

        @Override
        public void remove() {
            WeakArray.this.remove(index - 1);
        }

    }
}
