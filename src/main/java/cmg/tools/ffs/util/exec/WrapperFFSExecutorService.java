package cmg.tools.ffs.util.exec;

import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Presents a plain ThreadPoolExecutor and the work queue it was built with as an
 * FFSExecutorService.
 */
public class WrapperFFSExecutorService implements FFSExecutorService {

    private final ThreadPoolExecutor executor;
    private final BlockingQueue<Runnable> queue;

    public WrapperFFSExecutorService(ThreadPoolExecutor executor, BlockingQueue<Runnable> queue) {
        this.executor = executor;
        this.queue = queue;
    }

    public ExecutorService getExecutorService() {
        return executor;
    }

    public Queue<?> getQueue() {
        return queue;
    }

    /**
     * Hands the task itself to the executor, so a priority queue orders the Runnables as given.
     */
    public void execute(Runnable command) {
        executor.execute(command);
    }

    public void shutdown() {
        executor.shutdown();
    }

    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return executor.awaitTermination(timeout, unit);
    }

    /** A plain pool has no status of its own to report. */
    public String getStatusString() {
        return null;
    }
}
