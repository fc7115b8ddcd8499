/*
 * Management interface for a traffic slot: it reads the name, models created and common-times
 * count, reads and writes the times, duration, rate and active-model limits, and lets killSlot
 * mark the slot no longer alive.
 */
package cmg.tools.ffs.engine.model;

public interface TrafficSlotMBean {

	public abstract String getName();
	
	public abstract void killSlot();

	public abstract long getModelsCreated();

	public abstract void setActiveModels(long l);

	public abstract long getActiveModels();

	public abstract void setRPS(long rps);

	public abstract long getTPS();

	public abstract void setDuration(long duration);

	public abstract long getDuration();

	public abstract void setTimes(long l);

	public abstract long getTimes();

	public abstract long getCommonTimes();

}
