/*
 * Test plugin whose behaviour is driven entirely by keys in the request data. It picks a sleep
 * time, prints "print" and "dumpxml" values, and logs "log*" entries at a level taken from the key
 * suffix. It also copies "out-" entries into the result's outputs. It then either sleeps and marks
 * the result with a chosen outcome, or, when "callBack" is present, submits a DummyPluginCallback
 * to a ten-thread pool and marks OK at once. waitingForCallback queues results and
 * getCallbackReference hands them out oldest first, both under one mutex, so pool tasks complete
 * results in arrival order.
 */
package cmg.tools.ffs.plugins.dummyplugin;

import cmg.tools.ffs.AbstractFramework;
import cmg.tools.ffs.engine.request.RequestData;
import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.engine.result.ResultInstance;

import com.sun.org.apache.xerces.internal.dom.DocumentImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

public class DummyPlugin extends AbstractFramework {
	private final ExecutorService executorService;
	private final Object mutex = new Object();
	/**
	 * Last key handed out; incremented before each insert, so keys start at 1 and only grow.
	 */
	private long callbackCounter = 0;
	/**
	 * Sorted by that counter, so firstKey is always the oldest queued result, giving first-in,
	 * first-out order.
	 */
	private final TreeMap<Long, ResultInstance> callbackResults = new TreeMap<>();

	public DummyPlugin() {
		super("cmg.tools.ffs.plugins.dummy.Dummy");
		executorService = Executors.newFixedThreadPool(10);

	}



	@Override
	public void init(boolean shallLogDataInOut, Map<String, Object> arguments) throws Exception {
	}

    public Object prepareRequest(RequestData requestdata) throws Exception {
		return null;
	}

	@Override
    public Result exec(Map<String, Object> data, Result result) {
		Random random = new Random();
		String me = "Dummy (" + result.getName() + ")";
		long sleepTime = 0;
		
		if (data.containsKey("randomSleep")) {
			int maxSleep = getIntFromKey("randomSleep", data, 0);
			int sleepAdd = getIntFromKey("sleepAdd", data, 1);
			// randomSleep must be positive, because Random.nextInt throws on zero or below. For
			// example, randomSleep 10 with the default sleepAdd of 1 gives 1 to 10 ms. When
			// randomSleep is present, "sleep" is ignored.
			sleepTime = random.nextInt(maxSleep) + sleepAdd;// Min 1 ms
		} else if (data.containsKey("sleep")) {	
			sleepTime = getIntFromKey("sleep", data, 0);

		} else {
			sleepTime = 0;
		}
		
		if (data.containsKey("print")) {		
			System.out.println(me + " print: " + data.get("print"));
		}
		
		for (Map.Entry<String, Object> entry : data.entrySet()) {
			String key = entry.getKey();
			if (key.startsWith("log")) {
				Level logLevel = Level.INFO;
				// The level is the text after the last underscore. "log_WARNING" logs at WARNING,
				// while a plain "log" key stays at INFO. A suffix Level.parse rejects logs a
				// warning, then logs the value at INFO.
				int indexOf = key.lastIndexOf("_");

				if (indexOf > 0) {
					String levelName = key.substring(indexOf + 1);
					try {
						logLevel = Level.parse(levelName);
					} catch (IllegalArgumentException e) {
						log(Level.WARNING, "Level not parsable: ", levelName);
					}
				}
				log(logLevel, entry.getValue());
			}
		}

		if (data.containsKey("dumpxml")) {
			Object todump = data.get("dumpxml");

			if (todump instanceof DocumentImpl) {
				DocumentImpl xmltodump = (DocumentImpl) todump;
				System.out.println(me + " dumpxml: " + xmltodump.saveXML(null));
			}		
		}
		
		for (Map.Entry<String, Object> entity : data.entrySet()) {
			if (entity.getKey().startsWith("out-")) {		
				// Strips the prefix, so "out-status" becomes the output named "status".
				String key = entity.getKey().substring("out-".length());
				result.setOutputValue(key, entity.getValue());		
			}
		}

		// In callback mode this thread does not sleep. The computed delay is passed to the pool
		// task, which waits before completing a queued result.
		if (data.containsKey("callBack")) {
			DummyPluginCallback dummyPluginCallback = new DummyPluginCallback(this, sleepTime);
			executorService.submit(dummyPluginCallback);
			result.markAsOK(); // This will be considered as OK letter.
		} else {
			List<String> codetypes = new ArrayList<>();
			// Outcome names are collected only to size the "random" choice, which picks an index
			// from 0 to count minus one.
			Result.CodeTypes[] types = Result.CodeTypes.values();
			for (Result.CodeTypes type : types) {
				codetypes.add(type.name());
			}

			int returnType = 0;

			// Non-string values are ignored and leave outcome 0. A string that is neither "random"
			// nor an integer makes parseInt throw NumberFormatException; that happens outside the
			// try below, so it leaves exec.
			Object returnTypeString = data.get("returnType");
			if (returnTypeString != null && returnTypeString instanceof String) {
				if ("random".equalsIgnoreCase((String) returnTypeString)) {
					returnType = random.nextInt(codetypes.size());
				} else {
					returnType = Integer.parseInt((String) returnTypeString);
				}
			}

			int returnCode = random.nextInt();

			result.setIncommingTrafficData(data);
			
			// Covers interruption of the sleep, which overrides whatever outcome was chosen.
			try {
				if (sleepTime > 0) {
					Thread.sleep(sleepTime);
				}
				// 0 is OK with a random code, 1 failed, 2 failed with a random code, 3 exception,
				// 4 other. Any other number is a plain OK.
				switch (returnType) {		
				case 0:		
					result.markAsOK(returnCode);
					break;
				case 1:
					result.markAsFailed();
					break;
				case 2:
					result.markAsFailed(returnCode);
					break;
				case 3:
					result.markAsException("Dummy Exception", new Exception());
					break;
				case 4:
					result.markAsOther();
					break;
				default:
					result.markAsOK();
					break;
				}
			} catch (Exception e) {
				result.markAsException("Exception while trying to sleep: " + sleepTime, e);		
			}
		}
    
		return result;
    }

	@Override
	public void terminate() {
		// Callbacks already handed to the pool still run; then its threads end.
		executorService.shutdown();
	}

	@Override
	public List<String> getMandatoryArguments() {
		return null;
	}

	/**
	 * The data argument is not used. Each result is stored under the next counter value so it is
	 * handed back in arrival order.
	 */
	public void waitingForCallback(Result result, Map<String, Object> data) {
		logDebug("Got an result reference: " + result);
		synchronized (mutex) {
			callbackCounter++;
			callbackResults.put(callbackCounter, ResultInstance.castResultToEngineInstance(result));
		}
	}

	/**
	 * Removes and returns the oldest queued result, or null when none is waiting. Lookup and
	 * removal share one lock, so two pool tasks never receive the same result.
	 */
	public ResultInstance getCallbackReference() {
		ResultInstance result = null;
		synchronized (mutex) {
			if (callbackResults.size() > 0) {
				long firstKey = callbackResults.firstKey();
				result = callbackResults.get(firstKey);
				callbackResults.remove(firstKey);
			}
			logDebug("Getting result to send back " + result);
			return result;
		}
	}

}
