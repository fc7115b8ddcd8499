/*
 * Runs submitted Runnables on a pool of worker threads and retunes the allowed pool size from
 * measured throughput. execute puts tasks on a bounded queue that workers poll with a 10-second
 * timeout. startObserver launches a thread that every 500 ms samples completed tasks per
 * millisecond into a 10-entry average; every 2000 ms, adapt shifts allowedWorkers by a step
 * between -4 and 4, clamped to the minimum and maximum. Workers above the allowed count put
 * themselves on hold until updateAllowedWorkers wakes them or creates new ones. shutdown stops the
 * workers, and awaitTermination waits until the last worker leaves its loop.
 */
package cmg.tools.ffs.util.exec;

import cmg.tools.ffs.util.Average;
import cmg.tools.ffs.util.SystemProperties;

import java.text.DecimalFormat;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

/**
 * An alternative threadpool executor, that is more adaptable to the number of
 * worker threads.
 */
public class AdaptableThreadPoolExecutor implements FFSExecutorService, Runnable {
  private static final int nanoToMilli = 1000000;

  private static final int RUNNING = 0;

  private static final int ONHOLD = 1;

  private static final int STOPPED = 2;

  /**
   * This shared stop flag is read by the observer loop and by every worker loop; it is volatile so
   * a shutdown from another thread is seen.
   */
  private volatile int poolRunState = RUNNING;

  private BoundArrayBlockingQueue queue;

  private ConcurrentLinkedQueue<Thread> threadPool = new ConcurrentLinkedQueue<Thread>();

  private ConcurrentLinkedQueue<Worker> workerPool = new ConcurrentLinkedQueue<Worker>();

  private ConcurrentLinkedQueue<Worker> onholdWorkers = new ConcurrentLinkedQueue<Worker>();

  private int maximumThreads;

  private int minimumThreads;

  private ThreadFactory threadFactory;

  private AtomicLong startedTasks = new AtomicLong(0);

  private AtomicLong doneTasks = new AtomicLong(0);

  /**
   * Target number of running workers; adapt moves it and checkAllowedBoundries clamps it.
   */
  private AtomicLong allowedWorkers = new AtomicLong(0);

  /**
   * Counts running workers: it goes up when a worker is created or woken and down when a worker
   * goes on hold.
   */
  private AtomicLong activeWorkers = new AtomicLong(0);

  /**
   * Counts worker threads inside run; when it reaches zero, the done latch is released.
   */
  private AtomicLong existingWorkers = new AtomicLong(0);

  private AtomicLong totalTimeInExecution = new AtomicLong(0);

  private long lastExecution = 0;

  private CountDownLatch doneLatch = new CountDownLatch(1);

  private int observIntervall = 500;

  private long lastTime = System.nanoTime();

  private long lastDone = 0;

  private Average<Double> avgWP = new Average<Double>(10);

  private long adaptIntervall = 2000;

  private long lastAdaptTime = System.nanoTime();

  private double lastAdaptWp = 0;

  private double highestWp = 0;

  private int lastChange = 0;

  /**
   * Signed step size for the next adjustment, which adapt keeps within -4..4.
   */
  private int direction = 0;

  /**
   * DecimalFormat is not thread-safe, so each thread gets its own instance.
   */
  private ThreadLocal<DecimalFormat> df = new ThreadLocal<DecimalFormat>() {

    @Override
    protected DecimalFormat initialValue() {
      return new DecimalFormat("0.0000");
    }
  };

  public AdaptableThreadPoolExecutor(int threads, int taskQueue, int maximumThreads, int minimumThreads, ThreadFactory threadFactory) {
    this.maximumThreads = maximumThreads;
    this.minimumThreads = minimumThreads;
    this.threadFactory = threadFactory;
    this.queue = new BoundArrayBlockingQueue(taskQueue);
    this.allowedWorkers.set(threads);
    // The initial threads start right away; the observer runs only after startObserver is called.
    fillUpThreadPool(threads);

  }

  public void startObserver() {
    new Thread(this, "AdaptableThreadPoolExecutor Observer").start();
  }

