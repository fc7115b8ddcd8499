/*
 * Ordered, thread-safe list of items plus a repeat count. Its ID comes from a static counter, so
 * each group gets a distinct name such as "G0" or "G1".
 */
package cmg.tools.ffs.engine.request;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class ItemGroup {
	/**
	 * Shared by all groups; getAndIncrement keeps IDs unique even when groups are created from
	 * several threads.
	 */
	private static final AtomicLong groupCounter = new AtomicLong(0);
	CopyOnWriteArrayList<Item> items = new CopyOnWriteArrayList<>();
	private final long id;
	/**
	 * Always at least 1: setRepeat rejects zero and negatives with IllegalArgumentException, and a
	 * null string leaves the value unchanged.
	 */
	private int repeat = 1;

	public ItemGroup() {
		this.id = groupCounter.getAndIncrement();
	}

	public ItemGroup addItem(final Item item) {
		items.add(item);
		return this;
	}

	public void setRepeat(final String repeatString) {
		if (repeatString == null) {
			return;
		}
		setRepeat(Integer.parseInt(repeatString));
	}

	public void setRepeat(final int repeat) {
		if (repeat <= 0) { throw new IllegalArgumentException(
				"Group repeat must be larger then 0"); }

		this.repeat = repeat;
	}

	public List<Item> getItems() {
		return items;
	}

	public int getRepeat() {
		return repeat;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + "[id=" + id + ", repeat="
				+ repeat + ", " + "items=" + items + "]";
	}

	public String getName() {
		StringBuilder strb = new StringBuilder();

		strb.append("G");
		strb.append(id);

		return strb.toString();
	}

}
