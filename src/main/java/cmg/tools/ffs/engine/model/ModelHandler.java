/*
 * Owns every model and runs them one traffic slot at a time. For each model in the current slot,
 * run builds a prioritised worker pool, an outgoing queue and an OutgoingQueueManager, and
 * registers that manager in a weight map keyed by cumulative weight. It then blocks until the slot
 * is consumed and advances. While weightedMapReady is set, sender threads call getItemToExecute,
 * which draws a queue at random by weight. load must run first, since it selects slot 0 and sets
 * shallRun.
 */
package cmg.tools.ffs.engine.model;

import cmg.tools.ffs.AbstractFramework;
import cmg.tools.ffs.engine.ManagerV3;
import cmg.tools.ffs.engine.ManagerV3Interface;
import cmg.tools.ffs.engine.measuring.Measuring;
import cmg.tools.ffs.engine.measuring.MeasuringPoint;
import cmg.tools.ffs.engine.measuring.MeasuringPointMs;
import cmg.tools.ffs.engine.result.ResultInstance;
import cmg.tools.ffs.management.Agent;
import cmg.tools.ffs.util.SystemProperties;
import cmg.tools.ffs.util.exec.BoundAndUnboundBlockingVIPQueue;
import cmg.tools.ffs.util.exec.FFSExecutorService;
import cmg.tools.ffs.util.exec.WeightMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ModelHandler implements ModelHandlerMBean, Runnable {
	private final ManagerV3Interface manager;
	private final Logger logger = Logger.getLogger("ffs.logfile");
	private volatile boolean shallRun;
	public final String activityName = "ModelHandler";
	/**
	 * Two-way name index; modelNameChange keeps both maps in step when a model is renamed.
	 */
	private final ConcurrentMap<String, Model> modelsByName = new ConcurrentHashMap<String, Model>();
	private final Map<Model, String> modelsByModel = new ConcurrentHashMap<Model, String>();
	/**
	 * Live model instances keyed by the number from nextModelInfoNr; entries leave through
	 * removeFromModelInfoMap.
	 */
	private final Map<Long, ModelInstance> modelInfoMap = new ConcurrentHashMap<Long, ModelInstance>();
	/**
	 * Slots in creation order; load and run walk them by index through currentTrafficSlotNumber.
	 */
	private final List<TrafficSlot> trafficSlots = new ArrayList<TrafficSlot>();
	private Map<Model, BoundAndUnboundBlockingVIPQueue<ResultInstance>> modelQueues = new ConcurrentHashMap<Model, BoundAndUnboundBlockingVIPQueue<ResultInstance>>();
	/**
	 * Keyed by each TrafficSlotModel's cumulative weight; getItemToExecute looks up a random draw
	 * below getMax here.
	 */
	private WeightMap<OutgoingQueueManager> weightMap = new WeightMap<OutgoingQueueManager>();
	/**
	 * True only between building a slot's managers and that slot being consumed; senders get null
	 * outside this window.
	 */
	private volatile boolean weightedMapReady = false;
	
	private TrafficSlot currentTrafficSlot;
	private int currentTrafficSlotNumber = 0;
	private Random randomGenerator;
	private AtomicLong modelInfoCreated = new AtomicLong(0);
	private AtomicLong itemsToBeExecuted = new AtomicLong(0);
	private AtomicLong waitTimeOnQueue = new AtomicLong(0);
	private ThreadPoolExecutor managerExecutor;
	private Map<Model, OutgoingQueueManager> modelOutgoingQueueManagers;

	public ModelHandler(ManagerV3Interface manager, int outgoingQueueSizes, FFSExecutorService executorService) {
		this.manager = manager;
		this.modelOutgoingQueueManagers = new ConcurrentHashMap<Model, OutgoingQueueManager>();
		this.randomGenerator = new Random(System.currentTimeMillis());
		// The wait counter is registered through MeasuringPointMs, while getItemToExecute adds
		// System.nanoTime differences to it.
		Agent.register("type=MeasuringPoints,group=ModelHandler,name=modelInfoCreated", new MeasuringPoint(modelInfoCreated));
		Agent.register("type=MeasuringPoints,group=ModelHandler,name=itemsToBeExecuted", new MeasuringPoint(itemsToBeExecuted));
		Agent.register("type=MeasuringPoints,group=ModelHandler,name=waitTimeOnQueue", new MeasuringPointMs(waitTimeOnQueue));

	}

	/**
	 * Pushes the slot's TPS to the sender engine. Null clears the current slot without changing
	 * the rate.
	 */
	private void setTrafficSlot(TrafficSlot trafficSlot) {
		this.currentTrafficSlot = trafficSlot;
		if (null != this.currentTrafficSlot) {
			this.manager.getSenderEngine().setTPS(this.currentTrafficSlot.getTPS());
		}
		if (null != trafficSlot) {
			Logger.getLogger("ffs.logfile").info("*** Slot changing to: " + trafficSlot.getName());
		}
	}

	public Model getNewModel() {
		Model model = new Model(this);
		// Default names use the current map size, so the first model is DefaultModelName_0.
		String modelName = "DefaultModelName_" + this.modelsByName.size();
		this.modelsByName.put(modelName, model);
		this.modelsByModel.put(model, modelName);
		// setModelName calls back into modelNameChange, which finds the stored name equal here and
		// does nothing.
		model.setModelName(modelName);
		return model;
	}

	public void modelNameChange(Model model) {
		if (this.modelsByModel.containsKey(model)) {
			// Re-keys only when the stored name differs. A model not registered through
			// getNewModel is ignored.
			if (!this.modelsByModel.get(model).equals(model.getModelName())) {
				this.modelsByName.remove(this.modelsByModel.get(model));
				this.modelsByModel.remove(model);
				this.modelsByName.put(model.getModelName(), model);
				this.modelsByModel.put(model, model.getModelName());
			}
		}
	}

	public Model doesModelExist(String modelName) {
		if (this.modelsByName.containsKey(modelName)) {
			return this.modelsByName.get(modelName);
		}
		return null;
	}

	public TrafficSlot getNewTrafficSlot() {
		// Names count from 1, so the first slot is "SLOT #1".
		TrafficSlot trafficSlot = new TrafficSlot("SLOT #" + (this.trafficSlots.size() + 1));
		this.trafficSlots.add(trafficSlot);
		return trafficSlot;
	}

	public List<TrafficSlot> getTrafficSlots() {
		return this.trafficSlots;
	}

	@Deprecated
	/**
	 * Replaced by getCurrentTrafficSlot.
	 */
	public TrafficSlot getWorkingSlot() {
		return currentTrafficSlot;
	}

	public TrafficSlotMBean getCurrentTrafficSlot() {
		return currentTrafficSlot;
	}

	public ResultInstance getItemToExecute() throws InterruptedException {
		if (!this.weightedMapReady) {
			return null;
		}
		int totalSlotWeight = this.weightMap.getMax();
		// Random.nextInt throws on a bound of zero or less, so an empty weight total returns null
		// instead. With a total of 10, the draw ranges from 0 to 9.
		if (totalSlotWeight <= 0) {
			return null;
		}
		int nextInt = this.randomGenerator.nextInt(totalSlotWeight);
		OutgoingQueueManager q = this.weightMap.get(nextInt);
		ResultInstance result = null;
		if (q != null) {
			Measuring.incrementMeasurement("Poll-from-queue", q.getModelName());
			long now = System.nanoTime();
			// Tries a poll with argument 0 first, and one with argument 10 only if that gave
			// nothing. The elapsed nanoseconds go to waitTimeOnQueue either way.
			result = q.getFromQueue(0);
			if (result == null) {
				result = q.getFromQueue(10);
			}
			waitTimeOnQueue.addAndGet(System.nanoTime() - now);
		}
		// If shutdown happened meanwhile, null is returned even when an item was taken from the
		// queue.
		return shallRun ? result : null;
	}

	public StringBuilder getQueueSizes() {

		StringBuilder sb = new StringBuilder();
		// Each entry prints as "(weight) name(queueSize:extraQueueSize), ".
		for (Map.Entry<Integer, OutgoingQueueManager> e : this.weightMap.entrySet()) {
			BoundAndUnboundBlockingVIPQueue<ResultInstance> queue = e.getValue().getQueue();
			sb.append("(").append(e.getKey()).append(") ");
			sb.append(queue.getName()).append("(").append(queue.getQueueSize()).append(":").append(queue.getExtraQueueSize()).append("), ");
		}
		return sb;
	}

	public void processNextInModel(ResultInstance result) {
		// Results without a model instance are ignored. Others go back to that instance's own
		// queue manager, which advances the model.
		ModelInstance modelInfo = result.getModelInfo();
		if (modelInfo != null) {
			OutgoingQueueManager oqm = modelInfo.getQueueManager();
			oqm.processNextInModel(modelInfo, result);
		}
	}

	public ModelInstance removeFromModelInfoMap(long modelInfoNumber) {
		return this.modelInfoMap.remove(modelInfoNumber);
	}

	public void addModelInfo(ModelInstance modelinfo) {
		// The pending-items counter grows by the instance's planned total before the instance
		// becomes visible in the map.
		incrementItemsToBeExecuted(modelinfo.getNrOfItemsToExecute());
		this.modelInfoMap.put(modelinfo.getModelInfoNumber(), modelinfo);
	}

	public long nextModelInfoNr() {
		return this.modelInfoCreated.getAndIncrement();
	}

	public boolean anySlotRunning() {
		return null != getCurrentTrafficSlot();
	}
	
	public long getItemsToBeExecuted() {
		return itemsToBeExecuted.get();
	}
	
	public void incrementItemsToBeExecuted(long delta) {
		itemsToBeExecuted.addAndGet(delta);
	}

	public int getModelInfoSize() {
		return modelInfoMap.size();
	}

	public Set<Model> getAllModels() {
		return modelsByModel.keySet();
	}

	public void load() throws Exception {
		Agent.registerActivityMonitoring(this.activityName, this);
		// Starts at slot index 0; List.get throws if no slot was ever created.
		this.setTrafficSlot(this.trafficSlots.get(this.currentTrafficSlotNumber));
		this.shallRun = true;
	}

	public void shutdown() {
		// Only clears the flag: getItemToExecute returns null at once, and run leaves its loop at
		// its next check.
		this.shallRun = false;
		Agent.unregisterActivityMonitoring(this.activityName);
	}

	public void trafficSlotModelDone(TrafficSlotModel trafficSlotModel) {
		// Dropping the weight entry stops senders from drawing this model's queue.
		this.weightMap.remove(trafficSlotModel.getCumulativeValue());
	}

	public void run() {
		// Settings are read once per run. Each model gets QUEUE_WORKERS threads with a task queue
		// three times that size, so 4 workers give a queue of 12.
		int maxWorkers = SystemProperties.QUEUE_WORKERS.readAsInteger();
		int workerQueueSize = maxWorkers * 3;
		int outqueuesize = SystemProperties.QUEUE_SIZE.readAsInteger();
		boolean linkedoutqueue = SystemProperties.QUEUE_LINKEDIMPL.readAsBoolean();
		boolean parallelManagers = SystemProperties.PARALLEL_MANAGERS.readAsBoolean();
		// This pool is used only when PARALLEL_MANAGERS is set.
		this.managerExecutor = ManagerV3.cachedBoundedThreadPool(2, 200, "Managers", "Manager");
		manager.awaitForStart();
		while (this.shallRun) {
			// After a slot is consumed the index advances. With two slots, load picks 0, then 1;
			// index 2 is out of range, so the slot becomes null and the loop stops.
			if (this.currentTrafficSlot == null) {
				this.currentTrafficSlotNumber += 1;
				setTrafficSlot(this.trafficSlots.size() > this.currentTrafficSlotNumber ? this.trafficSlots.get(this.currentTrafficSlotNumber) : null);
				if (currentTrafficSlot == null) {
					this.shallRun = false;
					break;
				}
			}
			
			List<TrafficSlotModel> tsModels = this.currentTrafficSlot.getModels();
			for (TrafficSlotModel trafficSlotModel : tsModels) {
				Model model = trafficSlotModel.getModel();
				
				// Re-queue workers are given priority over other tasks
				FFSExecutorService workerExecutor = ManagerV3.fixedPriorityThreadPool(
						maxWorkers
						, workerQueueSize
						, "QueueWorkers-" + model.getModelName()
						, "QueueWorker-" + model.getModelName()
						, new Comparator<Runnable>() {

							// Any ReQueueWorker sorts ahead of other task types, and two tasks of
							// the same class tie.
							public int compare(Runnable o1, Runnable o2) {
								if (o1.getClass().equals(o2.getClass())) {
									return 0;
								}
								if (o1 instanceof OutgoingQueueManager.ReQueueWorker) {
									return -1;
								}
								return 1;
							}
							
				});
				// A fresh queue per model for each slot, replacing that model's queue from an
				// earlier slot in modelQueues.
				BoundAndUnboundBlockingVIPQueue<ResultInstance> outqueue = new BoundAndUnboundBlockingVIPQueue<ResultInstance>(outqueuesize, linkedoutqueue, model.getModelName());
				modelQueues.put(model, outqueue);
				OutgoingQueueManager oqm = new OutgoingQueueManager(
						trafficSlotModel
						, this.currentTrafficSlotNumber
						, workerExecutor
						, this
						, outqueue
						, maxWorkers
						, parallelManagers);
				// Once weightedMapReady is set below, this queue can be drawn by senders.
				this.weightMap.put(trafficSlotModel.getCumulativeValue(), oqm);
				modelOutgoingQueueManagers.put(model, oqm);
				// Without parallel managers, the OutgoingQueueManager is built and registered but
				// not submitted here.
				if (parallelManagers){
					managerExecutor.execute(oqm);
				}
			}
			
			this.weightedMapReady = true;
			try {
				// Blocks until the slot's models are consumed; an interrupt ends the process with
				// status 1.
				this.currentTrafficSlot.waitForConsumption();
			} catch (InterruptedException e) {
				this.logger.log(Level.SEVERE, "Unable to wait for TrafficSlot consumption.", e);
				System.exit(1);
			}
			// Closing the window and clearing the slot makes the next pass advance to the
			// following slot.
			this.weightedMapReady = false;
			this.modelOutgoingQueueManagers.clear();
			this.currentTrafficSlot = null;
		}
		// Called once, after the last slot, or after shutdown or abort has cleared shallRun.
		this.manager.noMoreModelsLeft();
	}

	public void abort() {
		this.logger.log(AbstractFramework.DEBUG, "Starting to abort " + this);
		// Clears the flag first so the run loop stops, then aborts the managers of the current
		// slot.
		this.shallRun = false;
		for (Map.Entry<Model, OutgoingQueueManager> e : modelOutgoingQueueManagers.entrySet()) {
			OutgoingQueueManager oqm = e.getValue();
			oqm.abort();
		}
		this.logger.log(AbstractFramework.DEBUG, "Aborted  " + this);
	}

}
