package cmg.tools.ffs.engine.archaic;

import cmg.tools.ffs.configuration.Configuration;
import cmg.tools.ffs.configuration.ConfigurationParser;
import cmg.tools.ffs.configuration.InvalidConfigurationException;
import cmg.tools.ffs.engine.ManagerWithConfigFile;
import cmg.tools.ffs.engine.Snapshot;
import cmg.tools.ffs.engine.repository.Repository;
import cmg.tools.ffs.engine.repository.RepositoryHandler;
import cmg.tools.ffs.util.FileCopy;
import cmg.tools.ffs.util.FormatterConsole;
import cmg.tools.ffs.util.FormatterDataContent;
import cmg.tools.ffs.util.FormatterSingleLine;
import cmg.tools.ffs.util.FormatterStatistics;
import cmg.tools.ffs.util.handler.BufferHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates the Manager object
 * 
 */

public final class ManagerV2 implements ManagerWithConfigFile {
	
	/**
	 * Constants for manager-level configuration fields. Each constant's toString() returns its own
	 * name, including MANAGER_REPOSITORY, which overrides it explicitly.
	 */
	public static enum Field {
		MANAGER_LOGPATH,
		MANAGER_SNAPSHOTTIME,
		MANAGER_REPOSITORY {
			public String toString() { return "MANAGER_REPOSITORY"; } 
		}
	};
		
	/**
	 * Test sequences made by createTS(), in creation order. unload() unloads each one and then
	 * empties the list.
	 */
	private final List<TS> listTestsequences;       /* list of child nodes */
	private String configFilename;
	
    private final Logger loggerFramework;          /* logfile object */
    private final Logger loggerStatistics;         /* statistics log object */
    private final Logger loggerResult;			   /* summary log */
    private final Logger loggerDataContent;		   /* data log */
    private long snapshotTime;
    private final RepositoryHandler repositoryHandler;
    private String pathLog;
    private final Factory_TS factoryTS;
    private boolean logStatisticsFlag;
    private boolean logRequestResponseFlag;
    private boolean logDebugFlag;
    private boolean createLogFiles;
    private final Repository repository;     /* global repository */
    
    /**
     * Constructor
     */
    public ManagerV2() {
    	// Defaults until load() runs: log files are created, and the configuration is read from
    	// "config.xml" in the working directory.
    	this.listTestsequences = new ArrayList<>();
    	this.createLogFiles = true;
    	this.configFilename = "config.xml";
    	
    	// Logger.getLogger returns one shared logger per name. TC and TG also log to
    	// "ffs.logfile", so the levels and handlers set here apply to their messages too.
    	this.loggerFramework = Logger.getLogger("ffs.logfile");
    	this.loggerResult = Logger.getLogger("ffs.resultfile");
    	this.loggerStatistics = Logger.getLogger("ffs.statfile");
    	this.loggerDataContent = Logger.getLogger("ffs.datafile");
    	 
    	// Setup the framework
        loggerFramework.info("Creating manager");
        // The handler must exist before the global repository, because the repository is bound to
        // it at construction.
        this.repositoryHandler = new RepositoryHandler();
        this.repository = new Repository(repositoryHandler, Repository.ScopeType.GLOBAL);

    	// With 0 the summary logger is switched off and no exception is thrown, so the empty catch
    	// never fires on this path.
    	try {
            setSnapshotTime(0);
        } catch(Exception e) { }
    	
    	this.factoryTS = new Factory_TS();
    }

    /**
     * Set the config filename to use
     * 
     * @param configFilename The filename
     * @throws Exception If err
     */
    @Override
    public void setConfigFile(String configFilename) throws Exception {
    	this.configFilename = configFilename;
    }
    
    /**
     * Get the config filename to use
     * 
     * @return The filename
     */
    @Override
    public String getConfigFile() {
    	return this.configFilename;
    }
    
    /**
     * Retrieve the log path
     * 
     * @return String The path
     */
    public String getLogPath() {
        return this.pathLog;
    }

