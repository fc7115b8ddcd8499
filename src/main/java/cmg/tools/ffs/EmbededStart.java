/*
 * Runs an FFS configuration in-process and checks its outcome. Overrides for plugin arguments,
 * variables, variable property files, log prefix and log path are collected on this object first.
 * executeFFS then builds a fresh ManagerV3, hands it those overrides, loads the configuration,
 * patches each plugin's loaded arguments and executes it. Afterwards it strips the handlers from
 * the four "ffs.*" loggers. The last manager is kept so getLogfiles and abort can reach it after
 * or during a run.
 */
package cmg.tools.ffs;

import cmg.tools.ffs.engine.ManagerV3;
import cmg.tools.ffs.util.Arguments;
import cmg.tools.ffs.util.SystemProperties;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Logger;

public class EmbededStart {
	
	public void assertOk(String string) throws Exception {
		// The cast selects the Long overload; null there means the expected count comes from the
		// run's own summary.
		assertOk(string, (Long)null);
	}	
	
	public void assertOk(String string, int nrOk) throws Exception {
		// Widening to long and boxing makes this call the Long overload instead of calling itself.
		assertOk(string, (Long)((long)nrOk));
	}
	
	/**
	 * The run passes only when the expected count equals the summary's "TOTAL". If nrOk is null,
	 * "EXPECTED_OK" is used, or 0 if that is absent. Example: TOTAL 5 and EXPECTED_OK 4 throws "4
	 * of 5". A missing TOTAL never equals nrOk, so it always throws.
	 */
	public void assertOk(String string, Long nrOk) throws Exception {
		ManagerV3 managerV3 = executeFFS(string);
		Map<String, Long> summary = managerV3.getResultManager().getSummary();
		if(nrOk==null) {
			nrOk = summary.get("EXPECTED_OK");
			if(nrOk==null) nrOk=0L;
		}
		Long total = summary.get("TOTAL");
		if(!nrOk.equals(total)) throw new AssertFailedException("Not all Items where successfully processed: " + nrOk + " of " + total);
	}
	
	public static class AssertFailedException extends Exception {
		private static final long serialVersionUID = 1L;
		
		public AssertFailedException(String string) {
			super(string);
		}
		
	}
	
	/**
	 * Keyed by plugin name, matched against Framework.getName() after load.
	 */
	private Map<String,Map<String,String>> overridePluginArguments 	= new HashMap<String, Map<String,String>>();
	private Map<String,String> overrideVariables					= new HashMap<String, String>();
	private List<String> overrideVariablePropertieFiles				= new LinkedList<String>();
	String logPrefix												= "";
	private ManagerV3 lastmanager=null;
	private String logPath;
	
	public void overridePluginArguments(String plugin, Map<String,String> args) {
		Map<String, String> pluginArgs = getPluginArgs(plugin);
		pluginArgs.putAll(args);		
	}

	public void overridePluginArgument(String plugin, String argument, String value) {
		Map<String, String> pluginArgs = getPluginArgs(plugin);
		pluginArgs.put(argument, value);
	}

	/**
	 * Creates the map on first use, so repeated overrides for one plugin accumulate and a later
	 * value for the same key replaces an earlier one.
	 */
	private Map<String, String> getPluginArgs(String plugin) {
		Map<String, String> pluginargs = overridePluginArguments.get(plugin);
		if(pluginargs==null) {
			pluginargs = new HashMap<String, String>();
			overridePluginArguments.put(plugin, pluginargs);
		}
		return pluginargs;
	}
	
