/*
 * Tracks results that are still waiting on a plug-in, expires them when their deadline passes, and
 * builds a text summary of counts, rates and response times from the registered result children.
 * Results are counted by addResult, queued by deadline in addToTimeoutMap, and taken out again by
 * reportResult, which passes them to the analyze handler either queued or at once. The run loop,
 * on its own thread, sleeps on the watcher monitor until the earliest deadline and hands overdue
 * results to cleanUp, which marks them as timed out and queues them for analysis. The shallRun
 * flag is shared by all of these: the timeout queue refuses additions until run has set it, and
 * shutdown clears it and waits on a latch that run counts down when it leaves its loop.
 */
package cmg.tools.ffs.engine.result;

import cmg.tools.ffs.engine.ManagerV3;
import cmg.tools.ffs.engine.request.TrafficItem;
import cmg.tools.ffs.management.Agent;
import cmg.tools.ffs.util.NamedThreadFactory;
import cmg.tools.ffs.util.SystemProperties;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ResultManager implements Runnable, ResultManagerMBean {
	/**
	 * Column widths for the summary text: every value starts at column 18 and every percentage at
	 * column 25, with the label padded up to that width.
	 */
	public static final int spaceBeforeNumber = 18;
	public static final int spaceBeforePercent = 25;
	
	/**
	 * Deadline of the queue head as last read by the run loop; addResult compares a new result's
	 * deadline against it to decide whether to wake the loop.
	 */
	private long nextRun;
	private long runtimeStart;
	private long runtimeStop;
	/**
	 * Timestamp and analysed-request total at the previous getActualTPS call; together they define
	 * the window for the next rate, and a zero timestamp means no window yet.
	 */
	private long lastTPSTimestamp;
	private long lastTPSAnalysedRequests;
	/**
	 * Requests and elapsed milliseconds that getOverallTPS subtracts, so that after
	 * resetOverallTpsCounter the overall rate only counts what came after the reset.
	 */
	private long overallRequestOffset = 0;
	private long overallTimeOffset = 0;
	
	public final String activityName = "ResultManager";
	/**
	 * Volatile because the run loop and the queue's offer read it on other threads while shutdown
	 * and abort write it.
	 */
	private volatile boolean shallRun;
	/**
	 * Makes logShutdownSummary act once, however many shutdown paths call it.
	 */
	private boolean shutdownSummaryLogged = false;
	/**
	 * Monitor the run loop waits on; notifyWatcher wakes it so it re-reads the queue head or sees
	 * that shallRun was cleared.
	 */
	private final Object watcher = new Object();
	/**
	 * Count of results handed to addResult; it is the denominator for the sent percentage and the
	 * remaining-time estimate.
	 */
	private AtomicLong resultsCreated;
	private List<ResultChild> resultChildList;
	private PriorityBlockingQueue<ResultInstance> timeoutQ;
	private final ReentrantLock lock = new ReentrantLock();
	private final Object mutex = new Object();
	/**
	 * One-shot latch counted down when run leaves its loop; shutdown waits on it for up to 10
	 * seconds.
	 */
	private CountDownLatch shutdownLatch = new CountDownLatch(1);
	private ManagerV3 manager;
	
	private Logger loggerResult = Logger.getLogger("ffs.resultfile");
	private Logger performanceLogger = Logger.getLogger("ffs.performance");
	private Logger loggerFramework = Logger.getLogger("ffs.logfile");
	
	/**
	 * Single-threaded scheduler, used here only for the one warm-up reset task set up in the
	 * constructor.
	 */
	private ScheduledExecutorService scheduledExecutor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("ResultScheduled", "ResultScheduled", true));

	public ResultManager(ManagerV3 manager) {
		this.manager = manager;
		runtimeStart = 0;
		runtimeStop = 0;
		lastTPSTimestamp = 0;
		lastTPSAnalysedRequests = 0;
		nextRun = 0;
		this.resultsCreated = new AtomicLong(0);
		shallRun = false;
		
		// Ordered by deadline ascending, so peek always returns the result that expires first and
		// cleanUp can stop at the first one not yet due.
		this.timeoutQ = new PriorityBlockingQueue<ResultInstance>(256, new Comparator<ResultInstance>() 
			{
				public int compare(ResultInstance o1, ResultInstance o2)
				{
					return (int)(o1.getTimeout() - o2.getTimeout());
				}
			}
		)
		{
			private static final long serialVersionUID = 1L;

			// Any offer made before run has set shallRun, or after shutdown or abort cleared it,
			// is refused with a warning and false, so the result is never tracked for timeout.
			@Override
			public boolean offer(ResultInstance e)
			{
				if (!shallRun) {
					// Don't allow anything to be added if we are not running.
					loggerFramework.log(Level.WARNING, "The ResultManager is not running, hence will not accept additions to it's timeout queue.");
					return false;
				}
				
				return super.offer(e);
			}
		};
		
		resultChildList = new ArrayList<ResultChild>();
		
		// The warm-up timer is read in milliseconds; a positive value schedules one call to
		// resetOverallTpsCounter after that delay so the overall TPS leaves out the warm-up
		// period, while zero or less schedules nothing.
		long resettimer = SystemProperties.JVMWARMUPTIMER.readAsInteger();
		if (resettimer > 0) {
			scheduledExecutor.schedule(new Runnable() {
				public void run() {
					loggerFramework.log(Level.INFO, "JVM should be warm now. Resetting overall TPS counter!");
					resetOverallTpsCounter();
				}
			}, resettimer, TimeUnit.MILLISECONDS);
		}
		
	}

	/**
	 * Returns only the padding, not the joined text, so the caller appends it; for "Time running:"
	 * (13 characters) and a length of 18 it returns 5 spaces, and an empty builder when the text
	 * already reaches the length.
	 */
	private StringBuilder fillUpWithSpaces(StringBuilder string, int length) {
		StringBuilder tmpString = new StringBuilder();
		
		while (tmpString.length() + string.length() <  length) {
			tmpString.append(" ");
		}
		
		return tmpString;
	}
	
	/**
	 * Missing keys count as 0, so summary lines for codes no child has seen print 0.
	 */
	private long getKeyValueFor(String keyName, Map<String, Long> summaryMap) {
		if (summaryMap.containsKey(keyName)) {
			return summaryMap.get(keyName);
		}
		return 0;
	}
	
	/**
	 * Milliseconds to "[N day(s) ]HH:MM:SS.ms"; for 90,061,500 ms this gives 1 day, then 3,661,500
	 * ms left, which prints as "1 day 01:01:01.500".
	 */
	private String formatRunnedTime(long time) {
		if (time <=0) {
			return "00:00:00";
		}
		
		StringBuilder string = new StringBuilder();
		
		NumberFormat formatter = new DecimalFormat("00");
		long days = time / 86400000;
		if (days > 0) {
			string.append(days);
			if (days > 1) {
					string.append(" days ");
			} else {
					string.append(" day ");
			}
		}
		// Whole days are taken off first so the hour field stays below 24 when days are printed
		// separately.
		time %= 24*60*60*1000;
		
		string.append(formatter.format(time/(60*60*1000)));
		time %= (60*60*1000);
		string.append(":");
		string.append(formatter.format(time/(60*1000)));
		time %= (60*1000);
		string.append(":");
		string.append(formatter.format(time/(1000)));
		time %= 1000;
		string.append(".");
		string.append(time);
		return string.toString();
	}
	

	/**
	 * Merges every child's result-code counters by key, keeps the smallest child minimum and
	 * largest child maximum, and averages the child averages without weighting, so children
	 * averaging 10 ms and 30 ms give 20 ms whatever their request counts.
	 */
	public Map<String, Long> getSummary() throws Exception {
		Map<String, Long> workingMap = new HashMap<String, Long>();
		long minTime = Long.MAX_VALUE;
		long maxTime = Long.MIN_VALUE;

		float totalAvg = 0f;
		
		for (int i=0; i < resultChildList.size(); i++) {
			ResultChild resultchild = resultChildList.get(i);
			Map<String, AtomicLong> childSumMap = resultchild.getResultCodes();
			workingMap = analyseResultManager(childSumMap, workingMap);
			long childMax = resultchild.getMax();
			if (childMax > maxTime) {
				maxTime = childMax;
			}
			long childMin = resultchild.getMin();
			if (childMin < minTime) {
				minTime = childMin;
			}
			totalAvg = (float) (totalAvg + resultchild.getAvg());

		}
		float averageTime = (resultChildList.size() > 0 ? totalAvg / resultChildList.size(): 0);

		// When there are no children the sentinels are still in place, and the time keys fall back
		// to 0.
		workingMap.put("TIME_MIN", (minTime != Long.MAX_VALUE ? minTime : 0));
		workingMap.put("TIME_MAX", (maxTime != Long.MIN_VALUE ? maxTime : 0));
		workingMap.put("TIME_AVERAGE", (long) Math.round(averageTime));
		
		workingMap.put("TOTAL", getAnalysedTotalRequests());
		
		return workingMap;
	}

	private void resetResponseTimes() throws Exception {
		for (int i=0; i < resultChildList.size(); i++) {
			ResultChild resultchild = resultChildList.get(i);
			resultchild.resetResponseTime();
		}
	}
	
	/**
	 * Adds each child counter into the working map under the same key, creating the key on first
	 * sight; the map is changed in place and returned.
	 */
	private Map<String, Long> analyseResultManager(Map<String, AtomicLong> childSumMap, Map<String, Long> workingMap) {
		Set<Entry<String, AtomicLong>> setWorkingMap = childSumMap.entrySet();
		for (Iterator<Entry<String, AtomicLong>> iterator = setWorkingMap.iterator(); iterator.hasNext();) {
			Entry<String, AtomicLong> entry = iterator.next();
			String keyName = entry.getKey();
			if (workingMap.containsKey(keyName)) {
				Long newValue = workingMap.get(keyName) + entry.getValue().longValue();
				workingMap.put(keyName, newValue);
			} else {
				workingMap.put(keyName, entry.getValue().longValue());
			}
		}
		return workingMap;
	}

	/**
	 * Walks the queue from its earliest deadline and handles each result whose deadline is
	 * strictly before timestamp, stopping at the first one still due later because the queue is
	 * ordered by deadline.
	 */
	private void cleanUp(long timestamp) {
		ResultInstance result;
		while ((result = timeoutQ.peek()) != null) {
			if (timestamp > result.getTimeout()) {
				// reportResult may have taken it out and processed it since the peek.
				if (!timeoutQ.remove(result)) {
					continue;
				}
				// The plug-in is told first, then the result is optionally interrupted, marked as
				// OTHER with a timeout text, and always sent to the analyzer queue rather than
				// analysed at once.
				reportTimeoutToPlugin(result);
				
				if (SystemProperties.INTERRUPT_ON_TIMEOUT.readAsBoolean()) {
					result.cancelAndInterrupt();
				}
				result.markAsOther("TIMEOUT: Did not get a result back from the plug-in.");
				proccessResultLater(result);
			} else {
				break;
			}
		}
	}

	/**
	 * Results with no traffic item are skipped. A runtime exception from the plug-in lookup or its
	 * timeout call is logged with the plug-in name, or "(unknown)" if the name itself could not be
	 * read, and does not stop cleanUp.
	 */
	private void reportTimeoutToPlugin(ResultInstance result) {
		TrafficItem request = result.getTrafficItem();
		
		if (request == null) {
			return;
		}

		String plugin = "(unknown)";
		
		try {
			plugin = request.getPluginName();
			manager.getPlugin(plugin).timeout(result);
		} catch (RuntimeException e) {
			loggerFramework.log(Level.WARNING, "Got exception while reporting a timedout result to the plugin: " + plugin, e);
		}
	}

	public void addToTimeoutMap(ResultInstance result) {
		// The deadline is renewed before the offer, so the result is placed in the queue by its
		// new deadline.
		result.updateTimeout();
		timeoutQ.offer(result);
		// A result already marked, such as a WAIT result whose callback came back before its
		// item's turn, is reported by the plugin and leaves the queue again. Checked after the
		// offer, so a report that runs in between cannot leave it behind.
		if (result.getCodeTypeAsLevel() != Result.CodeTypes.NONE) {
			removeFromTimeoutMap(result);
		}
	}

	private boolean removeFromTimeoutMap(ResultInstance result) {
		return timeoutQ.remove(result);
	}

	public void addResultChild(ResultChild resultchild) {
		resultChildList.add(resultchild);
	}

	/**
	 * Writes to the start and stop times go through the mutex.
	 */
	public void setTimeStart(long time) {
		synchronized(mutex) {
			runtimeStart = time;
		}
	}

	public long getTimeStart() {
		return runtimeStart;
	}

	public void setTimeStop(long time) {
		synchronized(mutex) {
			runtimeStop = time;
 		}
	}

	public long getTimeStop() {
		if (runtimeStop > 0) {
			return runtimeStop;
		}

		// If we have not stopped sending requests and have not set a stop time.
		// Assume that we should stop making any TPS calculations where
		// here and now.
		return System.currentTimeMillis();
	}
	
	/**
	 * Sum of the analysed-request totals of all registered children; 0 when there are none.
	 */
	public long getAnalysedTotalRequests() {
		long total = 0;
		for (int i=0; i < resultChildList.size(); i++) {
			ResultChild resultchild = resultChildList.get(i);
			total = total + resultchild.getAnalysedTotalRequests();
		}
		return total;

	}

	/**
	 * Requests per second since start, with the stop time or the current time as the end; for 5000
	 * requests over 10000 ms with offsets of 1000 requests and 2000 ms it gives 4000 × 1000 / 8000
	 * = 500.
	 */
	public double getOverallTPS() {
		long runnedTime = (getTimeStart() > 0 ? getTimeStop() - getTimeStart(): 0);
		long totalOfcodes = getAnalysedTotalRequests();
		return (double)(totalOfcodes - overallRequestOffset) * 1000 / (runnedTime -  overallTimeOffset);

	}
	
	/**
	 * Rate over the window since the previous call, which it then replaces, so every caller shares
	 * one window; the first call returns 0, and 1200 more requests over 4000 ms give 300.
	 */
	public double getActualTPS() {
		long totalOfcodes = getAnalysedTotalRequests();
		long timeNow = System.currentTimeMillis();
		long diffRequests;
		double tps_sls = 0;
		if (lastTPSTimestamp > 0) {
			diffRequests = totalOfcodes - lastTPSAnalysedRequests;
			long diffTime = timeNow - lastTPSTimestamp;
			if (diffTime > 0) {
				double perSecondDiv = diffTime / 1000.0;
				tps_sls = diffRequests / perSecondDiv;
			}
		}
		lastTPSAnalysedRequests = totalOfcodes;
		lastTPSTimestamp = timeNow;
		
		return tps_sls;
	}
	
	/**
	 * Snapshots the current total and elapsed time as the new zero point for getOverallTPS.
	 */
	public void resetOverallTpsCounter() {
		overallRequestOffset = this.getAnalysedTotalRequests();
		overallTimeOffset = this.getTimeStop() - this.getTimeStart();
	}

	/**
	 * Logs first so the summary still shows the child response times that are cleared right after.
	 */
	public void logSummaryAndReset() throws Exception {
		logSummary();
		resetResponseTimes();
	}

	/**
	 * Nothing is logged when the result logger is below INFO or when the run has no elapsed time
	 * yet.
	 */
	public void logSummary() throws Exception {
		if (loggerResult.isLoggable(Level.INFO)) {
			StringBuilder theString = generateLogSummary();
			if (theString != null) {
				loggerResult.info(theString.toString());
			}
		}
	}
	
	public void logShutdownSummary() throws Exception {
		if (shutdownSummaryLogged != true) {
			shutdownSummaryLogged = true;
			logSummary();
			// Printing to standard output builds the summary a second time, which calls
			// getActualTPS again and writes another performance line.
			if (SystemProperties.STDOUTSHUTDOWNSUMMARY.readAsBoolean()) {
				System.out.println("Shutdown summary");
				System.out.println(generateLogSummary());
			}
		}
	}

	/**
	 * Returns null until a start time is set and some time has passed; otherwise reads all figures
	 * once and builds one aligned line per figure.
	 */
	private StringBuilder generateLogSummary() throws Exception {
		long runnedTime = (getTimeStart() > 0 ? getTimeStop() - getTimeStart(): 0);
		
		if (runnedTime <= 0) {
			return null;
		}
		
		long totalOfcodes;
		double rps_sls;

		long numberOfcodeOK;
		
		DecimalFormatSymbols formsymbols = new DecimalFormatSymbols();
		// The decimal separator is fixed to '.' whatever the default locale uses.
		formsymbols.setDecimalSeparator('.');
		DecimalFormat twoDForm = new DecimalFormat("0.00", formsymbols);
		
		Map<String, Long> summaryMap = getSummary();

		
		totalOfcodes = getKeyValueFor("TOTAL", summaryMap);
		// This call moves the shared actual-TPS window forward to now.
		rps_sls = getActualTPS();

		StringBuilder outqueues = manager.getModelHandler().getQueueSizes();
		long currentAnalyzeQueueSize = manager.getAnalyzeHandler().getResultsInQueue();
		long currentThreadQueueSize = manager.threadPoolQueueSize();
		float currentRPS = manager.getSenderEngine().getTPS();
		double rps_o = getOverallTPS();		
		long toBeAnalysed = getResultsCreated();
		StringBuilder theString = new StringBuilder();
		StringBuilder tmpString = new StringBuilder();
		theString.append("\n---------------------------------------\n");
		
		tmpString.append("Time running:");
		tmpString.append(fillUpWithSpaces(tmpString, spaceBeforeNumber));
		tmpString.append(formatRunnedTime(runnedTime));
		tmpString.append("\n");
		theString.append(tmpString);
		
		tmpString = new StringBuilder();
		tmpString.append("Done in (~):");
		tmpString.append(fillUpWithSpaces(tmpString, spaceBeforeNumber));
		if (rps_o > 0) {
			long estimatedTimeLeft = 0;
			// Remaining results divided by the overall rate, in seconds, then turned into
			// milliseconds: 10000 created, 4000 analysed and 500 per second give 12 s, printed as
			// "00:00:12.0".
			estimatedTimeLeft = (long) ((getResultsCreated() - totalOfcodes) / rps_o) * 1000;
			tmpString.append(formatRunnedTime(estimatedTimeLeft));
		} else {
			tmpString.append("--:--:--.---");
		}
		
		tmpString.append("\n");

		theString.append(tmpString);

		tmpString = new StringBuilder();
		tmpString.append("Requests sent:");
		tmpString.append(fillUpWithSpaces(tmpString, spaceBeforeNumber));
		tmpString.append(totalOfcodes);
		tmpString.append("/");
		tmpString.append(toBeAnalysed);
		tmpString.append(fillUpWithSpaces(tmpString, spaceBeforePercent));
		tmpString.append(" (");
		// Share of created results that have been analysed, rounded to a whole percent.
		tmpString.append(Math.round((double)totalOfcodes / getResultsCreated() * 100));
		tmpString.append(" %)");
		tmpString.append(" (planned ").append(manager.getModelHandler().getItemsToBeExecuted()).append(")");
		tmpString.append("\n");

		theString.append(tmpString);
		
		tmpString = new StringBuilder();
		tmpString.append("TPS (SLS):");
		tmpString.append(fillUpWithSpaces(tmpString, spaceBeforeNumber));
		tmpString.append(twoDForm.format(rps_sls));
		tmpString.append("/");
		tmpString.append((long)(currentRPS));
		tmpString.append(fillUpWithSpaces(tmpString, spaceBeforePercent));
		tmpString.append(" (");
		// Measured TPS as a percentage of the sender's current rate; prints 0 when the sender rate
		// is zero.
		tmpString.append(currentRPS != 0 ? twoDForm.format(rps_sls / currentRPS * 100):0);
		tmpString.append(" %)");
		tmpString.append("\n");
		theString.append(tmpString);
		
		
		tmpString = new StringBuilder();
		tmpString.append("TPS (O):");
		tmpString.append(fillUpWithSpaces(tmpString, spaceBeforeNumber));
		tmpString.append(twoDForm.format(rps_o));
		tmpString.append("\n");
		theString.append(tmpString);
		
		tmpString = new StringBuilder();
		tmpString.append("Task pool q:");
		tmpString.append(fillUpWithSpaces(tmpString, spaceBeforeNumber));
		tmpString.append(currentThreadQueueSize);
		tmpString.append("\n");
		theString.append(tmpString);
		
		tmpString = new StringBuilder();
		tmpString.append("Outgoing Qs:");
		tmpString.append(fillUpWithSpaces(tmpString, spaceBeforeNumber));
		tmpString.append(outqueues);
		tmpString.append("\n");
		theString.append(tmpString);

		tmpString = new StringBuilder();
		tmpString.append("In analyz q:");
		tmpString.append(fillUpWithSpaces(tmpString, spaceBeforeNumber));
		tmpString.append(currentAnalyzeQueueSize);
		tmpString.append("\n");
		theString.append(tmpString);
		
		String threadPoolStatus = manager.getThreadPool().getStatusString();
		// The pool status line is only added when the thread pool reports a status.
		if (threadPoolStatus != null) {
			tmpString = new StringBuilder("Pool status:");
			tmpString.append(fillUpWithSpaces(tmpString, spaceBeforeNumber));
			tmpString.append(threadPoolStatus);
			tmpString.append("\n");
			theString.append(tmpString);
		}

		theString.append("\n*** Response codes ***\n");
		numberOfcodeOK = getKeyValueFor("FAILED", summaryMap);
		numberOfcodeOK = getKeyValueFor("TIMEOUT", summaryMap);
		numberOfcodeOK = getKeyValueFor("EXCEPTION", summaryMap);
		numberOfcodeOK = numberOfcodeOK + getKeyValueFor("OTHER", summaryMap);
		numberOfcodeOK = numberOfcodeOK + getKeyValueFor("NONE", summaryMap);

	    // Each code line shows its count and its share of all analysed requests.
	    theString.append(formatResponseCodeLine(summaryMap, "Ok", "OK", totalOfcodes));
	    theString.append(formatResponseCodeLine(summaryMap, "Failed", "FAILED", totalOfcodes));
	    theString.append(formatResponseCodeLine(summaryMap, "Exception", "EXCEPTION", totalOfcodes));
	    theString.append(formatResponseCodeLine(summaryMap, "Timeout", "TIMEOUT", totalOfcodes));
	    theString.append(formatResponseCodeLine(summaryMap, "Other", "OTHER", totalOfcodes));
	    theString.append(formatResponseCodeLine(summaryMap, "None", "NONE", totalOfcodes));
		theString.append("\n");
	    theString.append(formatResponseCodeLine(summaryMap, "Expected Ok", "EXPECTED_OK", totalOfcodes));
	    theString.append(formatResponseCodeLine(summaryMap, "Expected Failed", "EXPECTED_FAILED", totalOfcodes));

		numberOfcodeOK = getKeyValueFor("TIME_MAX", summaryMap);
		numberOfcodeOK = getKeyValueFor("TIME_AVERAGE", summaryMap);
		
	    theString.append("\n*** Response times (SLS) ***\n");
	    theString.append(formatTimeLine(summaryMap, "min", "TIME_MIN"));
	    theString.append(formatTimeLine(summaryMap, "max", "TIME_MAX"));
	    theString.append(formatTimeLine(summaryMap, "average", "TIME_AVERAGE"));
	    
	    // Writes the rates and counts as one CSV line to the performance logger as well.
	    logPerformanceCSV(String.valueOf(rps_sls), String.valueOf(rps_o), String.valueOf(totalOfcodes), String.valueOf(toBeAnalysed));
	    
	    return theString;
	}

	private StringBuilder formatTimeLine(Map<String, Long> summaryMap, String caption, String keyName) {
		long timeMin;
		timeMin = getKeyValueFor(keyName, summaryMap);
		StringBuilder tmpString = new StringBuilder();
		tmpString.append(caption + ":");
		tmpString.append(fillUpWithSpaces(tmpString, spaceBeforeNumber));
		tmpString.append(timeMin);
		tmpString.append(" ms\n");
		return tmpString;
	}

	/**
	 * Looks up the key, pads to the value column, then to the percentage column, and prints the
	 * count as a rounded percent of the analysed total.
	 */
	private StringBuilder formatResponseCodeLine(Map<String, Long> summaryMap, String caption, String key, long totalOfcodes) {
		long numberOfcodeOK;
		numberOfcodeOK = getKeyValueFor(key, summaryMap);
		StringBuilder tmpString = new StringBuilder();
		tmpString.append(caption).append(":");
		tmpString.append(fillUpWithSpaces(tmpString, spaceBeforeNumber));
		tmpString.append(numberOfcodeOK);
		tmpString.append(fillUpWithSpaces(tmpString, spaceBeforePercent));
		tmpString.append(" (");
		tmpString.append(Math.round((double)numberOfcodeOK / totalOfcodes * 100));
		tmpString.append(" %)");
		tmpString.append("\n");
		return tmpString;
	}

	/**
	 * Fields in order: actual TPS, overall TPS, analysed results, created results, free heap and
	 * total heap, each followed by ';'; only built when FINEST is enabled.
	 */
	private void logPerformanceCSV(String tps, String avgTps, String results, String requests) {
		if (this.performanceLogger.isLoggable(Level.FINEST)) {
			StringBuilder str = new StringBuilder();
			str.append(tps).append(";");
			str.append(avgTps).append(";");
			str.append(results).append(";");
			str.append(requests).append(";");
			str.append(Runtime.getRuntime().freeMemory()).append(";");
			str.append(Runtime.getRuntime().totalMemory()).append(";");
			
			performanceLogger.log(Level.FINEST, str.toString());
		}
	}

	/**
	 * The watcher is woken once shallRun is false, so the run loop sees it promptly. The wait of up
	 * to 10 seconds happens only if the loop was running, and an interrupt just ends the wait.
	 */
	public void shutdown() {
		if (shallRun) {
			shallRun = false; 
			notifyWatcher();
			try {
				shutdownLatch.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {}
		}
		
		// Runs even if the loop never started, which also cancels a warm-up reset that has not
		// fired yet.
		scheduledExecutor.shutdownNow();
		
		unload();
	}
	
	public void unload() {
		Agent.unregisterActivityMonitoring(activityName);
	}

	/**
	 * Counts the new result and wakes the run loop when the queue is not empty and this result's
	 * deadline is later than the one the loop last read.
	 */
	public void addResult(ResultInstance result) {
		try
		{
			this.lock.lock();
			
			resultsCreated.incrementAndGet();
			
	 		if ((timeoutQ.size() > 0) && (result.getTimeout() > nextRun)) {
				notifyWatcher();
			}
		}
		finally
		{
			this.lock.unlock();
		}
	}

	private void notifyWatcher() {
		synchronized(watcher) {
			watcher.notifyAll();
		}
	}

// Analyserings delen
	public void reportResult(ResultInstance result) {
		// Only results that shall be sent are taken out of the timeout queue here.
		if (result.shallBeSent()) { 
			removeFromTimeoutMap(result);
		}

		// The QUEUE_ANALYZATION property chooses between the analyzer queue and analysing on the
		// calling thread.
		if (SystemProperties.QUEUE_ANALYZATION.readAsBoolean()) {
			proccessResultLater(result);
		} else {
			processResultNow(result);
		}

	}
	
	public void proccessResultLater(ResultInstance result) {
		manager.getAnalyzeHandler().addToAnalyzer(result);
	}
	
	public void processResultNow(ResultInstance result) {
		manager.getAnalyzeHandler().analyzeResultNow(result);
	}
	
	/**
	 * Done means nothing is still waiting for a result or a timeout.
	 */
	public boolean isDone() {
		return timeoutQ.size() <= 0;
	}

	public long getResultsCreated() {
		return resultsCreated.get();
		
	}

	public long getResultsInTimeoutQueue() {
		return timeoutQ.size();
	}
	
	public void run() {
		// Set before anything else so the timeout queue starts accepting offers, then waits until
		// the manager has started.
		shallRun = true;
		Agent.registerActivityMonitoring(activityName, this);

		long delay = -1;
		manager.awaitForStart();
		
		ResultInstance result;
		long now;
		while (shallRun) {
			
			if ((result = timeoutQ.peek()) != null) {
				nextRun = result.getTimeout();
				now = System.currentTimeMillis();
				delay = nextRun - now;
					
				// When the head is overdue, cleanUp handles it, and the delay is worked out again
				// from the same stale values, so it stays at or below zero and the loop reads the
				// head again without waiting.
				if (delay <= 0) {
					cleanUp(now);
					delay = nextRun - now;
				}
					
				try {
					if (delay > 0) 
					{
						synchronized(watcher) {
							// Sleeps until the head's deadline or a notify; a wake-up or interrupt
							// only leads back to re-reading the head.
							watcher.wait(delay);
						}
					}
					continue;
				} catch (InterruptedException e) {
					continue;
				}
			}
			
			try {
				synchronized(watcher) {
					// With nothing queued, waits up to 10 seconds or until notified, then checks
					// shallRun again.
					watcher.wait(10000);
				}
			} catch (InterruptedException e) {}
		}
		shutdownLatch.countDown();
	}

	/**
	 * Stops the loop flag and empties the queue, telling each result's plug-in of a timeout; these
	 * results are not marked or passed to the analyzer here.
	 */
	public void abort() {
		shallRun = false;
		ResultInstance result;
		while ((result = timeoutQ.poll()) != null) {
			reportTimeoutToPlugin(result);
 		}		
	}
}
