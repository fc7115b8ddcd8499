/*
 * Management view of one counter: its value, a reset, a rate per unit, and the interval and unit
 * settings.
 */
package cmg.tools.ffs.engine.measuring;

public interface MeasuringPointMBean
{
	public long getValue();
	public void clearValue();

	public double getValuePerUnit();

	public void setInterval(long interval);

	public long getInterval();

	public void setUnit(long unit);

	public long getUnit();

	public long getLastTimeDiff();
	
}
