/*
 * Hands out one request item as many times as its repeat count allows. The count is read from the
 * repository on each call, and a call counter stops the item once that count is reached.
 */
package cmg.tools.ffs.engine.model;

import cmg.tools.ffs.engine.repository.Repository;
import cmg.tools.ffs.engine.repository.RepositoryStringData;
import cmg.tools.ffs.engine.request.Item;

import java.util.concurrent.atomic.AtomicInteger;

public class ItemInstance {
	private final Item item;
	
	private final AtomicInteger repeated = new AtomicInteger(0);
	public ItemInstance(Item item) {
		this.item = item;
		
	}
	
	public Item getNextItem(Repository repository) {
		if (item == null) {
			return null;
		}
		try {
			return getNextItem0(repository);
		} catch (Exception e) {
			throw new RuntimeException("Could not get next item", e);
		}
	}

	private Item getNextItem0(Repository repository) throws Exception {
		RepositoryStringData repeats = item.getRepeats();
		String stringData = repeats.getStringData(repository);
		long repeat = Long.parseLong(stringData);
		// getAndIncrement compares the count before this call, so a repeat of 3 yields the item on
		// calls 0, 1 and 2 and null from then on.
		if (repeat > repeated.getAndIncrement()) {
			return item;
		}
		
		return null;
	}	

}
