/*
 * Runs tasks on a pool of worker threads whose allowed count can be raised or lowered while it
 * runs. execute stamps each task with its enqueue time and puts it into a bounded blocking queue,
 * and worker threads poll that queue and run the tasks. Both sides hold the read lock of a
 * read-write lock while doing so, and only replacing the queue takes the write lock. The atomic
 * counters tie the parts together: allowedWorkers is the target, activeWorkers counts workers not
 * on hold, and existingWorkers counts threads whose run loop has not ended. A worker above the
 * target parks itself between tasks, and createOrWakeupThreads wakes parked workers before
 * creating new threads. shutdown stops every worker, and the last exiting worker releases the
 * latch that awaitTermination waits on.
 */
package cmg.tools.ffs.util.exec;

import cmg.tools.ffs.engine.measuring.MeasuringPoint;
import cmg.tools.ffs.engine.measuring.MeasuringPointMs;
import cmg.tools.ffs.management.Agent;
import cmg.tools.ffs.util.Average;
import cmg.tools.ffs.util.NamedThreadFactory;

import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * JMX Accessible ThreadPool.<br>
 * The number of allowed workers can be changed on the fly. Workers above the allowed number are put on hold
 * between tasks, and held workers are woken up again before new threads are created.<br/>
 * The ChangeableThreadPoolExecutor is JMX accessible and therefore useful
 * for monitoring the ThreadPool.<br/>
 * It measures the queue time of each task and the time all threads spend in the execution of tasks.
 */
public class ChangeableThreadPoolExecutor implements FFSExecutorService,ChangeableThreadPoolExecutorMBean {

    private static final int RUNNING      = 0;
    private static final int ONHOLD       = 1;
    private static final int STOPPED      = 2;
    /**
     * Volatile so that workers looping on it see the STOPPED written by shutdown without further
     * locking.
     */
    private volatile int     poolRunState = RUNNING;

    /**
     * The read lock is shared by producers and consumers, since the queue is thread safe by
     * itself; only createTaskQueue takes the write lock, so a swap waits until no thread is
     * offering or polling, including workers in their 10-second poll.
     */
    private ReentrantReadWriteLock                rwLockQueue = new ReentrantReadWriteLock();
    private BlockingQueue<TimedEntry<Runnable>> queue;
    /**
     * Entries are nanoseconds from getDiff, and getAvg divides by 1,000,000 to report
     * milliseconds, e.g. an average of 2,500,000 ns reads as 2.5.
     */
    private Average<Number>          queueTimeAvg      = new Average<Number>(1000) {
                                                          public double getAvg() {
                                                              return super.getAvg() / 1000000d;
                                                          }
                                                      };
    private ConcurrentLinkedQueue<Thread>                   threadPool        = new ConcurrentLinkedQueue<Thread>();
    private ConcurrentLinkedQueue<Worker>                                  workerPool        = new ConcurrentLinkedQueue<Worker>();
    /**
     * Workers that put themselves on hold in checkAllowedToRun; createOrWakeupThreads polls from
     * here before creating any new thread.
     */
    private ConcurrentLinkedQueue<Worker>                                  onholdWorkers     = new ConcurrentLinkedQueue<Worker>();
    private ThreadFactory                                     threadFactory;

    private AtomicLong                              startedTasks           = new AtomicLong(0);
    private AtomicLong                              doneTasks              = new AtomicLong(0);
    private AtomicLong                              allowedWorkers         = new AtomicLong(
                                                                                   0);
    /**
     * Incremented by createWorker and by a worker resuming from hold, decremented by a worker
     * going on hold.
     */
    private AtomicLong                              activeWorkers          = new AtomicLong(
                                                                                   0);
    /**
     * Incremented once per created thread and decremented once when its run loop exits; reaching
     * zero releases doneLatch.
     */
    private AtomicLong                              existingWorkers        = new AtomicLong(
                                                                                   0);
    /**
     * Sum in nanoseconds of the time every worker spent inside task.run, failed tasks included.
     */
    private AtomicLong                              totalTimeInExecution   = new AtomicLong(
                                                                                   0);
    private CountDownLatch                          doneLatch              = new CountDownLatch(1);

