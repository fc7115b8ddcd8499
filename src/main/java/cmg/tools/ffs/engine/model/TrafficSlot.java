/*
 * Groups weighted TrafficSlotModels under one name and holds the limits their queue managers
 * share: times, duration, rate and active models. It also holds the common-times counter that each
 * manager increments by compareAndSet. Each added model replaces a countdown latch sized to the
 * model count; modelIsDone counts it down, so waitForConsumption returns once each model has
 * reported. getModelNamesInWeightOrder reorders the models by weight and gives each a cumulative
 * weight. The slot registers itself with the management agent on construction.
 */
package cmg.tools.ffs.engine.model;

import cmg.tools.ffs.management.Agent;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A named traffic slot holding weighted models and their shared limits.
 */
public class TrafficSlot implements Runnable, TrafficSlotMBean {

	private String slotName;
	private long times = 0;
	private long duration = 0;
	private long tps = 0;
	private long activeModels = 0;

	private List<TrafficSlotModel> slotModels;
	private List<Model> consumedModels;

	private final Object mutex = new Object();
	private AtomicLong modelsCreated;
	private long timestampFirstAccess;
	private boolean isAlive;
	/**
	 * Replaced on every added model and not resized on removal, so waitForConsumption should be
	 * called only after all models are added.
	 */
	private CountDownLatch consumed;
	private int totalSlotWeight;
	/**
	 * Shared by every queue manager of this slot, so the times limit counts creations across all
	 * its models together.
	 */
	private AtomicLong commonTimesCounter = new AtomicLong(0);
	private final String agentName;

	public TrafficSlot(String slotName) {
		this.slotName = slotName;
		isAlive = true;
		slotModels = new ArrayList<TrafficSlotModel>();
		consumedModels = new ArrayList<Model>();
		modelsCreated = new AtomicLong(0L);
		timestampFirstAccess = 0L;
		this.agentName = "type=TrafficModel,slotname=" + slotName;
		Agent.register(this.agentName, this);
	}

	public String getName() {
		return slotName;
	}

	public long getTimes() {
		return times;
	}

	public void setTimes(long times) {
		this.times = times;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public long getTPS() {
		return tps;
	}

	public void setRPS(long tps) {
		this.tps = tps;
	}

	public long getActiveModels() {
		return activeModels;
	}

	public void setActiveModels(long activeModels) {
		this.activeModels = activeModels;
	}

	public String getAgentName() {
		return agentName;
	}

	public TrafficSlotModel getNewTrafficSlotModel() {
		TrafficSlotModel trafficSlotModel = new TrafficSlotModel(slotName, this);
		addSlotModel(trafficSlotModel);
		return trafficSlotModel;
	}

	private void addSlotModel(TrafficSlotModel trafficSlotModel) {
		synchronized (mutex) {
			slotModels.add(trafficSlotModel);
		}
		updateTotalSlotWeight();
		// The count equals the current model count, e.g. adding a third model gives a latch of 3.
		consumed = new CountDownLatch(slotModels.size());
	}

	private void removeSlotModel(TrafficSlotModel slotModel) {
		synchronized (mutex) {
			slotModels.remove(slotModel);
		}
		updateTotalSlotWeight();
	}

	public List<TrafficSlotModel> getModels() {
		return slotModels;
	}

	/**
	 * Removes only the first model that matches, then reorders the rest and recomputes their
	 * cumulative weights.
	 */
	public synchronized void killModel(Model model) {
		for (Iterator<TrafficSlotModel> iterator = slotModels.iterator(); iterator.hasNext();) {
			TrafficSlotModel trafficSlotModel = iterator.next();
			if (trafficSlotModel.getModel().equals(model)) {
				removeSlotModel(trafficSlotModel);
				// the list was modified, so the iterator must not be used again
				break;
			}
		}
		// Called for its side effect of reordering and recomputing cumulative values; the returned
		// list is not used.
		getModelNamesInWeightOrder();
	}

	/**
	 * Sorts models by descending weight and stores running totals. For example, weights 50, 30 and
	 * 20 give cumulative values 50, 80 and 100. The "00" padding keeps string order numeric only
	 * for weights 0 to 99. The map is keyed by the very strings in the list, so two models with the
	 * same weight and name keep an entry each.
	 */
	public List<String> getModelNamesInWeightOrder() {
		List<String> returnList;
		synchronized (mutex) {
			NumberFormat formatter = new DecimalFormat("00");
			Map<String, TrafficSlotModel> tempMap = new IdentityHashMap<String, TrafficSlotModel>();
			returnList = new ArrayList<String>();
			for (TrafficSlotModel trafficSlotModel : slotModels) {
				String name = formatter.format(trafficSlotModel.getWeight()) + "% - " + trafficSlotModel.getName();
				returnList.add(name);
				tempMap.put(name, trafficSlotModel);
			}
			Collections.sort(returnList);
			Collections.reverse(returnList);
			// The list is cleared and refilled in sorted order while still holding mutex, so other
			// holders of mutex never see it half-built.
			slotModels.clear();
			int cumulativeValue = 0;
			for (String key : returnList) {
				TrafficSlotModel trafficSlotModel = tempMap.get(key);
				cumulativeValue += trafficSlotModel.getWeight();
				trafficSlotModel.setCumulativeValue(cumulativeValue);
				slotModels.add(tempMap.get(key));
			}
		}
		return returnList;
	}

	public int getTotalSlotWeight() {
		return totalSlotWeight;
	}

	public void updateTotalSlotWeight() {
		// Sums the current weights, e.g. 50, 30 and 20 give 100.
		totalSlotWeight = 0;
		synchronized (mutex) {
			for (TrafficSlotModel trafficSlotModel : slotModels) {
				totalSlotWeight += trafficSlotModel.getWeight();
			}
		}
	}

	/**
	 * Each call counts the latch down once; queue managers reach this through TrafficSlotModel
	 * when their model finishes.
	 */
	public void modelIsDone(Model model) {
		consumedModels.add(model);
		consumed.countDown();
	}

	public void killSlot() {
		isAlive = false;
	}

	public long getModelsCreated() {
		return modelsCreated.get();
	}

	public void incrementModelsCreated() {
		modelsCreated.incrementAndGet();
	}

	public void waitForConsumption() throws InterruptedException {
		consumed.await();
	}

	public void run() {
		throw new RuntimeException("Deprecated run!");
	}

	public AtomicLong getCommonTimesCounter() {
		return commonTimesCounter;
	}

	public long getCommonTimes() {
		return commonTimesCounter.get();
	}

}
