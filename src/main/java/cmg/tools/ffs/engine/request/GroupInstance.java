/*
 * Walks a group's items in order, restarting from the first item until the group's repeat count is
 * used up, then returns null. For repeat 2 and items A and B, getNext yields A, B, A, B, then
 * null.
 */
package cmg.tools.ffs.engine.request;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

public class GroupInstance {
	private final ItemGroup group;
	private Iterator<Item> itemIterator;
	private AtomicLong repeated = new AtomicLong(0);

	public GroupInstance(final ItemGroup group) {
		this.group = group;
		resetIterator();
	}

	private void resetIterator() {
		itemIterator = group.getItems().iterator();
	}

	public Item getNext() {
		if (itemIterator.hasNext()) {
			return itemIterator.next();
		}

		if (repeated.incrementAndGet() < group.getRepeat()) {
			resetIterator();
			return getNext();
		}

		return null;
	}

	public ItemGroup getGroup() {
		return group;
	}

}
