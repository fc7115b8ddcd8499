/*
 * Creates model instances for one model of a traffic slot and routes each instance's later steps
 * to a worker executor or a delayed executor. In parallel mode, run() loops taking semaphore
 * permits and calling createWorker. In sequential mode, run() returns at once, and getFromQueue
 * creates a worker whenever the queue is empty. Creation stops when the slot's shared common-times
 * counter reaches the times limit or the duration passes; shallRun then turns false. The manager
 * then waits until the done count reaches the created count and the queue is empty, after which
 * done() reports to the handler and slot and shuts down both executors.
 */
package cmg.tools.ffs.engine.model;

import cmg.tools.ffs.AbstractFramework;
import cmg.tools.ffs.engine.measuring.Measuring;
import cmg.tools.ffs.engine.result.ResultInstance;
import cmg.tools.ffs.management.Agent;
import cmg.tools.ffs.util.LogHelper;
import cmg.tools.ffs.util.NamedThreadFactory;
import cmg.tools.ffs.util.SystemProperties;
import cmg.tools.ffs.util.exec.BoundAndUnboundBlockingVIPQueue;
import cmg.tools.ffs.util.exec.FFSExecutorService;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OutgoingQueueManager implements Runnable, OutgoingQueueManagerMBean {
	private final Logger logger = Logger.getLogger("ffs.logfile");

	private BoundAndUnboundBlockingVIPQueue<ResultInstance> modelOutgoingQueue;
	private Model model;

	private final FFSExecutorService executor;
	/**
	 * Two-thread executor for steps that have a request delay; on rejection the handler logs and
	 * blocks until the task fits on the pool's own queue, and an interrupt while waiting drops the
	 * task after logging it.
	 */
	private ScheduledExecutorService delayedExecutor = new ScheduledThreadPoolExecutor(2,
			new NamedThreadFactory("DelayedExecutor", "DelayedWorker"), new RejectedExecutionHandler() {
				public void rejectedExecution(Runnable task, ThreadPoolExecutor pool) {
					LogHelper.std.log(Level.SEVERE,
							"Delayed executors queue is full! Will wait for some space to be avalible.");
					try {
						pool.getQueue().put(task);

					} catch (InterruptedException e) {
						LogHelper.std
								.log(Level.SEVERE,
										"Got interupted while waiting for space in Delayed executor queue to get avalible.",
										e);
					}
				}
			});
	private ModelHandler modelHandler;

	/**
	 * Turned false by shutdown, abort or the limit check in internalCheckIfDone; this ends the run
	 * loop and stops further creation.
	 */
	private boolean shallRun = true;
	private boolean parallelMode = false;
	private AtomicBoolean isDone = new AtomicBoolean(false);
	private AtomicInteger activeWorkers = new AtomicInteger(0);
	/**
	 * Holds maxWorkers permits: run takes one per creation attempt, and workerIsDone gives it back
	 * once the worker has built its instance.
	 */
	private Semaphore avbWorkers;

	/**
	 * Number of workers created so far; it also serves as each QueueWorker's sequence number and
	 * is compared against doneWork in isWorkDone.
	 */
	private int createdWork = 0;
	private AtomicLong doneWork = new AtomicLong(0L);
	private Thread thread;
	private final int slotseq;
	/**
	 * Monitor that waitUntilWorkIsDone waits on; modelInfoIsDone and done() notify it.
	 */
	private Object notifyonupdate = new Object();
	private TrafficSlotModel trafficSlotModel;

	/**
	 * The duration limit is measured from this construction time.
	 */
	private long startTime = System.currentTimeMillis();
	private int maxWorkers;

	public OutgoingQueueManager(TrafficSlotModel trafficSlotModel, int slotseq, FFSExecutorService workerExecutor,
			ModelHandler modelHandler, BoundAndUnboundBlockingVIPQueue<ResultInstance> outgoingQueue, int maxWorkers,
			boolean parallel) {
		this.parallelMode = parallel;
		this.model = trafficSlotModel.getModel();
		this.trafficSlotModel = trafficSlotModel;
		this.executor = workerExecutor;
		// A value of zero or less means no bound, e.g. 0 becomes Integer.MAX_VALUE permits.
		this.maxWorkers = maxWorkers > 0 ? maxWorkers : Integer.MAX_VALUE;
		avbWorkers = new Semaphore(this.maxWorkers);
		this.slotseq = slotseq;
		this.modelHandler = modelHandler;
		modelOutgoingQueue = outgoingQueue;
		Agent.register(trafficSlotModel.getAgentName() + ",queuemanager=" + model.getModelName(), this);
	}

	public ModelHandler getModelHandler() {
		return modelHandler;
	}

	public boolean addToQueue(ResultInstance result, boolean forcePut) {
		try {
			if (forcePut) {
				modelOutgoingQueue.vipPut(result);
			} else {
				modelOutgoingQueue.put(result);
			}
			return true;
		} catch (InterruptedException e) {
			throw new RuntimeException("Can't continue result wasn't added to the queue!", e);
		}
	}

	/**
	 * In sequential mode the timeout is forced to 0, so polling never blocks; an empty queue
	 * triggers one worker creation and a second poll, which can still return null if the worker
	 * has not queued anything yet.
	 */
	public ResultInstance getFromQueue(int timeout) throws InterruptedException {
		if (!parallelMode) {
			// ParallelMode is not relevant don't set a timeout
			timeout = 0;
		}
		ResultInstance result = pollFromQueue(timeout);
		if (result == null && !parallelMode && syncCreateWorker()) {
			result = pollFromQueue(timeout);
		}
		return result;
	}

	private ResultInstance pollFromQueue(int timeout) throws InterruptedException {
		// A timeout of zero or less uses the non-blocking poll, which returns null on an empty
		// queue.
		if (timeout > 0) {
			return modelOutgoingQueue.poll(timeout, TimeUnit.MILLISECONDS);
		} else {
			return modelOutgoingQueue.poll();
		}
	}

	public BoundAndUnboundBlockingVIPQueue<ResultInstance> getQueue() {
		return modelOutgoingQueue;
	}

	/**
	 * Schedules the modelInfo to the correct executor
	 * 
	 * @param modelInfo the model instance to continue
	 * @param result the previous result, holding the request delay
	 */
	public void processNextInModel(ModelInstance modelInfo, ResultInstance result) {
		// Finished instances are skipped. With BLOCK_THREAD_ON_DELAY the calling thread sleeps
		// through the delay, and the step then runs on the worker executor; otherwise a delay of
		// 250 is scheduled 250 ms later, and a delay of zero or less runs at once. An interrupt
		// only cuts the sleep short.
		if (!modelInfo.isDone()) {
			long delay = result.getRequestDelay();
			ReQueueWorker worker = new ReQueueWorker(modelInfo, result, this);
			if (SystemProperties.BLOCK_THREAD_ON_DELAY.readAsBoolean()) {
				try {
					if (delay > 0) {
						Thread.sleep(delay);
					}
				} catch (InterruptedException e) {
					// If this thread is interrupted it will only affect the
					// modelinfo
				}
				delay = 0;
			}
			if (delay <= 0) {
				executor.execute(worker);
			} else {
				delayedExecutor.schedule(worker, delay, TimeUnit.MILLISECONDS);
			}
		}
	}

	/**
	 * Called when a worker has created its modelInfo
	 */
	private void workerIsDone(QueueWorker queueWorker) {
		// The permit is returned only while fewer than maxWorkers are available, so the count
		// never rises above its starting value.
		activeWorkers.decrementAndGet();
		if (avbWorkers.availablePermits() < maxWorkers) {
			avbWorkers.release();
		}
	}

	public void modelInfoIsDone(ModelInstance modelInfo) {
		// Removal from the handler's map acts as the guard: a second report for the same instance
		// number finds nothing and throws.
		ModelInstance removedModelInfo = modelHandler.removeFromModelInfoMap(modelInfo.getModelInfoNumber());
		if (removedModelInfo == null) {
			throw new RuntimeException("ModelInfo already reported. " + modelInfo);
		}
		doneWork.incrementAndGet();
		notifyDoneWaiter();
	}

	private void notifyDoneWaiter() {
		synchronized (notifyonupdate) {
			notifyonupdate.notifyAll();
		}
	}

	private void waitUntilWorkIsDone() {
		// The wait is timed at 10 s, so the condition is checked again even if a notify is missed;
		// an interrupt is printed and the loop goes on.
		while (!isWorkDone()) {
			synchronized (notifyonupdate) {
				try {
					notifyonupdate.wait(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private boolean isWorkDone() {
		// True once every created instance has been reported done and the queue is empty, e.g.
		// created 5, done 5, size 0.
		return doneWork.get() >= createdWork && modelOutgoingQueue.size() <= 0;
	}

	public void shutdown() {
		// The interrupt wakes run from tryAcquire; run then still waits for outstanding work
		// before calling done().
		shallRun = false;
		try {
			if (thread != null) {
				thread.interrupt();
			}
		} catch (SecurityException se) {
			// ignore on shutdown
		}
	}

	public void run() {
		if (!parallelMode) {
			// queue manager should only run in parallel mode.
			return;
		}
		thread = Thread.currentThread();
		while (shallRun) {
			try {
				// The 3 s timeout makes the loop check shallRun again even when all permits are in
				// use. When no worker is created, the permit goes straight back (capped at
				// maxWorkers).
				if (avbWorkers.tryAcquire(3, TimeUnit.SECONDS)) {
					if (!createWorker() && avbWorkers.availablePermits() < maxWorkers) {
						avbWorkers.release();
					}
				}
			} catch (InterruptedException e) {
				logger.log(Level.FINE, "Interrupted while acquiring worker.", e);
			}
		}
		waitUntilWorkIsDone();
		done();
		thread = null;
	}

	private void done() {
		// compareAndSet lets the body run once even if run, syncCreateWorker and abort all reach
		// it. The slot is notified before the executors stop, and waiters are woken last.
		if (!isDone.get() && isDone.compareAndSet(false, true)) {
			modelHandler.trafficSlotModelDone(trafficSlotModel);
			trafficSlotModel.modelIsDone(model);
			delayedExecutor.shutdownNow();
			executor.shutdown();
			notifyDoneWaiter();
		}
	}

	/**
	 * Method used when running in sequential mode
	 * 
	 * @return true if a worker was created
	 */
	private boolean syncCreateWorker() {
		boolean r = createWorker();
		// Sequential mode has no run loop, so this is where done() fires once the limit is reached
		// and all work is reported.
		if (shallRun == false && isWorkDone()) {
			done();
		}
		return r;
	}

	private boolean createWorker() {
		// While the handler already holds activeModels instances (e.g. limit 10, size 10), no
		// worker is made; the optional 10 ms sleep slows the caller's retry loop.
		if (trafficSlotModel.getActiveModels() > 0
				&& modelHandler.getModelInfoSize() >= trafficSlotModel.getActiveModels()) {
			if (SystemProperties.SLEEP_ON_ACTIVEMODELS.readAsBoolean()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} else {
			long commonTimes = trafficSlotModel.getCommonTimesCounter().get();
			if (!internalCheckIfDone(commonTimes)) {
				// The compareAndSet makes the times limit a total across every manager sharing the
				// slot counter; if another manager wins the race, this returns false and the
				// caller tries again. With times 100 and counter 99, this call takes the 100th
				// creation, and the next check sees 100 and stops.
				if (trafficSlotModel.getCommonTimesCounter().compareAndSet(commonTimes, commonTimes + 1)) {
					activeWorkers.incrementAndGet();
					QueueWorker worker = new QueueWorker(this, model, createdWork++);
					if (maxWorkers > 0) {
						executor.execute(worker);
					} else {
						worker.createModelInfo();
					}
					return true;
				}
			}
		}
		return false;
	}

	private boolean internalCheckIfDone(long commonTimes) {
		if (!shallRun) {
			return true;
		}
		long now = System.currentTimeMillis();
		// A limit of zero disables it, e.g. duration 60000 ends creation once 60 s have passed
		// since construction.
		if (((trafficSlotModel.getTimes() > 0) && (commonTimes >= trafficSlotModel.getTimes()))
				|| ((trafficSlotModel.getDuration() > 0) && (now - startTime >= trafficSlotModel.getDuration()))) {
			if (logger.isLoggable(Level.FINEST)) {
				StringBuilder str = new StringBuilder();
				str.append(this.getClass().getSimpleName() + "> I'm finished with " + model.getClass().getSimpleName()
						+ ":" + model.getModelName() + "@" + model.hashCode());
				str.append("\n\ttimes: ").append(trafficSlotModel.getTimes());
				str.append("\n\tcommontimes: ").append(commonTimes);
				str.append("\n\tcreatedWork: ").append(createdWork);
				str.append("\n\tduration: ").append(trafficSlotModel.getDuration());
				str.append("\n\tnow - starttime: ").append(now - startTime);
				logger.log(Level.FINEST, str.toString());

			}
			// Setting the flag here also ends the run loop and lets syncCreateWorker call done().
			shallRun = false;
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + model.getModelName() + ", avbW:" + avbWorkers.availablePermits()
				+ ", active:" + activeWorkers + ", created:" + createdWork + "]";
	}

	/*
	 * MBean implementations
	 */
	public long getTimes() {
		return trafficSlotModel.getTimes();
	}

	public long getDuration() {
		return trafficSlotModel.getDuration();
	}

	public long getActiveModels() {
		return trafficSlotModel.getActiveModels();
	}

	public int getModelInfoSize() {
		return modelHandler.getModelInfoSize();
	}

	public int getModelQueueSize() {
		return modelOutgoingQueue.size();
	}

	public long getModelVipQueueSize() {
		return modelOutgoingQueue.getExtraQueueSize();
	}

	public long getModelAvgJoeQueueSize() {
		return modelOutgoingQueue.getQueueSize();
	}

	public int getActiveWorkers() {
		return activeWorkers.get();
	}

	public int getAvbWorkers() {
		return avbWorkers.availablePermits();
	}

	/**
	 * Stops creation and calls done() at once, without waiting for outstanding instances to be
	 * reported.
	 */
	public void abort() {
		logger.log(AbstractFramework.DEBUG, "Starting to abort " + this);
		this.shallRun = false;
		this.maxWorkers = 0;
		done();
		logger.log(AbstractFramework.DEBUG, "Aborted" + this);
	}

	/**
	 * QueueWorker is used to create the modelInfo.
	 */
	public class QueueWorker implements Runnable {
		private OutgoingQueueManager queueManager;
		private Model model;
		private ModelInstance modelInfo;
		private int seqnr;

		public QueueWorker(OutgoingQueueManager manager, Model model, int seqnr) {
			this.queueManager = manager;
			this.model = model;
			this.seqnr = seqnr;
		}

		/**
		 * Only this path returns the permit; calling createModelInfo directly does not call
		 * workerIsDone.
		 */
		public void run() {
			createModelInfo();
			queueManager.workerIsDone(this);
		}

		public void createModelInfo() {
			// Namespace is slot sequence, model name and worker sequence, e.g. 2, "login", 7 gives
			// "2_login_7".
			String namespace = slotseq + "_" + model.getModelName() + "_" + seqnr;
			modelInfo = new ModelInstance(queueManager, namespace, model);
			trafficSlotModel.incrementModelsCreated();
			Measuring.incrementMeasurement("TrafficSlot", trafficSlotModel.getName());
			// The instance is registered before its first step so that modelInfoIsDone can later
			// remove it from the handler.
			queueManager.getModelHandler().addModelInfo(modelInfo);
			modelInfo.processNext(null);
		}

		public ModelInstance getModelInfo() {
			return modelInfo;
		}

	}

	/**
	 * Continues an existing instance from its previous result; the manager argument is not kept.
	 */
	public class ReQueueWorker implements Runnable {
		private ModelInstance modelInfo;
		private ResultInstance previousResult;

		public ReQueueWorker(ModelInstance modelInfo, ResultInstance previousResult,
				OutgoingQueueManagerMBean manager) {
			this.modelInfo = modelInfo;
			this.previousResult = previousResult;
		}

		@SuppressWarnings("deprecation")
		public void run() {
			modelInfo.processNext(previousResult);
		}
	}

	public String getModelName() {
		return model.getModelName();
	}
}
