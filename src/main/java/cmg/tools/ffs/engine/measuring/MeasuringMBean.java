/*
 * Declares the count of distinct measurement counters for management access.
 */
package cmg.tools.ffs.engine.measuring;

public interface MeasuringMBean
{
	public long getNoOfMeasures();
}