    /**
     * Set the log path destination
     * 
     * @param path The filepath
     * @throws Exception If invalid log filepath is used
     */
    public void setLogPath(String path) throws Exception {

        // Confirm the directory exists
        File checkDir = new File(path);
        // mkdir() creates only the last path element. If a parent directory is missing, the call
        // fails and an exception is thrown. pathLog is updated only after the check passes.
        if (!checkDir.exists()) {
            if (!checkDir.mkdir()) {
                throw new Exception("Cannot create the directory: " + path);
            }
        }
        else {
            if (!checkDir.isDirectory()) {
                throw new Exception("Cannot find the directory: " + path);
            }
        }
        this.pathLog = path;
    }
    
    /**
	 * Loads the configuration
	 * 
	 * @throws FileNotFoundException If the file is not found
	 * @throws IOException If there is a problem with the file
	 * @throws InvalidConfigurationException If there is a problem with the file
	 * @throws Exception If there is a problem settings some values
	 */
	public void load(boolean createLogFiles) throws FileNotFoundException, IOException, InvalidConfigurationException, Exception {
	        this.createLogFiles = createLogFiles;
	        ConfigurationParser configurationParser = Configuration.getConfigurationParser(this, this.configFilename, null, false);
	        
	        // Prepare the logging
	
	        this.loggerFramework.info("Preparing logging...");
	        // Order matters here. The debug, statistics and data flags set logger levels before
	        // any file handler is attached. setLogPath() validates the directory before
	        // prepareLogger() writes into it. configurationParser.load() runs after the handlers
	        // exist, so anything it logs to these loggers reaches the files.
	        configurationParser.prepareLogging();
	
	        logDebug(configurationParser.isLogDebug());
	        logStatistics(configurationParser.isLogStatistics());
	        logRequestResponse(configurationParser.isLogRequestResponse());
	
	    	// Setup the log paths    		 	
	        String logPath = configurationParser.getLogPath();
	        // prepareLogger() appends file names to this path with no separator. The path must end
	        // in one: "logs/" gives "logs/LATEST_runlog.log".
	        setLogPath(logPath);
	      
	    	if(createLogFiles) {
	    		prepareLogger(logPath, "LATEST_runlog.log", this.loggerFramework, new FormatterSingleLine(), "run log");
		        prepareLogger(logPath, "LATEST_summary.log", this.loggerResult, new FormatterConsole(), "summary log");
		        // The statistics and data files are created only when their flags are on.
		        // copyLogFiles() still attempts all four names.
		        if (logStatistics())
		            prepareLogger(logPath, "LATEST_statistics.log", this.loggerStatistics, new FormatterStatistics(), "statistics");
		        if (logRequestResponse())
		            prepareLogger(logPath, "LATEST_data.log", this.loggerDataContent, new FormatterDataContent(), "request/response data");
	    	}
	        configurationParser.load();
	    	
	        // Setup the time display
	        setSnapshotTime(configurationParser.getSnapshotTime());
	    	    	
	        this.loggerFramework.info("Manager loaded!");
	    }
    
    /**
     * Create a new TestSequence object
     * 
     * @return TestSequence The new test sequence object
     */
    public TS createTS() {
    	// New sequences get fixed defaults: no file, one repeat, and the manager's repository
    	// handler.
    	TS ts = this.factoryTS.createTestSequence();
    	ts.setFilename("");
    	ts.setName("New TS");
    	ts.setRepeats(1);
    	ts.setRepositoryHandler(this.repositoryHandler);
    	this.listTestsequences.add(ts);
    	return ts;
    }
    
    /**
     * logStatistics(boolean) 
     */
    public void logStatistics(boolean flag) {
        // OFF drops every statistics record. INFO lets info-level records through.
        if (flag)
            this.loggerStatistics.setLevel(Level.INFO);
        else
            this.loggerStatistics.setLevel(Level.OFF);
        this.logStatisticsFlag = flag;
    }

