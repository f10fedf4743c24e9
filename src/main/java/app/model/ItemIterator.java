/*
 * Iterates over one Item: it yields that item once and is then exhausted.
 */
package app.model;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class ItemIterator implements Iterator {

    public final Item item;
    private boolean done;

    public ItemIterator(Item item) {
        this.item = item;
    }

    @Override
    public boolean hasNext() {
        return !done;
    }

    @Override
    public Object next() {
        if (done) {
            throw new NoSuchElementException();
        }
        done = true;
        return item;
    }
}