    private int taskQueueCapacity;

    /**
     * @param threads Number of workers that are allowed to run.
     * @param taskQueue Number of tasks that can be queued.
     * @param threadFactory Threadfactory used to create internal threads.
     */
    public ChangeableThreadPoolExecutor(int threads, int taskQueue, ThreadFactory threadFactory) {
        // Must be set before createOrWakeupThreads, which calls createWorker and thus the factory;
        // with threads = 4 the first call sees diff 4 - 0 and starts four workers.
        this.threadFactory = threadFactory;
        try {
            createTaskQueue(taskQueue);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        allowedWorkers.set(threads);
        createOrWakeupThreads();

        // Register with the management agent:
        String name = "ThreadFactory";
        if (threadFactory instanceof NamedThreadFactory) {
            // Names become e.g. "type=ThreadPool,name=io" for a NamedThreadFactory group "io",
            // else "type=ThreadPool,name=ThreadFactory".
            name = ((NamedThreadFactory) threadFactory).getGroupName();
        }
        String subName = "type=ThreadPool,name=" + name;
        Agent.register(subName, this);
        Agent.register(subName + ",measurment=executionMs", new MeasuringPointMs(totalTimeInExecution));
        Agent.register(subName + ",measurment=executionPerThreadMs", new MeasuringPoint(totalTimeInExecution) {
            @Override
            public long getValue() {
                long nanoExecution = super.getValue();
                // The divisions run on longs before the double conversion, so fractions are
                // dropped: 5,000,000,000 ns over 2 active workers gives 2500 ms; Math.max keeps
                // the divisor at 1 when no worker is active.
                double executionPerThreadMs = nanoExecution / Math.max(1, activeWorkers.get()) / 1000000L;
                return (long) executionPerThreadMs;
            };
        });

        Agent.register(subName + ",measurment=utilization%", new MeasuringPoint(totalTimeInExecution) {
            @Override
            public long getValue() {
                long nanoExecution = super.getValue();
                return (long) (double) (nanoExecution / Math.max(1, activeWorkers.get()) / 1000000L);
            };

            @Override
            public double getValuePerUnit() {
                // Scales the parent's per-unit value down by a factor of ten.
                return super.getValuePerUnit() / 10.0;
            };
        });
        Agent.register(subName + ",measurment=startedTasks", new MeasuringPoint(startedTasks));
        Agent.register(subName + ",measurment=doneTasks", new MeasuringPoint(doneTasks));
        Agent.register(subName + ",measurment=startedTasks", new MeasuringPoint(startedTasks));
    }

    private void createTaskQueue(int taskQueue) throws InterruptedException {
        rwLockQueue.writeLock().lock();
        try {
            // Capacity and queue are written together under the write lock, so no reader sees one
            // without the other.
            this.taskQueueCapacity = taskQueue;
            queue = new LinkedBlockingQueue<TimedEntry<Runnable>>(taskQueue);
        } finally {
            rwLockQueue.writeLock().unlock();
        }
    }

    @Override
    public String getWorkerStates() {
        StringBuilder     sb = new StringBuilder("");
        // One character per worker in workerPool order, e.g. "RRH" for two running and one held;
        // shutdown drains workerPool, so afterwards the string is empty.
        for (Worker w : workerPool) {
            switch (w.getState()) {
            case Worker.RUNNING:
                sb.append("R");
                break;
            case Worker.ONHOLD:
                sb.append("H");
                break;
            case Worker.STOPPED:
                sb.append("S");
                // falls through: stopped workers are also marked with "x"
            default:
                sb.append("x");
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Sets the number of Worker objects that are allowed to execute concurrently.<br>
     * This is useful as a run-time "knob" which lets you balance load between jobs.<br>
     * For example, if running a SEDA stage with many queued events you might set
     * allowed=1 to limit resources.
     * 
     * @param allowed the number of workers allowed to run
     */
    public void setAllowedWorkers(long allowed) {
        allowedWorkers.set(allowed);
        // Raising the value fills the gap at once; lowering it does nothing here, as each worker
        // over the target notices in checkAllowedToRun before its next task and holds itself.
        createOrWakeupThreads();
    }

    private void createOrWakeupThreads() {
        // E.g. allowed 5 and active 3 give two passes, each waking a held worker or creating one;
        // zero or a negative difference creates nothing. A woken worker adds itself to
        // activeWorkers only when it resumes, while createWorker counts at once.
        long diff = allowedWorkers.get() - activeWorkers.get();
        for (int i = 0; i < diff; i++) {
            Worker worker = onholdWorkers.poll();
            if (worker != null) {
                worker.wakeupIfOnHold();
            } else {
                createWorker();
            }
        }
    }

    @Override
    /** @inheritDoc */
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return doneLatch.await(timeout, unit);
    }

    @Override
    /** @inheritDoc */
    public void execute(Runnable command) {
        try {
            putInQueue(command);
        } catch (InterruptedException e) {
            throw new RejectedExecutionException("Runnable rejected because the calling thread got interrupted.",
                    e);
        }
        // With no active worker, e.g. after allowed was set to 0, the calling thread drains the
        // queue itself, including tasks queued by other callers, and any exception from a task
        // reaches the caller.
        if (activeWorkers.get() <= 0) {
            // There are no active workers.
            TimedEntry<Runnable> e;
            while ((e = queue.poll()) != null) {
                queueTimeAvg.put(e.getDiff());
                Runnable r = e.getEntry();
                startedTasks.incrementAndGet();
                r.run();
                doneTasks.incrementAndGet();
            }
        }
    }

    private void putInQueue(Runnable command) throws InterruptedException {
        boolean inserted = false;
        // Each round waits up to 2 s for the read lock and then up to 2 s for room, so a full
        // queue blocks the caller until room appears; only an interrupt ends the wait, which
        // execute turns into a RejectedExecutionException.
        while (!inserted) {
            if (rwLockQueue.readLock().tryLock(2, TimeUnit.SECONDS)) {
                try {
                    inserted = queue.offer(new TimedEntry<Runnable>(command), 2, TimeUnit.SECONDS);
                } finally {
                    rwLockQueue.readLock().unlock();
                }
            } else {
                System.out.println("ChangeableThreadPoolExecutor.putInQueue(), could not get read lock.");
            }
        }
    }

    @Override
    public ExecutorService getExecutorService() {
        throw new NullPointerException("Can not get the executor service.");
    }

    @Override
    public Queue<?> getQueue() {
        rwLockQueue.readLock().lock();
        try {
            // Returns the queue current at the call; a later capacity change replaces it with a
            // new instance.
            return queue;
        } finally {
            rwLockQueue.readLock().unlock();
        }
    }

    @Override
    /** @inheritDoc */
    public void shutdown() {
        // Worker loops leave after their current pass; queued tasks stay in the queue and are not
        // run by workers.
        poolRunState = STOPPED;
        Worker w;
        while ((w = workerPool.poll()) != null) {
            w.shutdown();
        }
        // With no worker at all, none would release the latch.
        if (existingWorkers.get() <= 0) {
            doneLatch.countDown();
        }
    }

    private void createWorker() {
        Worker worker = new Worker();
        Thread thread = threadFactory.newThread(worker);
        // The thread is set before start so that interupt always has a target.
        worker.thread = thread;
        workerPool.add(worker);
        threadPool.add(thread);
        thread.start();
        activeWorkers.incrementAndGet();
        existingWorkers.incrementAndGet();
    }

    private Runnable getTask() throws InterruptedException {
        rwLockQueue.readLock().lock();
        try {
            // Waits at most 10 s; on a null result the worker loop comes back around and rechecks
            // its run states, so hold and stop changes are noticed even when no tasks arrive.
            TimedEntry<Runnable> e = queue.poll(10, TimeUnit.SECONDS);
            if (e == null) {
                return null;
            }
            queueTimeAvg.put(e.getDiff());
            return e.getEntry();
        } finally {
            rwLockQueue.readLock().unlock();
        }
    }

    private void notifyWorkerIsDone() {
        // Called exactly once per worker, on leaving its run loop, so the latch opens when the
        // last one leaves.
        if (existingWorkers.decrementAndGet() <= 0) {
            doneLatch.countDown();
        }
    }

    private class Worker implements Runnable {
        static final int RUNNING    = 0;
        static final int ONHOLD     = 1;
        static final int STOPPED    = 2;

        /**
         * Holds a fetched task until it has run; a task already held is never replaced by a new
         * fetch.
         */
        Runnable         task       = null;
        volatile int     taskRunState = RUNNING;
        Object      onholdMutex = new Object();
        /**
         * Lets a wake-up sent before the worker reaches wait still count, so it then skips the
         * wait.
         */
        private boolean  wakeupPending = false; // guarded by onholdMutex
        /**
         * Held only while a task runs, which lets shutdown tell a busy worker from an idle one.
         */
        private final ReentrantLock workerRunLock = new ReentrantLock();
        Thread           thread;
        private long     timeInExecution = 0;

        public Worker() {
        }

        public int getState() {
            return taskRunState;
        }

        public Worker(Runnable task) {
            this.task = task;
        }

        @Override
        public void run() {
            taskRunState = RUNNING;
            /* We run until we're shutdown */
            while (poolRunState == RUNNING) {
                try {
                    if (taskRunState == STOPPED) {
                        break;
                    }
                    checkAllowedToRun();
                    if (taskRunState == RUNNING) {
                        if (aquireTaskIfNeeded()) {
                            executeTask();
                        }
                    } else if (taskRunState == ONHOLD) {
                        waitWhileOnHold();
                    }
                } catch (InterruptedException e) {
                    // Interrupted: re-check the run states.
                }
            }
            notifyWorkerIsDone();
        }

        private void waitWhileOnHold() throws InterruptedException {
            synchronized (onholdMutex) {
                // An interrupt skips the increment. The worker stays ONHOLD and uncounted, and it
                // waits again unless it has been stopped. A wake-up that came before the wait is
                // not lost.
                if (!wakeupPending) {
                    onholdMutex.wait();
                }
                wakeupPending = false;
            }
            // Once woken the worker counts itself active again; if still over the target, the next
            // pass may hold it again.
            activeWorkers.incrementAndGet();
            taskRunState = RUNNING;
        }

        public void wakeupIfOnHold() {
            synchronized (onholdMutex) {
                // Flag and notify share the monitor with the waiter, so a worker not yet waiting
                // sees the flag instead.
                wakeupPending = true;
                onholdMutex.notifyAll();
            }
        }

        private void checkAllowedToRun() {
            while (true) {
                long oldv = activeWorkers.get();
                // E.g. allowed 2 and active 4: one worker moves 4 to 3 and holds, another 3 to 2
                // and holds, and a third sees 2 <= 2 and runs on; a failed compareAndSet retries
                // with the fresh value, so no two workers claim the same slot.
                if (oldv <= allowedWorkers.get()) {
                    // Not more active workers than allowed.
                    break;
                }
                long newv = oldv - 1;
                // When compareAndSet sets the new value the loop breaks.
                if (activeWorkers.compareAndSet(oldv, newv)) {
                    taskRunState = ONHOLD;
                    // The state is set here and the actual wait happens in waitWhileOnHold on the
                    // next pass.
                    onholdWorkers.add(this);
                    break;
                }
            }

        }

        private void executeTask() {
            // Held for the whole task, so interuptIfIdle's tryLock fails meanwhile and a running
            // task is not interrupted by shutdown.
            workerRunLock.lock();
            long nanos = System.nanoTime();
            try {
                startedTasks.incrementAndGet();
                task.run();
                doneTasks.incrementAndGet();
            } catch (Throwable t) {
                System.err.println("Uncaught throwable in " + getClass().getCanonicalName());
                t.printStackTrace();
            } finally {
                // Cleared in finally so the next pass fetches a new task even after a failure.
                task = null;
                nanos = System.nanoTime() - nanos;
                timeInExecution += nanos;
                totalTimeInExecution.addAndGet(nanos);
                workerRunLock.unlock();
            }
        }

        public void shutdown() {
            taskRunState = STOPPED;
            interuptIfIdle();
        }

        private void interuptIfIdle() {
            // Succeeds only when no task is running, or reentrantly on the worker's own thread;
            // the interrupt then ends a poll or an on-hold wait.
            if (workerRunLock.tryLock()) {
                try {
                    interupt();
                } finally {
                    workerRunLock.unlock();
                }
            }
        }

        private void interupt() {
            // Skips self-interrupt when shutdown runs on the worker's own thread, e.g. from within
            // a task.
            if (thread != Thread.currentThread()) {
                thread.interrupt();
            }
        }

        private boolean aquireTaskIfNeeded() throws InterruptedException {
            if (task == null) {
                task = getTask();
            }
            return task != null;
        }

    }

    @Override
    public String getStatusString() {
        return null;
    }

    @Override
    public long getAllowedWorkers() {
        return allowedWorkers.get();
    }

    @Override
    public long getActiveWorkers() {
        return activeWorkers.get();
    }

    @Override
    public long getExistingWorkers() {
        return existingWorkers.get();
    }

    @Override
    public int getQueueSize() {
        // Reads the current queue without the lock.
        return queue.size();
    }

    @Override
    public int getRemainingCapacity() {
        return queue.remainingCapacity();
    }

    public int getTaskQueueCapacity() {
        return taskQueueCapacity;
    }

    @Override
    public void setTaskQueueCapacity(final int size) throws InterruptedException {
        // The change runs on its own thread named "TaskQueueCapacity-changer", and the caller then
        // receives a RuntimeException even though the change proceeds.
        new Thread(new Runnable() { 
            @Override
            public void run() {
                try {
                    _setTaskQueueCapacity(size);
                } catch (InterruptedException e) {
                    System.err.println("ChangeableThreadPoolExecutor.setTaskQueueCapacity(...).new Runnable() {...}.run()");e.printStackTrace();
                }
                
            }
        } , "TaskQueueCapacity-changer").start();
        throw new RuntimeException("This might take time. Forking into another Thread...");

    }
    
    @Override
    public double getAvgQueueTime() {
        return queueTimeAvg.getAvg();
    }
    
    private void _setTaskQueueCapacity(final int size) throws InterruptedException {
        // From the swap on, execute and getTask use the new queue, so entries left in the old one
        // run only after being moved here.
        BlockingQueue<TimedEntry<Runnable>> oldQueue = queue;
        createTaskQueue(size);
        // The read lock makes a further swap wait until this move has finished.
        rwLockQueue.readLock().lock();
        try {
            TimedEntry<Runnable> entry;
            while ((entry = oldQueue.poll()) != null) {
                // Entries keep their original timestamp. put waits for room, so entries beyond
                // the new capacity wait for the workers instead of being dropped.
                queue.put(entry);
            }
        } finally {
            rwLockQueue.readLock().unlock();
        }
    }

    /**
     * Stamps System.nanoTime at creation; getDiff called at dequeue gives the nanoseconds the
     * entry spent queued.
     */
    public static class TimedEntry<T> {
        private final T    entry;
        private long nanoTime;

        public TimedEntry(T entry) {
            this.entry = entry;
            nanoTime = System.nanoTime();
        }

        public T getEntry() {
            return entry;
        }

        public long getDiff() {
            return System.nanoTime() - nanoTime;
        }
    }

}