    /**
     * logStatistics()
     */
    public boolean logStatistics() {
        return this.logStatisticsFlag;
    }
    
    /**
     * logRequestResponse(boolean)
     */
    public void logRequestResponse(boolean flag) {

        // TG.init() checks whether "ffs.datafile" is loggable at FINE to decide if the plugin logs
        // data in and out. Setting FINE here therefore turns that on.
        if (flag)
            this.loggerDataContent.setLevel(Level.FINE);
        else
            this.loggerDataContent.setLevel(Level.OFF);
        this.logRequestResponseFlag = flag;
    }

    /**
     * logRequestResponse()
     */
    public boolean logRequestResponse() {
        return this.logRequestResponseFlag;
    }
    
    /**
     * logDebug(boolean)
     */
    public void logDebug(boolean flag) {
        // At INFO, the fine() messages from TC and TG are discarded. FINEST lets every level
        // through.
        if (flag)
            this.loggerFramework.setLevel(Level.FINEST);
        else
            this.loggerFramework.setLevel(Level.INFO);

        this.logDebugFlag = flag;
    }

    /**
     * logDebug()
     */
    public boolean logDebug() {
        return this.logDebugFlag;
    }
    
    /**
     * Set the snapshot time.
     * 
     * @param time The time
     * @throws Exception If the snapshot time is not 0 or 500 or above
     */
    public void setSnapshotTime(String time) throws Exception {

    	// Only a parse failure is translated here. Range errors from setSnapshotTime(long), for
    	// example "100", propagate unchanged.
    	try {
    		setSnapshotTime(Long.parseLong(time));
    	}
    	catch(NumberFormatException e) {
    		this.snapshotTime = -1;
            this.loggerResult.setLevel(Level.OFF);
            throw new Exception("The time can not be converted to a long value.");
    	}
    }

    /**
     * setSnapshotTime(long)
     */
    public void setSnapshotTime(long time) throws Exception {
    	boolean foundConsoleHandler = false;
    	
        // Accepted values are 0 (summary output off) and 500 or more (summary at INFO on the
        // console). Anything else, such as 250 or -1, sets snapshotTime to -1, switches the
        // summary logger off and throws.
        if (time >= Snapshot.MINIMUM_SNAPSHOTTIME) {
            this.loggerResult.setLevel(Level.INFO);
            this.snapshotTime = time;
            
        	for (Handler handler : this.loggerResult.getHandlers()) {
        		// An exact class-name match means a subclass of ConsoleHandler does not count.
        		// Repeated calls with valid times never add a second console handler.
        		if ("java.util.logging.ConsoleHandler".equals(handler.getClass().getName())) {
        			foundConsoleHandler = true;
        			break;
				}
			}

        	if (!foundConsoleHandler) {
        		Handler handler = new ConsoleHandler();
                handler.setFormatter(new FormatterConsole());
                this.loggerResult.addHandler(handler);
			}
            
        }
        else {
            if (time == 0) {
                this.loggerResult.setLevel(Level.OFF);
                this.snapshotTime = 0;
            }
            else {
                this.snapshotTime = -1;
                this.loggerResult.setLevel(Level.OFF);
                throw new Exception("The time must be 0 or at least 500 ms");
            }
        }
    }

    /**
     * getSnapshot()
     */
    public long getSnapshotTime() {
        return this.snapshotTime;
    }
    
    /**
     * Set the global repository filename to use
     * 
     * @param filename The filename to use
     * @param scopeType The repository scope type
     * @throws Exception If there is some issues with loading the file
     */
    public void setRepository(String filename, Repository.ScopeType scopeType) throws Exception {
        // Load failures are thrown unchanged. The repository object itself is created in the
        // constructor and is never replaced.
        this.repository.load(filename, scopeType);
    }
    
    /**
     * Get the global repository
     * 
     * @return The repository
     */
    public Repository getRepository() {
        return this.repository;
    }

