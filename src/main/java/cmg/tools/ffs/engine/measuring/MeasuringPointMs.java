/*
 * Reports a nanosecond counter in whole milliseconds, truncating, so 2,999,999 ns reads as 2.
 */
package cmg.tools.ffs.engine.measuring;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class MeasuringPointMs extends MeasuringPoint
{

	public MeasuringPointMs(AtomicLong value)
	{
		super(value);
	}
	/**
	 * The inherited getValuePerUnit calls this override, so rates are in milliseconds as well.
	 */
	public long getValue()
	{
		return TimeUnit.NANOSECONDS.toMillis(super.getValue());
	}
}
