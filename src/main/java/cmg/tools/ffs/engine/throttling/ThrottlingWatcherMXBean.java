/*
 * Read and set access to the throttling limit and per-call interval.
 */
package cmg.tools.ffs.engine.throttling;

public interface ThrottlingWatcherMXBean {
  public float getThrottlingLimit();
  public void setThrottlingLimit(float limit);

  public long getInterval_millis();
  public long getInterval_nanos();
}
