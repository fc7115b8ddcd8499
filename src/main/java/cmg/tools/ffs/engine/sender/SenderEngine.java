/*
 * Runs a single dispatch loop that takes results from the model handler, registers them with the
 * result manager, waits for a throttling slot when the item type is outgoing, and submits an
 * ItemProcessor to the shared executor. Results whose condition fails are marked ignored and
 * reported at once, and pause items are registered but never submitted. Counters and nanosecond
 * totals are exposed through the MBean getters and the Agent measuring points. shutdown only acts
 * once run has set the flag; it then blocks until run has shut down the executor and notified the
 * mutex.
 */
package cmg.tools.ffs.engine.sender;

import cmg.tools.ffs.engine.ManagerV3;
import cmg.tools.ffs.engine.measuring.MeasuringPoint;
import cmg.tools.ffs.engine.request.Item;
import cmg.tools.ffs.engine.result.ResultInstance;
import cmg.tools.ffs.engine.throttling.ThrottlingWatcherInterface;
import cmg.tools.ffs.management.Agent;
import cmg.tools.ffs.util.ReflectionHelper;
import cmg.tools.ffs.util.SystemProperties;
import cmg.tools.ffs.util.exec.FFSExecutorService;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Takes the items to execute from the model handler and hands them to the worker threads,
 * throttled by the TPS limit.
 */
public class SenderEngine implements Runnable, SenderEngineMBean {
	
	private final Logger logger;
	/**
	 * Volatile because shutdown clears it from another thread while the loop in run reads it.
	 */
	private volatile boolean shallRun;
	private final Object mutex = new Object();
	/**
	 * These counters are changed only inside process, on the dispatch thread, and are read by the
	 * MBean getters.
	 */
	private int processingStarted = 0;
	private int processingDone = 0;
	private int waitType = 0;
	private int outsyncType = 0;
	private int outAsyncType = 0;
	private int notSent = 0;
	/**
	 * Shared with every ItemProcessor, each of which adds the nanoseconds its item took to
	 * process.
	 */
	private AtomicLong workersExecutionTimeNano = new AtomicLong(0);
	private AtomicLong engineGetItemTime = new AtomicLong(0);
	private AtomicLong enginePutTaskTime = new AtomicLong(0);
	private AtomicLong engineThrottleWaitTime = new AtomicLong(0);
	private final ThrottlingWatcherInterface throttlingWatcher;
	private final ManagerV3 manager;
	private final FFSExecutorService executorService;
	public final String activityName = "SenderEngine";

	/**
	 * @param manager 
	 * @param executorService
	 */
	public SenderEngine(ManagerV3 manager, FFSExecutorService executorService) {
		logger = Logger.getLogger("ffs.logfile"); //$NON-NLS-1$
		this.manager = manager;
		this.throttlingWatcher = createThrottleWatcher();
		this.executorService = executorService;
		shallRun = false;
		
		Agent.registerActivityMonitoring(activityName, this);
		Agent.register("type=Activities,name=SenderThreads,measurment=executionMs", new MeasuringPoint(workersExecutionTimeNano) {
			public long getValue() {
				return super.getValue() / 1000000; //nanoseconds -> milliseconds
			}
		});
		Agent.register("type=Activities,name=SenderThreads,measurment=executionPerThreadMs", new MeasuringPoint(workersExecutionTimeNano) {
			public long getValue() {
				long nanoExecution = super.getValue();
				int threads = SystemProperties.WORKER_THREADS.readAsInteger();
				// The division is done on longs before the double conversion, e.g. 2,500,000,000
				// ns over 4 threads gives 625 ms; a WORKER_THREADS value of 0 throws
				// ArithmeticException.
				double executionPerThreadMs = nanoExecution / threads / 1000000; //nanoseconds -> milliseconds
				return (long) executionPerThreadMs;
			}
		});
		Agent.register("type=Activities,name=SenderThreads,measurment=utilization%", new MeasuringPoint(workersExecutionTimeNano) {
			public long getValue() {
				long nanoExecution = super.getValue();
				int threads = SystemProperties.WORKER_THREADS.readAsInteger();
				// Same per-thread milliseconds as the point above; this point differs only in
				// getValuePerUnit, which divides the base per-unit value by 10.
				return (long)((double)(nanoExecution / threads / 1000000)); //nanoseconds -> milliseconds
			}
			@Override
			public double getValuePerUnit() {
				return super.getValuePerUnit() / 10.0;
			}
		});

		Agent.register("type=Activities,name=SenderEngine,measurment=getItemTime", new MeasuringPoint(engineGetItemTime) {
			public long getValue() {
				return super.getValue() / 1000000; //nanoseconds -> milliseconds
			}
		});

		Agent.register("type=Activities,name=SenderEngine,measurment=putTaskTime", new MeasuringPoint(enginePutTaskTime) {
			public long getValue() {
				return super.getValue() / 1000000; //nanoseconds -> milliseconds
			}
		});
		Agent.register("type=Activities,name=SenderEngine,measurment=throttleWaitTime", new MeasuringPoint(engineThrottleWaitTime) {
			public long getValue() {
				return super.getValue() / 1000000; //nanoseconds -> milliseconds
			}
		});
	}

