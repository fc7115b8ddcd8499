/*
 * Checks that ThrottlingWatcher.waitSlot honours the latest limit: after the limit is set to one
 * slot per second and then raised to 1000, the first slot must come in under 500 ms.
 */
package cmg.tools.ffs.engine.throttling;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ThrottlingWatcherTest {

	/**
	 * The timeout makes a stuck waitSlot fail the test instead of hanging the build.
	 */
	@Test(timeout = 10000)
	public void aRaisedLimitTakesEffectAtTheNextSlot() throws Exception {
		final ThrottlingWatcher watcher = new ThrottlingWatcher();
		watcher.setThrottlingLimit(1);
		watcher.setThrottlingLimit(1000);
		final long start = System.nanoTime();
		watcher.waitSlot();
		final long waitedMillis = (System.nanoTime() - start) / 1000000;
		assertTrue("waited " + waitedMillis + " ms at 1000 per second", waitedMillis < 500);
	}
}
