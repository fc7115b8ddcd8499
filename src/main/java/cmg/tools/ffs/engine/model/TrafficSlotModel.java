/*
 * Pairs one Model with its weight and cumulative weight inside a slot. The slot-wide calls
 * delegate to the owning TrafficSlot through a weak reference, so limits and the shared counter
 * are read live from the slot.
 */
package cmg.tools.ffs.engine.model;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicLong;

/**
 * TrafficSlotModel represents a named model plus the weight for creation.
 */
public class TrafficSlotModel {
	private String slotName;
	private int weight;
	private Model model;
	/**
	 * Set by TrafficSlot.getModelNamesInWeightOrder; stays 0 until that runs.
	 */
	private int cumulativeValue;
	/**
	 * If the slot has been garbage-collected, get() returns null and every delegating method
	 * throws NullPointerException.
	 */
	private WeakReference<TrafficSlot> weakTrafficSlot;

	public TrafficSlotModel(String slotName, TrafficSlot trafficSlot) {
		this.slotName = slotName;
		cumulativeValue = 0;
		this.weakTrafficSlot = new WeakReference<TrafficSlot>(trafficSlot); 
				
	}

	public Model getModel() {
		return model;
	}

	public void setModel(Model model) {
		this.model = model;
	}
	
	public String getName() {
		if (null != model) {
			return model.getModelName();
		}
		// Returned until setModel is called with a non-null model.
		return "UNKNOWN";
	}

	public String getFullName() {
		return slotName + " - " + getName();
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public int getCumulativeValue() {
		return cumulativeValue;
	}

	public void setCumulativeValue(int cumulativeValue) {
		this.cumulativeValue = cumulativeValue;
	}

	public TrafficSlot getTrafficSlot() {
		return weakTrafficSlot.get();
	}
	
	public String getAgentName() {
		return getTrafficSlot().getAgentName();
	}

	public void modelIsDone(Model model) {
		getTrafficSlot().modelIsDone(model);
	}

	public long getActiveModels() {
		return getTrafficSlot().getActiveModels();
	}

	public AtomicLong getCommonTimesCounter() {
		return getTrafficSlot().getCommonTimesCounter();
	}

	public long getTimes() {
		return getTrafficSlot().getTimes();
	}

	public long getDuration() {
		return getTrafficSlot().getDuration();
	}

	public void incrementModelsCreated() {
		getTrafficSlot().incrementModelsCreated();
	}

}
