package cmg.tools.ffs.util.exec;

/**
 * JMX view of ChangeableThreadPoolExecutor. A changed allowed count takes effect between tasks,
 * and the average queue time is in milliseconds.
 */
public interface ChangeableThreadPoolExecutorMBean {

    /** Current worker states. H = onHold, R = Running etc */
    public String getWorkerStates();

    /** The max number of allowed workers in the pool. */
    public void setAllowedWorkers(long allowed);

    /** The current number of workers in the pool. */
    public long getExistingWorkers();

    /** The current number of active workers in the pool */
    public long getActiveWorkers();

    /** The number of workers allowed to run. */
    public long getAllowedWorkers();

    /** The current number of queued tasks. */
    public int getQueueSize();

    /** Change the queue capacity. It will otherwise keep the size. */
    public void setTaskQueueCapacity(int size) throws InterruptedException;

    /** Returns the queue capacity. */
    public int getTaskQueueCapacity();

    /** How many more tasks can be queued before the queue is full */
    public int getRemainingCapacity();

    /** Time measured in ms that tasks are waiting in queue. */
    public double getAvgQueueTime();
}
