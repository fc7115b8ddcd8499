/*
 * Aggregates statistics over many ResultInstance objects: counters per code type and for expected
 * or unexpected outcomes, a total of analysed requests, and runtime max, min and average. Every
 * counter lives in a concurrent map and is registered with Agent as a MeasuringPoint when first
 * created. unload unregisters them under the same names. Counters and extremes use atomics so
 * analyseResult can run on several threads, while result naming is serialized on a separate mutex.
 */
package cmg.tools.ffs.engine.result;

import cmg.tools.ffs.engine.measuring.MeasuringPoint;
import cmg.tools.ffs.management.Agent;
import cmg.tools.ffs.util.Average;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ResultChild
{
    /**
     * Keys are CodeTypes names plus "EXPECTED_OK" and "EXPECTED_FAILED"; the two expected keys are
     * only created on their first increment.
     */
    private ConcurrentHashMap<String, AtomicLong> results;
    private AtomicLong analysedTotalRequests;
    private AtomicLong max;
    private AtomicLong min;
    private AtomicLong avg;
    private Average<Long> average;
    private int resultNameCounter;
    
    private final Object mutex = new Object();

    public ResultChild()
    {
	results = new ConcurrentHashMap<String, AtomicLong>();
	Result.CodeTypes[] types = Result.CodeTypes.values();
	// Seeding every code type with zero registers all of them at construction, so each is present
	// in getResultCodes before any result arrives.
	for (Result.CodeTypes type : types)
	{
	    addCodeTypeDelta(type.name(), 0L);
	}
	analysedTotalRequests = new AtomicLong(0L);

	max = new AtomicLong();
	min = new AtomicLong();
	avg = new AtomicLong();

	// Sets max to Long.MIN_VALUE and min to Long.MAX_VALUE so the first timed runtime replaces
	// both.
	resetResponseTime();
	average = new Average<Long>(1000);
	
	resultNameCounter = 0;
    }

    public void analyseResult(ResultInstance result)
    {
	if (null != result)
	{
	    Result.CodeTypes resultCode = result.getCodeTypeAsLevel();
	    String codeTypeName = resultCode.name();
	    // Counted before the IGNORED check, so ignored results still appear in the code type and
	    // expected tallies but not in runtime statistics or the analysed total.
	    incrementCodeType(codeTypeName);

	    if (result.isExpectedResultValid())
	    {
		incrementCodeType("EXPECTED_OK");
	    }
	    else
	    {
		incrementCodeType("EXPECTED_FAILED");
	    }

	    if (resultCode == Result.CodeTypes.IGNORED)
	    {
		return;
	    }

	    analyseResultTimeValues(result);
	    analysedTotalRequests.incrementAndGet();
	}
    }

    private void analyseResultTimeValues(ResultInstance result)
    {

	// Only items whose request type includes run time feed max, min and average.
	if (result.getItem().getRequestType().isIncludeRunTime())
	{
	    long runtime = result.getRuntime();
	    long newtime = 0L;
	    long prev = 0L;
	    boolean ok = true;
	    // ok stays true when runtime is not larger, ending the loop at once; the loop repeats only
	    // if another thread changed max between get and compareAndSet. Example: max 120, runtime
	    // 150, a concurrent 200 wins first, so the retry reads 200 and stops.
	    do
	    {
		ok = true;
		prev = max.get();
		if (runtime > prev)
		{
		    newtime = runtime;
		    ok = max.compareAndSet(prev, newtime);
		}
	    }
	    while (ok == false);

	    newtime = 0L;
	    prev = 0L;
	    ok = true;
	    // Same retry scheme for the minimum, moving it only downward.
	    do
	    {
		ok = true;
		prev = min.get();
		if (runtime < prev)
		{
		    newtime = runtime;
		    ok = min.compareAndSet(prev, newtime);
		}
	    }
	    while (ok == false);

	    // While this is not a completly correct calculation of monotone itervalues
	    // it is close enough :-)
	    average.put(runtime);
	}

    }

    private void incrementCodeType(String codeTypeName)
    {
	addCodeTypeDelta(codeTypeName, 1L);
    }
    
    private void addCodeTypeDelta(String codeTypeName, long delta)
    {
	AtomicLong newValue  = new AtomicLong(0L);
	// putIfAbsent is atomic, so exactly one caller inserts a given name; any other caller drops
	// its fresh AtomicLong and adds to the stored one instead.
	AtomicLong value = results.putIfAbsent(codeTypeName, newValue);
	if (value != null)
	{
	    value.addAndGet(delta);
	}
	else 
	{
	    // Only the inserting caller registers, so each name is registered once per instance;
	    // hashCode keeps names of different ResultChild objects apart, and unload must rebuild the
	    // identical string.
	    Agent.register("type=MeasuringPoints,group="+ResultChild.class.getSimpleName()+",instance="+hashCode()+",name=" + codeTypeName, new MeasuringPoint(newValue));
	    newValue.addAndGet(delta);
	}
    }

    public long getAnalysedTotalRequests()
    {
	return analysedTotalRequests.longValue();
    }

    public Map<String, AtomicLong> getResultCodes()
    {
	// Returns the live map, so callers see later increments.
	return results;
    }

    public long getMax()
    {
	// Stays Long.MIN_VALUE until a timed result is analysed; getMin likewise stays Long.MAX_VALUE.
	return max.get();
    }

    public long getMin()
    {
	return min.get();
    }

    public double getAvg()
    {
	return average.getAvg();
    }

    /**
     * Resets only the runtime statistics; the code type counters and the analysed total keep their
     * values.
     */
    public void resetResponseTime()
    {
	max.set(Long.MIN_VALUE);
	min.set(Long.MAX_VALUE);
	avg.set(0L);
	average = new Average<Long>(1000);
    }

    public void setResultName(ResultInstance result)
    {
	// Holding the mutex makes reading and incrementing the counter one step, so names run "0",
	// "1", "2" without duplicates.
	synchronized (this.mutex)
	{
	    result.setName(Integer.toString(resultNameCounter));
	    resultNameCounter++;
	}
    }

    /**
     * Afterwards the map is null, so this object must not analyse results or hand out result codes
     * again.
     */
    public void unload()
    {
	for (String codeTypeName : results.keySet())
	{
	    Agent.unregister("type=MeasuringPoints,group="+ResultChild.class.getSimpleName()+",instance="+hashCode()+",name=" + codeTypeName);
	}
	results.clear();
	results = null;
    }

}
