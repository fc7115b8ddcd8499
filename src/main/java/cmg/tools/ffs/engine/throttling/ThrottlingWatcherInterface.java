package cmg.tools.ffs.engine.throttling;

/**
 * This Interface is intended to be implemented by an Interface or Service
 * which has a SEND- or PROCESSING-Feature, which needs to be slowed down.
 */

public interface ThrottlingWatcherInterface
{
    /**
     * The implementations here call load() on first use of waitSlot() or setThrottlingLimit(), so
     * callers need not call it. Calling it again resets the limit to the default.
     */
    public void load(); // registers the monitoring beans and sets the default values
    /** This Procedure must be called in the Moment before peforming an atomic operation
     * and is THE internal handler to control the max-pace of operations to be made.
     * The throttling limit is the number of calls to waitSlot() which can be
     * made in one second; the caller is blocked until the next slot is available.
     */ 
    public void waitSlot() throws InterruptedException;
    /** Sets the throttling limit, the maximum number of calls to {@code waitSlot()} per second,
       *  therewith the value is used as restriction how quick atomic operations are allowed
       *  to happen at the calling class.
       */
    public void setThrottlingLimit(float limit);
    /** Returns the current throttling limit, the maximum number of calls to {@code waitSlot()} per second,
       *  therewith the value is used as restriction how quick atomic operations are allowed
       *  to happen at the calling class.
       */
    public float getThrottlingLimit();

}
