/*
 * Wraps an Item so it can drive a for-each loop, with each iteration getting a fresh ItemIterator
 * over that item.
 */
package app.iter;

import java.util.Iterator;

import app.model.Item;
import app.model.ItemIterator;

public final class Entries implements Iterable {

	public final Item item;

	public Entries(Item item) {
		this.item = item;
	}

	@Override
	public final Iterator iterator() {
		return new ItemIterator(item);
	}
}