  public void run() {
    // An exception in one cycle is printed and the loop continues until shutdown.
    while (poolRunState == RUNNING) {
      try {
        Thread.sleep(observIntervall);
        observe();
        adapt();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private String showWorkerStates() {
    StringBuilder sb = new StringBuilder("WorkerPool:");
    int nrR = 0;
    int nrH = 0;
    int nrS = 0;
    for (Worker w : workerPool) {
      switch (w.getState()) {
      case Worker.RUNNING:
        nrR++;
        break;
      case Worker.ONHOLD:
        nrH++;
        break;
      case Worker.STOPPED:
        // Each stopped or unknown-state worker adds an x before the counts.
        sb.append("x");
        nrS++;
        break;
      default:
        sb.append("x");
      }
    }
    sb.append(" R:").append(nrR);
    sb.append(" H:").append(nrH);
    sb.append(" S:").append(nrS);
    return sb.toString();
  }

  private void adapt() {
    // Until a nonzero average exists, adapt only records it and changes nothing.
    if (lastAdaptWp == 0) {
      lastAdaptWp = this.avgWP.getAvg();
      return;
    }
    // The long division drops sub-millisecond parts before the value becomes a double.
    double time = ((System.nanoTime() - lastAdaptTime) / nanoToMilli);
    if (time >= adaptIntervall) {
      double wp = this.avgWP.getAvg();//work per ms
      // This ratio to the best throughput seen is only logged; because highestWp starts at 0, the
      // first value is infinite.
      double ratio = wp / highestWp;
      long old = allowedWorkers.get();
      boolean doUpdate = true;
        double lastRatio = wp / lastAdaptWp;
        // Example: lastAdaptWp 2.0 and wp 1.8 give lastRatio 0.9, so a direction of 2 becomes 1
        // and one worker is still added; a direction of 0 would become 1.
        if (lastRatio < 0.95) {
          //change direction
          if (direction > 0) {
            direction--;
          } else {
            direction++;
          }
        } else if (lastRatio > 1.05) {
          //same direction with extra step
          if (direction > 0) {
            direction++;
          } else {
            direction--;
          }
        } else {
          //last ratio >=0.95 && <=1.05
          //same direction
          if (direction == 0) {
            direction--;
          }
        }
        if (direction > 4) {
          direction = 4;
        }
        if (direction < -4) {
          direction = -4;
        }
        if (doUpdate) {
          // The direction is used as the delta, so repeated gains lead to larger steps.
          updateAllowedWorkers(direction);
        }
      if (wp > highestWp) {
        highestWp = wp;
      }
      String updateStr = "";
      if (doUpdate) {
        updateStr = " changing from " + old + " to " + allowedWorkers.get() + " direction: " + direction;
      }
      println("AdaptableThreadPoolExecutor.adapt(), " +
          showWorkerStates() + " wp: " + df.get().format(wp) + " lastratio: " + df.get().format(lastRatio) + " bestratio: " +
          df.get().format(ratio) + updateStr);
      lastAdaptTime = System.nanoTime();
      lastAdaptWp = this.avgWP.getAvg();

    }

  }

  private void updateAllowedWorkers(long delta) {
    allowedWorkers.addAndGet(delta);
    checkAllowedBoundries();

    // Only growth is acted on here; when the allowed count falls, surplus workers notice it in
    // checkAllowedToRun and put themselves on hold.
    long diff = allowedWorkers.get() - activeWorkers.get();
    if (diff > 0) {
      for (int i = 0; i < diff; i++) {
        // An on-hold worker is reused before a new thread is created.
        Worker worker = onholdWorkers.poll();
        if (worker != null) {
          //onhold worker exists, wake up
          worker.wakeupIfOnHold();
        } else {
          //No onhold workers, create one
          createWorker();
        }
      }
    }
  }

  private void checkAllowedBoundries() {
    if (allowedWorkers.get() < minimumThreads) {
      allowedWorkers.set(minimumThreads);
    } else if (allowedWorkers.get() > maximumThreads) {
      allowedWorkers.set(maximumThreads);

    }
  }

  private void observe() {
    long nanoTimeObserve = System.nanoTime();
    // Whole-millisecond interval since the last sample; workps is the number of tasks completed
    // per millisecond over that interval.
    double time = ((nanoTimeObserve - lastTime) / nanoToMilli);
    long done = this.doneTasks.get();
    long completedtasks = done - lastDone;
    double workps = ((double) completedtasks / time);
    long totalTIE = this.totalTimeInExecution.get();
    double execTime = time / ((totalTIE - lastExecution) / nanoToMilli);
    // Feeds the 10-sample average that adapt reads.
    avgWP.put(workps);
    lastDone = done;
    lastTime = nanoTimeObserve;
    lastExecution = totalTIE;
  }

  public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
    // Returns false if the timeout passes before every worker thread has left its run loop.
    return doneLatch.await(timeout, unit);
  }

  public void execute(Runnable command) {
    //put task in queue
    try {
      // Blocks while the queue is full, because BoundArrayBlockingQueue.put waits for room.
      this.queue.put(command);
    } catch (InterruptedException e) {
      // The interrupt flag is restored before rejecting, so callers still see the interrupt.
      Thread.currentThread().interrupt();
      throw new RejectedExecutionException("Interrupted while queuing the task.", e);
    }
    // With no active workers, the caller drains the whole queue itself, including tasks queued by
    // other threads, and counts them like worker tasks.
    if (activeWorkers.get() <= 0) {
      //no active workers, process the queue in the calling thread
      Runnable r = null;
      while ((r = this.queue.poll()) != null) {
        startedTasks.incrementAndGet();
        r.run();
        doneTasks.incrementAndGet();
      }
    }
  }

  public ExecutorService getExecutorService() {
    // Always throws, because this executor has no backing ExecutorService.
    throw new NullPointerException("Can not get the executor service.");
  }

  public Queue<Runnable> getQueue() {
    return this.queue;
  }

  public void shutdown() {
    this.poolRunState = STOPPED;
    Worker w;
    // Polling empties workerPool, so status strings after shutdown list no workers.
    while ((w = this.workerPool.poll()) != null) {
      w.shutdown();
    }
  }


  private void fillUpThreadPool(int initialSize) {
    for (int i = 0; i < initialSize; i++) {
      createWorker();
    }
  }

  private void createWorker() {
    Worker worker = new Worker();
    // The worker gets its thread reference before start so that shutdown can interrupt it.
    Thread thread = threadFactory.newThread(worker);
    worker.thread = thread;
    workerPool.add(worker);
    threadPool.add(thread);
    thread.start();
    // A worker counts as active from creation, before its thread runs; existingWorkers is
    // incremented only inside run.
    activeWorkers.incrementAndGet();
  }

  private Runnable getTask() throws InterruptedException {
    // Returns null after 10 seconds without work; the worker loop treats that as nothing to run
    // and tries again.
    return this.queue.poll(10, TimeUnit.SECONDS);
  }

  private void notifyIfAllDone() {
    // Called as each worker exits. The latch opens once the count reaches zero, and counting down
    // a latch that is already open has no effect.
    if (existingWorkers.get() <= 0) {
      doneLatch.countDown();
    }
  }

  private class Worker implements Runnable {
    /**
     * Kept across loop passes; aquireTaskIfNeeded sets it and it is cleared after each execution.
     */
    Runnable task = null;
    public static final int RUNNING = 0;
    public static final int ONHOLD = 1;
    public static final int STOPPED = 2;
    volatile int taskRunState = RUNNING;
    Object onholdMutex = new Object();//for waking up sleeping ONHOLD workers
    private boolean wakeupPending = false;//guarded by onholdMutex
    private final ReentrantLock workerRunLock = new ReentrantLock();//for interrupting only idle workers (not waiting)
    Thread thread;
    private long timeInExecution = 0;

    public Worker() {
    }

    public int getState() {
      return taskRunState;
    }

    public Worker(Runnable task) {
      this.task = task;
    }

    public void run() {
      existingWorkers.incrementAndGet();
      taskRunState = RUNNING;
      // Each pass leaves if the worker is stopped, goes on hold if the worker is above the allowed
      // count, and otherwise fetches and runs one task. An interrupt only restarts the pass, so
      // the state checks run again.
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
        }
      }
      existingWorkers.decrementAndGet();
      notifyIfAllDone();
    }

    private void waitWhileOnHold() throws InterruptedException {
      synchronized (onholdMutex) {
        // An interrupt here skips the re-increment, leaving the worker ONHOLD for the next loop
        // pass. A wake-up that came before the wait is not lost.
        if (!wakeupPending) {
          onholdMutex.wait();
        }
        wakeupPending = false;
      }
      // Rejoins the active count after waking, matching the decrement made in checkAllowedToRun.
      activeWorkers.incrementAndGet();
      taskRunState = RUNNING;
    }

    public void wakeupIfOnHold() {
      synchronized (onholdMutex) {
        wakeupPending = true;
        onholdMutex.notifyAll();
      }
    }

    private void checkAllowedToRun() {
      long newv, oldv;
      // The compare-and-set loop lets only as many workers go on hold as the active count exceeds
      // the allowed count. For example, with 5 active and 3 allowed, two workers decrement and the
      // third sees 3 and keeps running.
      do {
        oldv = activeWorkers.get();
        if (oldv > allowedWorkers.get()) {
          newv = oldv - 1;
        } else {
          return;//we are done, toRun
        }
      } while (!activeWorkers.compareAndSet(oldv, newv));//while we can not atomically decrement
      taskRunState = ONHOLD;
      onholdWorkers.add(this);
    }


    private void executeTask() {
      workerRunLock.lock();
      long nanos = System.nanoTime();
      try {
        startedTasks.incrementAndGet();
        // Any throwable from the task is printed and swallowed so the worker thread survives.
        task.run();
        doneTasks.incrementAndGet();
      } catch (Throwable t) {
        System.err.println("Uncaught throwable in " + this.getClass().getCanonicalName());
        t.printStackTrace();
      } finally {
        // Clearing the task makes the next pass fetch a new one.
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
      // tryLock fails while a task is executing, so a busy worker is not interrupted and stops
      // only after its task, at the next state check.
      if (workerRunLock.tryLock()) {
        try {
          interupt();
        } finally {
          workerRunLock.unlock();
        }
      }
    }

    private void interupt() {
      if (thread != Thread.currentThread()) {
        thread.interrupt();
      }
    }

    private boolean aquireTaskIfNeeded() throws InterruptedException {
      // A non-null task is kept, so a new task is fetched only after the previous one has run.
      if (task == null) {
        task = getTask();
      }
      return task != null;
    }


  }


  public String getStatusString() {
    // Builds a status line with the per-state worker counts and the current average throughput.
    double wp = this.avgWP.getAvg();//work per ms
    return showWorkerStates() + " wp: " + df.get().format(wp);
  }

  private void println(String str){
    // Logs only when the ADAPTABLETP_PRINT system property reads true.
    if(SystemProperties.ADAPTABLETP_PRINT.readAsBoolean()){
      System.out.println(str);
    }
  }
}