	private ThrottlingWatcherInterface createThrottleWatcher() {
		String throttlingClass = SystemProperties.THROTTLING_WATCHER.readAsString();
		// The property must name a ThrottlingWatcherInterface implementation, otherwise the cast
		// throws ClassCastException in the constructor.
		ThrottlingWatcherInterface instance = (ThrottlingWatcherInterface) ReflectionHelper.instantiate(throttlingClass);
		return instance;
	}

	/**
	 * @param result
	 */
	private void process(ResultInstance result) {
		// Counted before any waiting, so started minus done shows an item still in progress, for
		// example one blocked in waitSlot.
		processingStarted ++;
		
		if (result.shallBeSent()) {
			//Add result to ResultManager
			manager.getResultManager().addResult(result);
			
			Item.ITEM_TYPE requestType = result.getItem().getRequestType();
			
			//Throttling, count off tokens if message are sent out on wire
			if (requestType.isOutgoing()) {
				try {
					long nanoTime = System.nanoTime();
					// Blocks until the watcher grants a slot; if interrupted, the wait ends early
					// and the item is still dispatched.
					throttlingWatcher.waitSlot();
					engineThrottleWaitTime.addAndGet(System.nanoTime() - nanoTime);
				} catch (InterruptedException e) {
					//break
				}
			}
			
			//Count
			switch (requestType) {
				case WAIT: waitType ++; break;
				case OUT_SYNC: outsyncType ++; break;
				case OUT_ASYNC: outAsyncType ++; break;
			}
			
			// Pause-items are not executed
			if (requestType != Item.ITEM_TYPE.PAUSE) {
				// A RejectedExecutionException from here skips the processingDone increment and is
				// handled in run.
				executorService.execute(createRunnableForResult(result));
			} 
		} else { //shall not be sent, report as ignored
			notSent ++;
			// Ignored results never reach the executor, so they are started, marked and reported
			// here.
			result.start();
			StringBuilder message = new StringBuilder();
			message.append("The request, R");
			message.append(result.getItem().getParentRequestID());
			message.append(", does not match this request condition, this request is not sent.");
			result.markAsIgnored(message.toString());
			manager.getResultManager().reportResult(result);
		}
		processingDone ++;
	}
	
	private ItemProcessor createRunnableForResult(ResultInstance result) {
		return new ItemProcessor(result, manager, workersExecutionTimeNano);
	}

	/**
	 * This will trigger loading of the current values in ThrottlingWatcher
	 */
	public void load() {
		throttlingWatcher.load();
	}

	/**
	 * Set transactions per sec
	 */
	public void setTPS(float limit) {
		throttlingWatcher.setThrottlingLimit(limit);
		logger.fine("*** Setting TPS to "+limit); //$NON-NLS-1$
	}
	
	/**
	 * @return  current transactions per sec
	 */
	public float getTPS() {
		return throttlingWatcher.getThrottlingLimit();
	}
	
	/**
	 * Shutdown the dispatch thread and wait until it has stopped
	 */
	public void shutdown() throws SecurityException {
		// Before run has started the flag is false, so this returns without waiting.
		if (shallRun) {
			synchronized (mutex) {
				shallRun = false;
				
				try {
					// The flag is cleared while holding the mutex, and run notifies only under the
					// same mutex, so the notify cannot happen before this wait releases the lock.
					mutex.wait();
				} catch (InterruptedException e) {
					//OK
				}
			}
		}
	}
	
	@Override
	public void run() {
		shallRun = true;
		// The flag is set first so that a shutdown during this wait is seen as soon as the loop
		// starts.
		manager.awaitForStart();
		
		while (shallRun) {
			try {
				long nanoTime = System.nanoTime();
				ResultInstance next = manager.getModelHandler().getItemToExecute();
				engineGetItemTime.addAndGet(System.nanoTime() - nanoTime);
				
				if (next != null) {
					nanoTime = System.nanoTime();
					process(next);
					enginePutTaskTime.addAndGet(System.nanoTime() - nanoTime);
				} else {
					// With no item ready, the loop yields or sleeps 10 ms instead of spinning.
					if (SystemProperties.YIELD_IN_SENDERENGINE.readAsBoolean()) {
						Thread.yield();
					} else {
						Thread.sleep(10);
					}
				}
			} catch (RejectedExecutionException ree) {
				// A rejected submission is printed and the loop goes on to the next item.
				ree.printStackTrace();
			} catch (Exception e) {
				logger.log(Level.WARNING, "ERROR while processing the item, cause: \""+e.getMessage()+"\" ("+e.getClass().getName()+")", e);
				// Any other failure aborts the manager, but the loop keeps running until shutdown
				// clears the flag.
				manager.abort();
			}
		}
		
		Logger logger = Logger.getLogger("ffs.logfile"); //$NON-NLS-1$
		
		try {
			executorService.shutdown();
			if (manager.logDebug()) {
				logger.fine("*** Shutting down working threads, will wait maximum 10 seconds..."); //$NON-NLS-1$
			}
			// Waits at most 10 seconds; the notify below follows whether or not the workers
			// finished.
			executorService.awaitTermination(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			//OK
		}
		
		synchronized(mutex) {
			// Wakes the thread blocked in shutdown.
			mutex.notify();
		}
	}

	@Override
	public int getProcessingStarted() {
		return processingStarted;
	}

	@Override
	public int getProcessingDone() {
		return processingDone;
	}

	@Override
	public int getOutsyncType() {
		return outsyncType;
	}

	@Override
	public int getOutAsyncType() {
		return outAsyncType;
	}

	@Override
	public int getNotSent() {
		return notSent;
	}
}
