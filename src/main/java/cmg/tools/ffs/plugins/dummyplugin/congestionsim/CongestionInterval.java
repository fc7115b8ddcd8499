/*
 * Counts calls for one named interval and tells whether the current call falls in the congestion
 * window set by "start.items" and "stop.items" in its config subtree. The extra delay is read from
 * the same subtree's "sleep" and "randomSleep" keys.
 */
package cmg.tools.ffs.plugins.dummyplugin.congestionsim;

import cmg.tools.ffs.AbstractFramework;
import cmg.tools.ffs.plugins.dummyplugin.CongestionSim;
import cmg.tools.ffs.util.KeyTree;

import java.util.concurrent.atomic.AtomicLong;

public class CongestionInterval {
    private AtomicLong count = new AtomicLong(0);
    private final KeyTree<Object> subTree;
    private int startItems;
    private int stopItems;

    public CongestionInterval(KeyTree<Object> subTree) {
        this.subTree = subTree;
        startItems = AbstractFramework.getIntFromKey("start.items", subTree, 0);
        stopItems = AbstractFramework.getIntFromKey("stop.items", subTree, 0);
    }

    public boolean incrementAndCheckWithInInterval() {
        // The count is bumped before the check, so the first call is judged as call 1.
        incrementCount();
        return checkWithInInterval();
    }

    public boolean checkWithInInterval() {
        // The window repeats every stopItems calls. With start 3 and stop 5, calls 3, 4, 8, 9 and
        // so on are inside. stop.items must be nonzero, since a long modulo zero throws
        // ArithmeticException.
        if((count.get() % stopItems) >= startItems) {
            return true;
        }
        return false;
    }

    public void incrementCount() {
        count.incrementAndGet();
    }

    public long getSleepTime() {
        return CongestionSim.getSleepTimeFromMap(subTree);
    }
}
