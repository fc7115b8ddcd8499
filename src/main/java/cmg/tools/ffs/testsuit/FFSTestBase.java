/*
 * Test helper that runs an FFS config file through a fresh ManagerV3 and checks the result
 * summary. Variable, properties-file, plugin-argument, log prefix and log path overrides are
 * stored beforehand and applied to each new manager. Plugin arguments are merged after load and
 * before exec. After every run the handlers of the four ffs loggers are closed and removed, even
 * when exec throws. The last manager is kept so getLogfiles and abort can reach it.
 */
package cmg.tools.ffs.testsuit;

import cmg.tools.ffs.Framework;
import cmg.tools.ffs.engine.ManagerV3;
import cmg.tools.ffs.util.Arguments;
import cmg.tools.ffs.util.SystemProperties;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Handler;
import java.util.logging.Logger;

public class FFSTestBase {

    public void assertOk(String string) throws Exception {
        assertOk(string, (Long) null);
    }

    public void assertOk(String string, int nrOk) throws Exception {
        assertOk(string, Long.valueOf(nrOk));
    }

    /**
     * With nrOk null, the expected count is the summary's EXPECTED_OK, or 0 if absent. That count
     * must equal TOTAL. For example, TOTAL 5 with EXPECTED_OK 5 passes. A missing TOTAL compares
     * as null and fails against any count.
     */
    public void assertOk(String string, Long nrOk) throws Exception {
        ManagerV3 managerV3 = executeFFS(string);
        Map<String, Long> summary = managerV3.getResultManager().getSummary();

        if (nrOk == null) {
            nrOk = summary.get("EXPECTED_OK");
            if (nrOk == null) {
                nrOk = 0L;
            }
        }

        Long total = summary.get("TOTAL");

        assertEquals(total,nrOk);
    }

    private void assertEquals(Long total, Long nrOk) {
        if(!Objects.equals(total, nrOk)) {
            // A null side is printed as "null" by the format.
            throw new AssertionFailed(String.format("'%d' != '%d'", total,nrOk));
        }
    }

    /**
     * Keyed by the plugin name that Framework.getName returns, matched in
     * overridePluginArgumentsInManager.
     */
    private Map<String,Map<String, String>> overridePluginArguments = new HashMap<String, Map<String, String>>();
    private Map<String,String> overrideVariables = new HashMap<String, String>();
    private List<String> overrideVariablePropertieFiles = new LinkedList<String>();
    String logPrefix = "";
    private ManagerV3 lastmanager = null;
    private String logPath;

    public void overridePluginArguments(String plugin, Map<String,String> args) {
        Map<String, String> pluginArgs = getPluginArgs(plugin);
        pluginArgs.putAll(args);
    }

    public void overridePluginArgument(String plugin, String argument, String value) {
        Map<String, String> pluginArgs = getPluginArgs(plugin);
        pluginArgs.put(argument,value);
    }

    private Map<String, String> getPluginArgs(String plugin) {
        Map<String, String> pluginargs = overridePluginArguments.get(plugin);

        if (pluginargs == null) {
            pluginargs = new HashMap<>();
            overridePluginArguments.put(plugin,pluginargs);
        }
        return pluginargs;
    }

    private ManagerV3 executeFFS(String configfilename) throws Exception {

        System.setProperty("ffs.killtimer", "0");
        setupFFSLoggers();

        lastmanager = new ManagerV3();
        SystemProperties.LOG_PATH.setValue(logPath);
        lastmanager.setLogPrefix(logPrefix);
        lastmanager.setOverrideVariables(overrideVariables);
        lastmanager.setOverrideVariablesWithPropertiesList(overrideVariablePropertieFiles);
        lastmanager.setSnapshotTime(0L);
        lastmanager.setConfigFile(configfilename);
        // Overrides are merged after load into the argument maps the manager returns. putAll
        // replaces same-named entries from the config.
        lastmanager.load(true);

        overridePluginArgumentsInManager(lastmanager);

        // The finally releases the logger handlers even when exec throws.
        try {
            lastmanager.exec();
        } finally {
            tearDownLoggers();
        }
        return lastmanager;
    }

    private void overridePluginArgumentsInManager(ManagerV3 manager) {
        for (Map.Entry<Framework, Arguments> e : manager.getPluginArguments().entrySet()) {
            Map<String,Object> arguments = e.getValue();
            String pluginName = e.getKey().getName();
            Map<String, String> overrideArgs = overridePluginArguments.get(pluginName);
            if (overrideArgs != null && !overrideArgs.isEmpty()) {
                arguments.putAll(overrideArgs);
            }
        }
    }

    // Makes sure the FFS file loggers exist before a run.
    private void setupFFSLoggers() {
        Logger.getLogger("ffs.logfile");
        Logger.getLogger("ffs.resultfile");
        Logger.getLogger("ffs.statfile");
        Logger.getLogger("ffs.datafile");
    }

    private void tearDownLoggers() {
        tearDownLogger(Logger.getLogger("ffs.logfile"));
        tearDownLogger(Logger.getLogger("ffs.resultfile"));
        tearDownLogger(Logger.getLogger("ffs.statfile"));
        tearDownLogger(Logger.getLogger("ffs.datafile"));
    }

    private void tearDownLogger(Logger logger) {
        // getHandlers returns an array, so removing handlers inside the loop is not a concurrent
        // change to the list being walked.
        Handler[] handlers = logger.getHandlers();
        for (Handler handler : handlers) {
            handler.close();
            logger.removeHandler(handler);
        }
    }

    public void overrideVariable(String key, String value) {
        overrideVariables.put(key,value);
    }

    public void overrideVariableWithProperties(Map<String, String> overrideProperties) {
        if (overrideProperties != null) {
            overrideVariables.putAll(overrideProperties);
        }
    }

    public void addOverrideVariablePropertiesfile(String filename) {
        overrideVariablePropertieFiles.add(filename);
    }

    public void setLogPrefix(String logPrefix) {
        this.logPrefix = logPrefix;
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
     * Splits on delim, which is a regex as with String.split, drops empty parts, and joins the
     * last lastToJoin parts with glue. For example, "/a/b/c/d" with "/", 2 and "_" gives "c_d".
     * Too few parts throws ArrayIndexOutOfBoundsException.
     */
    public void setLogPrefix(String logPrefix, String delim, int lastToJoin, String glue) {
        String[] split = logPrefix.split(delim);

        split = removeEmpty(split);
        if (split.length>=lastToJoin) {
            StringBuilder sb = new StringBuilder();
            for (int i = split.length-lastToJoin; i < split.length-1; i++) {
                String string = split[i];
                sb.append(string).append(glue);
            }
            sb.append(split[split.length-1]);

            this.setLogPrefix(sb.toString());
        } else {
            throw new ArrayIndexOutOfBoundsException(lastToJoin);
        }
    }

    private String[] removeEmpty(String[] split) {
        // Copied into a LinkedList because the list from Arrays.asList cannot remove elements.
        List<String> asList = new LinkedList<>(Arrays.asList(split));


        Iterator<String> iterator = asList.iterator();
        while(iterator.hasNext()) {
            String string = iterator.next();
            if (string == null || string.isEmpty()) iterator.remove();
        }

        return asList.toArray(new String[0]);
    }

    /**
     * Null until a run has started.
     */
    public Map<String, String> getLogfiles() {
        if(lastmanager != null) {
            return lastmanager.getLogFiles();
        }

        return null;
    }

    public void abort() {
        if(lastmanager != null) {
            lastmanager.abort();
        }
    }
}