	private ManagerV3 executeFFS(String configfilename) throws Exception {
        System.setProperty("ffs.killtimer", "0");
        setupFFSLoggers();
        lastmanager = new ManagerV3();
        // logPath is whatever setLogPath last set, or null if it was never called.
        SystemProperties.LOG_PATH.setValue(logPath );
        lastmanager.setLogPrefix(logPrefix);
        lastmanager.setOverrideVariables(overrideVariables);
        lastmanager.setOverrideVariablesWithPropertiesList(overrideVariablePropertieFiles);
        lastmanager.setSnapshotTime(0L);
        lastmanager.setConfigFile(configfilename);
        try {
            lastmanager.load(true);
            // Applied after load and before exec, so exec sees the override values instead of
            // those read from the configuration.
            overridePluginArgumentsInManager(lastmanager);
            lastmanager.exec();
        } finally {
            // Runs even when load or exec throws, so every run ends with the four loggers'
            // handlers closed and removed.
            tearDownLoggers();
        }
        return lastmanager;
	}

	
	private void overridePluginArgumentsInManager(ManagerV3 manager) {
		Set<Entry<Framework, Arguments>> pluginArguments = manager.getPluginArguments().entrySet();
		for (Entry<Framework, Arguments> e : pluginArguments) {
			Map<String, Object> arguments = e.getValue();
			String pluginName = e.getKey().getName();
			Map<String, String> overrideArgs = overridePluginArguments.get(pluginName);
			// putAll replaces matching keys and adds new ones; plugins without an override entry
			// keep their loaded arguments.
			if(overrideArgs != null && !overrideArgs.isEmpty()) {
				arguments.putAll(overrideArgs);
			}
		}
	}

	private void setupFFSLoggers() {
		// The returned loggers are discarded; these calls only make sure the named loggers exist.
		Logger.getLogger("ffs.logfile");
		Logger.getLogger("ffs.resultfile");
		Logger.getLogger("ffs.statfile");
		Logger.getLogger("ffs.datafile");
		
	}

	private void tearDownLoggers() {
		Logger logfile = Logger.getLogger("ffs.logfile");
		tearDownLogger(logfile);
		logfile = Logger.getLogger("ffs.resultfile");
		tearDownLogger(logfile);
		logfile = Logger.getLogger("ffs.statfile");
		tearDownLogger(logfile);
		logfile = Logger.getLogger("ffs.datafile");
		tearDownLogger(logfile);	
	}

	private void tearDownLogger(Logger logfile) {
		// The handlers come back as an array, so removing them from the logger inside the loop
		// does not disturb the iteration.
		Handler[] handlers = logfile.getHandlers();
		for (Handler handler : handlers) {
			handler.close();
			logfile.removeHandler(handler);
		}
	}

	public void overrideVariable(String key, String value) {
		overrideVariables.put(key, value);		
	}

	public void overrideVariableWithProperties(Map<String, String> overrideProperties) {
		if(overrideProperties!=null) overrideVariables.putAll(overrideProperties);		
	}

	public void addOverrideVariablePropertiesfile(String filename) {
		overrideVariablePropertieFiles.add(filename);		
	}
	
	public void setLogPrefix(String logPrefix) {
		this.logPrefix=logPrefix;
	}
	
	public String getLogPrefix() {
		return logPrefix;
	}

	public String getLogPath() {
		return logPath;
	}

	public void setLogPath(String logPath) {
		this.logPath = logPath;
	}

	/**
	 * delim is a regular expression for String.split. Example: "/a/b/c/", "/", 2, "-" splits to
	 * ["", a, b, c]; removeEmpty leaves [a, b, c], and the result is "b-c". Fewer parts than
	 * lastToJoin throws ArrayIndexOutOfBoundsException.
	 */
	public void setLogPrefix(String logPrefix, String delim, int lastToJoin, String glue) {
	   String[] split = logPrefix.split(delim);
	   split = removeEmpty(split);
	   if(split.length >= lastToJoin) {
		   StringBuilder sb = new StringBuilder();
		   for(int i = split.length-lastToJoin; i < split.length-1 ;i++)  {
			   String string = split[i];
			   sb.append(string).append(glue);			   
		   }		   
		   sb.append(split[split.length-1]);
		   setLogPrefix(sb.toString());
	   } else {
		   throw new ArrayIndexOutOfBoundsException(lastToJoin);
	   }
	}
	
	/**
	 * Drops the empty pieces that leading or doubled delimiters produce.
	 */
	private String[] removeEmpty(String[] split) {
		List<String>asList = new LinkedList<String>(Arrays.asList(split));
		Iterator<String> iterator = asList.iterator();
		while(iterator.hasNext()) {
			String string = iterator.next();
			if(string==null) iterator.remove();
			else if(string.isEmpty()) iterator.remove();
		}
		return asList.toArray(new String[0]);
	
	}

	public Map<String, String> getLogfiles() {
		// Null until a run has happened.
		if(lastmanager != null) return lastmanager.getLogFiles();
		return null;
	}

	public void abort() {
		if(lastmanager != null) lastmanager.abort();
	}

}
