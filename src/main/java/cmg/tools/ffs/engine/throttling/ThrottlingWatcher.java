package cmg.tools.ffs.engine.throttling;

import cmg.tools.ffs.engine.measuring.MeasuringPoint;
import cmg.tools.ffs.management.Agent;
import cmg.tools.ffs.util.SystemProperties;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Paces waitSlot() callers to at most throttlingLimit slots per second. The next slot time is kept
 * as whole milliseconds plus a sub-millisecond nanosecond remainder.
 */
public class ThrottlingWatcher implements ThrottlingWatcherMXBean, ThrottlingWatcherInterface {
  private float   throttlingLimit;
  private final Object mutex = new Object();
  private int intervalState=0;
  private long nextExec_millis=System.currentTimeMillis();
  /**
   * Remainder of the next slot time in nanoseconds, kept in [0, 1000000) by the roll-over in
   * waitSlot().
   */
  private int nextExec_nanos=0;
  private long interval_millis;
  private int  interval_nanos;

  private AtomicLong delaySum = new AtomicLong(0L);

  private volatile boolean isLoaded = false;
  private long MAX_VALUE = Long.MAX_VALUE;

  public synchronized void load() {
    // Loaded once, even when waitSlot() and setThrottlingLimit() both find it unloaded.
    if (isLoaded) return;
    // Set before setThrottlingLimit() so that call sees isLoaded and does not come back into
    // load().
    this.isLoaded = true;
    try {
      setThrottlingLimit(MAX_VALUE);
    } catch (Exception e) {
    } // dummy try around setting default values
    Agent.registerActivityMonitoring("ThrottlingWatcher", this);
    // delaySum is overwritten on each slot, so it shows the most recent delay in ms, not a total.
    Agent.register("type=Activities,name=ThrottlingWatcher,measurment=delaySumMs", new MeasuringPoint(delaySum));
  }

  /**
   * 
   * Must be called each time before one key piece of work is done. At most
   * getThrottlingLimit() slots are passed per second. It will block the caller until a
   * slot becomes available. Unless KEEP_PERFECT_INTERVALL is set, idle times are NOT
   * compensated; an accumulated backlog is dropped.
   * <p>
   * If {@link #setThrottlingLimit(float)} changes the throttlingLimit, pending (sleeping) calls to
   * {@link #waitSlot()} are woken up and get a slot that matches the rate of the new configured throttling limit.
   * <p>
   * A limit of zero switches throttling off.
   */
  public void waitSlot() throws InterruptedException {
    if (!isLoaded) {
      load();
    } // in any case: configure default values via SystemProperties

    // Only exactly zero skips throttling; this check runs before the mutex is taken.
    if (throttlingLimit == 0) return;

    long slot_millis;
    int slot_nanos;
    long delay;

    int currentIntervalState=0;

    do { // loop: we may have waited across a limit change, so take a new slot with the new interval
    synchronized (mutex) {
      long now = System.currentTimeMillis();
        slot_millis=now;
        slot_nanos=0;

        // Once the next slot lies in the past, it restarts one interval after now, so idle time
        // never lets callers run ahead. With KEEP_PERFECT_INTERVALL the slots keep their grid and
        // late callers pass without waiting until they catch up.
        if (!SystemProperties.KEEP_PERFECT_INTERVALL.readAsBoolean() && nextExec_millis < now) { // we have to eradicate accumulated backlog
          nextExec_millis = slot_millis + interval_millis;
          nextExec_nanos = slot_nanos + interval_nanos;
        } else {
          nextExec_millis += interval_millis;
          nextExec_nanos += interval_nanos;
          // roll to next millisecond
          if (nextExec_nanos >= 1000000) {
            nextExec_nanos -= 1000000;
            nextExec_millis += 1;
          }
        }

        // Whole milliseconds only; the nanosecond remainder affects later slots but not this wait.
        delay = nextExec_millis-now; // may be negative -> we are lagging behind

        // Snapshot taken so that a limit change during the wait can be detected.
        currentIntervalState = intervalState;

        delaySum.set(delay); // OK to not sync - values are independent enough

      if (delay > 0) {
        // wait() releases the mutex, so other callers and setThrottlingLimit() can run;
        // notifyAll() there ends the wait early.
        mutex.wait(delay);
      }
    }
    } while (currentIntervalState!=intervalState);
  } // end of waitSlot

  /**
   * 
   * @return maximum number of calls to waitSlot() per second.
   */
  public float getThrottlingLimit() {
    return throttlingLimit;
  }

  /**
   * Allows to (re)configure the maximum number of calls to waitSlot() per second.
   * @param limit
   *          maximum number of calls to waitSlot() per second.
   */

  public void setThrottlingLimit(float limit) {
    if (!isLoaded) {
      load();
    } // in any case - make sure the values are loaded at startup
    if (limit > MAX_VALUE)
      limit = MAX_VALUE;

    throttlingLimit = limit;

    long intervalTotalNanos = 0;
    int tmp_nanos = 0;
    long tmp_millis = 0;
    long tmp_nextExec_millis = 0;
    int tmp_nextExec_nanos = 0;
    if (throttlingLimit > 0) {
      // Example: limit 3 gives 333333333 ns, that is 333 ms plus 333333 ns. The default
      // Long.MAX_VALUE gives 0, so slots pass without delay until a real limit is set.
      intervalTotalNanos = (long) (1E9f / throttlingLimit);
      tmp_nanos = (int) (intervalTotalNanos % 1000000);
      tmp_millis = intervalTotalNanos / 1000000;
      tmp_nextExec_millis = System.currentTimeMillis()+tmp_millis;
      tmp_nextExec_nanos = tmp_nanos;
    }

    // All slot fields change together under the mutex. intervalState is bumped so that waiting
    // callers take a fresh slot.
    synchronized (mutex) {
      interval_nanos = tmp_nanos;
      interval_millis = tmp_millis;
      nextExec_millis = tmp_nextExec_millis;
      nextExec_nanos = tmp_nextExec_nanos;
      intervalState++;
      mutex.notifyAll(); // to reactivate the one who is locked above uppon EVERY change of the throttlingLimit
    }
  }

  public long getInterval_millis() {
    return interval_millis;
  }

  public long getInterval_nanos() {
    return interval_nanos;
  }
}
