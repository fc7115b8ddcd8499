/*
 * Wraps a counter AtomicLong that is shared with Measuring's map and exposes its value and a rate.
 * getValuePerUnit divides the change since the last calculation by the elapsed milliseconds and
 * multiplies by unit. It recalculates at most once per interval and otherwise returns the cached
 * rate. Example: 100 rising to 350 over 2000 ms with unit 1000 gives 250/2000*1000 = 125.
 */
package cmg.tools.ffs.engine.measuring;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public class MeasuringPoint implements MeasuringPointMBean
{
	protected final AtomicLong value;

	public MeasuringPoint(AtomicLong value)
	{
		this.value = value;
	}

	@Override
	public long getValue()
	{
		return value.get();
	}
	
	@Override
	public void clearValue()
	{
		// Resets the shared counter, so Measuring's map sees 0 too.
		value.set(0);
	}

	ReentrantLock calculationLock = new ReentrantLock();

	long lastValue = 0;
	long lastTime = System.currentTimeMillis();
	long lastTimeDiff = 0;
	long interval = 1000;
	/**
	 * Both are in milliseconds; unit copies interval's initial 1000, and changing interval later
	 * leaves unit alone.
	 */
	long unit = interval;
	double vpu = 0;

	@Override
	public double getValuePerUnit()
	{
		long currentTimeMillis = System.currentTimeMillis();
		// recalculate at most once per interval; otherwise return the cached rate
		if (lastTime + interval < currentTimeMillis && calculationLock.tryLock())
		{
			try
			{
				long value = getValue();
				long diff = value - lastValue;
				long timeDiff = currentTimeMillis - lastTime;
				double valuePerMilli = diff / (double) timeDiff;
				vpu = valuePerMilli * unit;
				lastValue = value;
				lastTime = currentTimeMillis;
				lastTimeDiff = timeDiff;
			} finally
			{
				calculationLock.unlock();
			}
		}

		return vpu;
	}

	public long getInterval()
	{
		return interval;
	}

	public void setInterval(long interval)
	{
		this.interval = interval;
	}

	@Override
	public long getUnit()
	{
		return unit;
	}

	public void setUnit(long unit)
	{
		this.unit = unit;
	}

	@Override
	public long getLastTimeDiff()
	{
		return lastTimeDiff;
	}

}
