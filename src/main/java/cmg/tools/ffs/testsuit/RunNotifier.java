/*
 * Fans each test event out to every registered listener, in the order they were added. The
 * copy-on-write set ignores duplicate listeners. It also iterates over a snapshot, so a listener
 * may add or remove listeners while an event is being delivered without causing a
 * ConcurrentModificationException.
 */
package cmg.tools.ffs.testsuit;

import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArraySet;

public class RunNotifier {

    private final CopyOnWriteArraySet<AbstractRunNotifierListener> listners = new CopyOnWriteArraySet<AbstractRunNotifierListener>();

    public RunNotifier(AbstractRunNotifierListener... notifier) {
        listners.addAll(Arrays.asList(notifier));
    }

    public void fireTestStarted(Description description) {

        for (AbstractRunNotifierListener listner : listners) {
            listner.notifyTestStarted(description);
        }
    }

    public void fireTestAssumptionFailed(Failure failure) {
        for (AbstractRunNotifierListener listner : listners) {
            listner.notifyTestAssumptionFailed(failure);
        }
    }

    public void fireTestFailure(Failure failure) {
        for (AbstractRunNotifierListener listner : listners) {
            listner.notifyTestFailure(failure);
        }
    }

    public void fireTestFinished(Description description) {
        for (AbstractRunNotifierListener listner : listners) {
            listner.notifyTestFinished(description);
        }
    }

    public void fireTestAborted(Description description) {
        for (AbstractRunNotifierListener listner : listners) {
            listner.notifyTestAborted(description);
        }
    }
    
    public void updateDescription(Description description) {
        for (AbstractRunNotifierListener listner : listners) {
            listner.updateDescription(description);
        }
    }

    public void addListner(AbstractRunNotifierListener listner) {
        this.listners.add(listner);
    }

    /**
     * Takes Object, so any value can be passed; one that was never added is simply ignored.
     */
    public void removeListner(Object listner) {
        this.listners.remove(listner);
    }
}
