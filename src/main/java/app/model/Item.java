/*
 * An immutable pairing of a label with the EditTask it belongs to.
 */
package app.model;

public final class Item {

	public final String label;
	public final EditTask task;

	public Item(String label, EditTask task) {
		this.label = label;
		this.task = task;
	}
}