    /**
     * unload()
     */
    public void unload() {
    	
        // The repository handler is unloaded before the test sequences, and the log copies are
        // taken last. That way the "Manager unloaded!" line is logged before copying starts.

        this.loggerFramework.info("Unloading manager...");

        if (null != this.repositoryHandler) {
            this.repositoryHandler.unload();
        }

        Iterator<TS> iterator = this.listTestsequences.iterator();
        while (iterator.hasNext()) {
			TS ts = iterator.next();
			ts.unload(true);
		}
        this.listTestsequences.clear();
        
        this.loggerFramework.info("Manager unloaded!");

    	if(this.createLogFiles) {
    		// The file handlers of this load are closed and detached, so a later load in the same
    		// process does not write through them as well.
    		for (Logger logger : new Logger[] { loggerFramework, loggerResult, loggerStatistics, loggerDataContent }) {
    			for (Handler handler : logger.getHandlers()) {
    				if (handler instanceof BufferHandler) {
    					handler.close();
    					logger.removeHandler(handler);
    				}
    			}
    		}
	    	// Copy the current LATEST_* logs for later reference
	        copyLogFiles(getLogPath());
    	}
    }
    
    /**
     * @return the repositoryHandler
     */
    public RepositoryHandler getRepositoryHandler() {
        return repositoryHandler;
    }
    
    /**
     * @param path
     * @param filename
     * @param logger
     */
    private void prepareLogger(String path, String filename, Logger logger, Formatter formatter, String comment) throws Exception {

        // Plain concatenation; see setLogPath() for the trailing separator rule.
        String pathFile = path + filename;
        // An old file is removed first. If the delete fails, a warning is printed and handler
        // creation still goes ahead.
        cleanupFile(pathFile);
        // FileHandler treats its argument as a pattern, so '%' sequences in the path are expanded
        // rather than taken literally.
        Handler handler = new FileHandler(pathFile);

        // Add the formatter
        handler.setFormatter(formatter);
        // The file handler is wrapped in a BufferHandler and only the wrapper is attached to the
        // logger.
        logger.addHandler(new BufferHandler(handler, 5000));
        
        this.loggerFramework.fine("*** Created file: " + pathFile + "  (" + comment + ")");
    }
    
    /*
     * Cleanup old log file. This is to make sure a new file is used for logging
     */
    private static void cleanupFile(String path) {
    	
    	File file = new File(path);
    	
    	if(file.exists()) {
    		if(!file.delete()) {
    			System.err.println("Failed to delete log file " + path + ". Logging may fail!");
    		}
    	}  	
    }

    /**
     * @param logPath
     */
    private static void copyLogFiles(String logPath) {
        // Produces one timestamp for all four copies. For example, "LATEST_runlog.log" becomes
        // "<yyyyMMdd_HHmmss>_runlog.log".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String dateFormatString = sdf.format(new Date());

        copyLogFile(logPath + "LATEST_runlog.log", dateFormatString);
        copyLogFile(logPath + "LATEST_summary.log", dateFormatString);
        copyLogFile(logPath + "LATEST_statistics.log", dateFormatString);
        copyLogFile(logPath + "LATEST_data.log", dateFormatString);
    }

    /**
     * @param path
     * @param dateFormat
     */
    private static void copyLogFile(String path, String dateFormat) {
        // Every occurrence of "LATEST" in the full path is replaced, including any in directory
        // names.
        String targetpath = path.replace("LATEST", dateFormat);
        FileCopy.copy(path, targetpath);
    }
 
    
    /**
     * Get the node name
     * 
     * @return The node name
     */
    @Override
    public String toString() {
        return "TestSession";
    }

	/**
	 * Gets the child nodes
	 * 
	 * @return List of nodes
	 */
	public List<TS> getChildNodes() {
		// Returns the live list, so changes made by callers affect unload().
		return this.listTestsequences;
	}
	
	/**
	 * Get the framework logger object
	 * 
	 * @return Logger The object
	 */
    public Logger getLoggerFramework() {
		return this.loggerFramework;
	}
}
