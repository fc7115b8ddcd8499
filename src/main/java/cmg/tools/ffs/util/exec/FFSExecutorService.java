package cmg.tools.ffs.util.exec;

import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Executor that also exposes its queue, shutdown and termination waiting. The shutdown semantics,
 * whether queued tasks are kept or drained, are left to each implementation.
 */
public interface FFSExecutorService extends Executor {

    /**
     * @return the ExecutorService related to this instance
     */
    public ExecutorService getExecutorService();

    /** Returns the queue related to this instance */
    public Queue<?> getQueue();

    /**
     * Equivalent to ExecutorService.execute(Runnable) but may throw an
     * exception if the task was not stored or can not be executed now.
     * 
     * @see ExecutorService#execute(Runnable)
     */
    public void execute(Runnable command);

    /**
     * Shuts this service down make it so it will not execute more tasks.
     * Depending on the implementation it might keep the tasks already set to
     * the service and just drop new tasks that are added using
     * execute(Runnable) or it might drain any queued tasks.
     * 
     * @see ExecutorService#shutdownNow()
     */
    public void shutdown();

    /**
     * It should act as ExecutorService.awaitTermination(long, TimeUnit) and
     * block until the service is terminated. <br/>
     * This method is best implemented using an internal CountDownLatch that is
     * bound to the tasks queued.
     * 
     * @see ExecutorService#awaitTermination(long, TimeUnit)
     */
    public boolean awaitTermination(long timeout, TimeUnit unit)
            throws InterruptedException;

    /** Returns status about the ExecutorService */
    public String getStatusString();
}
