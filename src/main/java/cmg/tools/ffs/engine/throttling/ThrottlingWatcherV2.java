package cmg.tools.ffs.engine.throttling;

import cmg.tools.ffs.engine.measuring.MeasuringPoint;
import cmg.tools.ffs.engine.measuring.MeasuringPointMs;
import cmg.tools.ffs.management.Agent;
import cmg.tools.ffs.util.SystemProperties;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Nanosecond variant using System.nanoTime(). A backlog from idle time is capped at
 * THROTTLINGv2_ITEMS_BEHIND items instead of being dropped.
 */
public class ThrottlingWatcherV2 implements ThrottlingWatcherMXBean,
    ThrottlingWatcherInterface {
  private float throttlingLimit;
  private final Object mutex = new Object();
  private int intervalState = 0;
  private long nextExec_nanos = System.nanoTime();
  private long interval_nanos;

  private AtomicLong delaySum = new AtomicLong(0L);

  private AtomicLong currentDelay = new AtomicLong();
  private AtomicLong actualDelay = new AtomicLong();
  
  private volatile boolean isLoaded = false;
  private long MAX_VALUE = Long.MAX_VALUE;

  public synchronized void load() {
    // Loaded once, even when waitSlot() and setThrottlingLimit() both find it unloaded.
    if (isLoaded) return;
    this.isLoaded = true;
    try {
      setThrottlingLimit(MAX_VALUE);
    } catch (Exception e) {
    } // dummy try around setting default values
    Agent.registerActivityMonitoring("ThrottlingWatcher", this);
    Agent
        .register(
            "type=Activities,name=ThrottlingWatcher,measurment=currentDelay",
            new MeasuringPoint(currentDelay));
    Agent.register(
        "type=Activities,name=ThrottlingWatcher,measurment=delaySumMs",
        new MeasuringPointMs(delaySum));
    Agent.register(
        "type=Activities,name=ThrottlingWatcher,measurment=actualDelay",
        new MeasuringPointMs(actualDelay));
  }

  /**
   * 
   * Must be called each time before one key piece of work is done. At most
   * getThrottlingLimit() slots are passed per second. It will block the
   * caller until a slot becomes available. If THROTTLINGv2_ITEMS_BEHIND is
   * set, a backlog from idle times is compensated only up to that number of
   * items.
   * <p>
   * If {@link #setThrottlingLimit(float)} changes the throttlingLimit, pending
   * (sleeping) calls to {@link #waitSlot()} are woken up and get a slot that
   * matches the rate of the new configured throttling limit.
   * <p>
   * A limit of zero switches throttling off.
   */
  public void waitSlot() throws InterruptedException {
    if (!isLoaded) {
      load();
    } // in any case: configure default values via SystemProperties

    if (throttlingLimit == 0)
      return;

    long delay;

    int currentIntervalState = 0;

    do { // loop: we may have waited across a limit change, so take a new
      // slot with the new interval
      synchronized (mutex) {
        long now = System.nanoTime();

        // Advances from the previous slot, not from now. After idle time the delay turns negative
        // and callers pass without waiting.
        nextExec_nanos += interval_nanos;

        delay = nextExec_nanos - now;

        // Example: interval 10 ms, limit of 5 items and a delay of -80 ms. This gives diff -50 ms,
        // so about five further calls pass at once. With the property at 0 or below, the backlog
        // is unbounded.
        if (SystemProperties.THROTTLINGv2_ITEMS_BEHIND.readAsInteger() > 0 && delay < 0) {
          // keep the backlog to at most the configured number of items
         long diff = Math.max(delay, -interval_nanos*SystemProperties.THROTTLINGv2_ITEMS_BEHIND.readAsInteger());
         nextExec_nanos = now + diff;
        }
        
        currentIntervalState = intervalState;

        currentDelay.set(delay); // OK to not sync - values are
        // independent enough

        if (delay > 0) {
          // delaySum adds the requested wait in ns. actualDelay adds the measured time, which
          // includes early wake-ups.
          delaySum.addAndGet(delay);
          // Splits ns for wait(long, int). Example: 2500000 ns gives 2 ms plus 500000 ns.
          long timeout = (long) (delay / 1E6);
          int nanos = (int) (delay % 1E6);
          
          long nanoTime = System.nanoTime();
          mutex.wait(timeout, nanos);
          actualDelay.addAndGet(System.nanoTime() - nanoTime);
        }
      }
    } while (currentIntervalState != intervalState);
  } // end of waitSlot

  /**
   * 
   * @return maximum number of calls to waitSlot() per second.
   */
  public float getThrottlingLimit() {
    return throttlingLimit;
  }

  /**
   * Allows to (re)configure the maximum number of calls to waitSlot() per
   * second.
   * 
   * @param limit
   *          maximum number of calls to waitSlot() per second.
   */

  public void setThrottlingLimit(float limit) {
    if (!isLoaded) {
      load();
    } // in any case - make sure the values are loaded at startup
    if (limit > MAX_VALUE)
      limit = MAX_VALUE;
    // Negative limits become 0, which switches throttling off.
    if (limit < 0) {
      limit = 0;
    }
    throttlingLimit = limit;

    long tmp_interval_nanos = 0;
    long tmp_nextExec_nanos = 0;
    if (limit > 0) {
      // Example: limit 4 gives 250000000 ns. Limit Long.MAX_VALUE gives 0, so no waiting.
      tmp_interval_nanos = (long) ((1f / limit) * 1E9f);
      tmp_nextExec_nanos = System.nanoTime() + tmp_interval_nanos;
    }

    synchronized (mutex) {
      interval_nanos = tmp_interval_nanos;
      nextExec_nanos = tmp_nextExec_nanos;
      intervalState++;
      mutex.notifyAll(); // to reactivate the one who is locked above uppon
      // EVERY change of the throttlingLimit
    }
  }

  public long getInterval_millis() {
    return 0; // not supported in V2
  }

  public long getInterval_nanos() {
    return interval_nanos;
  }
}
