/*
 * Simulates congestion by sleeping on each exec call. The base delay comes from the request data:
 * a fixed "sleep" plus a random part below "randomSleep". When the data names an "interval", the
 * CongestionInterval kept under that name counts the call and adds its own delay if the count lies
 * inside its window. Intervals are built on first use from the "interval.<name>" subtree of the
 * init arguments and cached in a concurrent map shared by all callers. Because of that, init has
 * to run before any exec that names an interval.
 */
package cmg.tools.ffs.plugins.dummyplugin;

import cmg.tools.ffs.AbstractFramework;
import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.plugins.dummyplugin.congestionsim.CongestionInterval;
import cmg.tools.ffs.util.KeyTree;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sleep plugin.
 *
 * Sleeps a while, sleep parameter is sent in.
 */
public class CongestionSim extends AbstractFramework {
    private final Object mutex = new Object();
    /**
     * Cache of intervals by name, so every call with the same name advances one shared counter.
     */
    private final ConcurrentHashMap<String,CongestionInterval> intervals = new ConcurrentHashMap<>();
    private KeyTree<Object> argumentsTree;
    private Map<String, Object> arguments;

    public CongestionSim() {
        super(CongestionSim.class.getName());
    }

    @Override
    public void init(boolean shallLogDataInOut, Map<String, Object> arguments) throws Exception {
        this.arguments = arguments;
        argumentsTree = new KeyTree<>(arguments);
    }

    @Override
    public Result exec(Map<String, Object> data, Result result) {
        long sleepTime = getSleepTimeFromMap(data);

        String interval = getValueFromKey("interval", data, null);
        CongestionInterval cInterval = getInterval(interval);

        if (cInterval != null) {
            // Every call that names an interval advances its count, even when no extra sleep is
            // added.
            if (cInterval.incrementAndCheckWithInInterval()) {
                sleepTime+=cInterval.getSleepTime();
            }
        }

        // The result is marked only when there is something to sleep; with zero total sleep it is
        // returned exactly as passed in.
        if (sleepTime > 0) {
            try {
                Thread.sleep(sleepTime);
                result.markAsOK();
            } catch (InterruptedException e) {
                result.markAsException("Interrupted while sleeping: " + sleepTime, e);
            }
        }

        return result;
    }

    /**
     * Two threads may both build an interval for a new name, but putIfAbsent keeps only the first.
     * The losing thread takes the stored instance, so all callers share one counter.
     */
    private CongestionInterval getInterval(String interval) {
        if (interval == null) {
            return null;
        }

        CongestionInterval cInterval = intervals.get(interval);

        if (cInterval == null) {
            CongestionInterval newInterval = new CongestionInterval(argumentsTree.getSubTree("interval."+interval));
            cInterval = intervals.putIfAbsent(interval,newInterval);

            if (cInterval == null) {
                cInterval = newInterval;

            }
        }

        return cInterval;

    }

    /**
     * Random part is drawn from 0 to maxSleep minus one. For example, randomSleep 100 and sleep 50
     * give a delay from 50 to 149 ms. A missing or non-positive randomSleep gives just the fixed
     * "sleep" value.
     */
    public static long getSleepTimeFromMap(Map<String,Object> data) {
        Random random = new Random();
        long sleepTime = 0;
        int maxSleep = getIntFromKey("randomSleep", data, 0);

        if (maxSleep > 0) {
            sleepTime = random.nextInt(maxSleep);
        }

        sleepTime += getIntFromKey("sleep", data, 0);
        return  sleepTime;
    }

    @Override
    public void terminate() {

    }

    @Override
    public List<String> getMandatoryArguments() {
        return null;
    }
}
