/*
 * Sets up and runs one load-generation session from a version-3 configuration file. The
 * constructor builds named loggers, a global repository and one shared worker executor, picked
 * from system properties. The model handler, sender engine and analyze handler all run on that
 * executor, while the result manager and callback handler share a ResultChild and the result
 * manager. The caller sets the config file, calls load(), registers plugins with addPlugin, then
 * calls exec(). exec() initializes plugins, starts each component on its own thread, releases
 * awaitForStart callers and blocks until noMoreModelsLeft(); shutdown() then stops the components
 * in a fixed order. Static factories build the different thread pools, and override variables from
 * maps or property files are resolved through getOverriddenValue.
 */
package cmg.tools.ffs.engine;

import cmg.tools.ffs.AbstractFramework;
import cmg.tools.ffs.Framework;
import cmg.tools.ffs.FrameworkCallback;
import cmg.tools.ffs.configuration.Configuration;
import cmg.tools.ffs.configuration.ConfigurationParser;
import cmg.tools.ffs.configuration.ConfigurationWriter;
import cmg.tools.ffs.configuration.Version;
import cmg.tools.ffs.configuration.v3.ParserPlugin;
import cmg.tools.ffs.configuration.v3.ParserV3;
import cmg.tools.ffs.engine.analyze.AnalyzeHandler;
import cmg.tools.ffs.engine.archaic.ManagerV2;
import cmg.tools.ffs.engine.callback.CallbackHandler;
import cmg.tools.ffs.engine.measuring.Measuring;
import cmg.tools.ffs.engine.model.ModelHandler;
import cmg.tools.ffs.engine.repository.Repository;
import cmg.tools.ffs.engine.repository.RepositoryHandler;
import cmg.tools.ffs.engine.result.ResultChild;
import cmg.tools.ffs.engine.result.ResultManager;
import cmg.tools.ffs.engine.sender.SenderEngine;
import cmg.tools.ffs.management.Agent;
import cmg.tools.ffs.util.Arguments;
import cmg.tools.ffs.util.FormatterConsole;
import cmg.tools.ffs.util.FormatterDataContent;
import cmg.tools.ffs.util.FormatterSingleLine;
import cmg.tools.ffs.util.FormatterStatistics;
import cmg.tools.ffs.util.LogHelper;
import cmg.tools.ffs.util.MsgAndNewLineFormatter;
import cmg.tools.ffs.util.NamedThreadFactory;
import cmg.tools.ffs.util.SystemProperties;
import cmg.tools.ffs.util.exec.AdaptableThreadPoolExecutor;
import cmg.tools.ffs.util.exec.BoundArrayBlockingQueue;
import cmg.tools.ffs.util.exec.ChangeableThreadPoolExecutor;
import cmg.tools.ffs.util.exec.FFSExecutorService;
import cmg.tools.ffs.util.exec.WrapperFFSExecutorService;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Registers itself for activity monitoring under its simple class name while being constructed, so
 * a half-built instance is already visible to the management agent.
 */
public final class ManagerV3 implements ManagerV3Interface, ManagerV3MBean {

  /**
   * myStatus becomes RUNNING at the start of _exec and SHUTTING_DOWN at the start of shutdown.
   */
  private enum STATUS {
    RUNNING, SHUTTING_DOWN;
  }

  /**
   * Loggers are fetched by name, so other code asking for the same names gets these same
   * instances; the levels and handlers that load sets on them apply process-wide.
   */
  private final Logger loggerFramework;
  private final LogHelper loggerFrameworkHelper;
  private final Logger loggerResult;
  private final Logger loggerStatistics;
  private final Logger loggerDataContent;
  /**
   * Drained by triggerShutdownTasks, either near the end of shutdown or from the JVM shutdown
   * hook; because each task is removed by poll, a task runs at most once even if both paths run.
   */
  private final Queue<Runnable> shutdownTasks = new ConcurrentLinkedQueue<Runnable>();

  /**
   * Maps a logger name to the file path that prepareLogger opened for it; preparing the same
   * logger twice keeps only the later path.
   */
  private final Map<String, String> logFiles = new HashMap<String, String>();

  /**
   * A bare relative name like this makes getConfigFileDirectory return null, since File.getParent
   * has no parent component to return.
   */
  private String configFilename = "config.xml";

  // the path that log systems can use
  private String loggingPath = "";
  /**
   * Filled from the configuration in load or by setSnapshotTime; a value of 0 or below means no
   * snapshot thread is started.
   */
  private long snapshotTime = 0;

  private final Repository repository;

  // plugins are added to this map when "loaded"
  private Map<String, Framework> plugins = new HashMap<String, Framework>();
  /**
   * Weak keys: an entry lives only while its plugin is strongly reachable, which the plugins map
   * guarantees for every registered plugin.
   */
  private WeakHashMap<Framework, Arguments> pluginArguments = new WeakHashMap<Framework, Arguments>();
  /**
   * One executor shared by modelHandler, senderEngine and analyzeHandler, so its size and queue
   * bound all three together.
   */
  private FFSExecutorService executorService;

  private final ModelHandler modelHandler;
  private final SenderEngine senderEngine;
  private final ResultManager resultManager;
  private final AnalyzeHandler analyzeHandler;
  private final RepositoryHandler repositoryHandler;
  /**
   * Created only in createAndStartSnapshot, so it stays null if _exec fails before reaching that
   * step.
   */
  private Snapshot snapshot;
  /**
   * Stays null when snapshotTime is 0 or below.
   */
  private Thread threadSnapshot;

  /**
   * Assigned only in the constructor, to a CallbackHandler; shutdown and
   * createAndStartCallbackHandlerThread cast it back to CallbackHandler.
   */
  private FrameworkCallback frameworkCallback;

  /**
   * Count of 1, released once at the end of _exec after every component thread is started;
   * awaitForStart blocks on it.
   */
  private CountDownLatch startLatch = new CountDownLatch(1);
  /**
   * Single use: once noMoreModelsLeft has counted it down, any later await returns at once.
   */
  private CountDownLatch modelsDoneLatch = new CountDownLatch(1);
  private STATUS myStatus;

  /**
   * Later puts replace earlier ones for the same key, so the last map or property file applied
   * wins.
   */
  private Map<String, String> variableOverrides = new HashMap<String, String>();

  private String logPrefix = "";
  private Measuring measuring = null;

  private Thread shutdownHook;

  /**
   * Construction order matters: the executor is built first because the handlers take it, and the
   * result manager must exist before the callback handler that wraps it.
   */
  public ManagerV3() {
    loggerFramework = Logger.getLogger("ffs.logfile");
    loggerFrameworkHelper = new LogHelper(loggerFramework);
    loggerResult = Logger.getLogger("ffs.resultfile");
    loggerStatistics = Logger.getLogger("ffs.statfile");
    loggerDataContent = Logger.getLogger("ffs.datafile");

    loggerFramework.info("Creating manager");

    repositoryHandler = new RepositoryHandler();
    repository = new Repository(repositoryHandler, Repository.ScopeType.GLOBAL, true);

    // The pool type is fixed here from system properties read at construction time; changing those
    // properties later has no effect on this manager.
    executorService = createThreadPool();
    // FIXME: define timeout for ModelHandler somewhere, it is 5 seconds...

    modelHandler = new ModelHandler(this, 5000, executorService);
    senderEngine = new SenderEngine(this, executorService);

    // The same ResultChild is handed to both the analyze handler and the result manager, linking
    // the two.
    ResultChild resultChild = new ResultChild();
    analyzeHandler = new AnalyzeHandler(this, resultChild, modelHandler, executorService);

    resultManager = new ResultManager(this);
    resultManager.addResultChild(resultChild);

    frameworkCallback = new CallbackHandler(this, resultManager);
    measuring = new Measuring();

    Agent.registerActivityMonitoring(this.getClass().getSimpleName(), this);
  }

  /**
   * Runs in exec's finally block and stops things in order: model handler, sender engine, a
   * bounded wait for outstanding results, snapshot, callback handler, analyze handler, result
   * manager, plugins, then the queued shutdown tasks and finally removal of the shutdown hook.
   */
  private void shutdown() throws InterruptedException {

    myStatus = STATUS.SHUTTING_DOWN;

    // daemon thread that exits the VM if shutdown takes longer than the kill timer
    Thread killer = new Thread(new Runnable() {
      @Override
      public void run() {
        // A kill timer of 0 or below turns the killer off; otherwise the VM exits with status 1
        // once that many milliseconds pass, whatever step shutdown has reached.
        int timer = SystemProperties.KILLTIMER.readAsInteger();
        if (timer > 0) {
          loggerFramework.info("Will exit in: " + timer + "ms if not done.");
          try {
            Thread.sleep(timer);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }

          loggerFramework.info("Not done after: " + timer + "ms. Will now exit(1).");
          System.exit(1);
        } else {
          loggerFramework.info("Kill timer set to: " + timer + "ms. I won't kill anyone, okey?");
        }
      }
    }, "Killer");
    // As a daemon thread the killer does not keep the VM alive once shutdown finishes normally.
    killer.setDaemon(true);
    killer.start();

    loggerFramework.info("All slots consumed, waiting for shutdown...");
    // Polls every 200 ms until the analyzed count reaches the count of items to execute. timer
    // counts up in 200 ms steps, so progress is logged on the first pass and then on every 25th
    // pass (5000 / 200). This loop has no limit of its own; only the killer thread bounds it.
    if (SystemProperties.EXTRA_WAIT_FOR_ITEMS.readAsBoolean()) {

      long timer = 0;

      do {

        if (0 == (timer % 5000)) {
          loggerFramework.fine("*** Items to be executed: " + modelHandler.getItemsToBeExecuted() + ", items analyzed: " + analyzeHandler.getResultsAnalyzed());
        }
        timer += 200;
        Thread.sleep(200);
      } while (modelHandler.getItemsToBeExecuted() > analyzeHandler.getResultsAnalyzed());

    }
    loggerFramework.fine("*** Items to be executed: " + modelHandler.getItemsToBeExecuted() + ", items analyzed: " + analyzeHandler.getResultsAnalyzed());

    loggerFramework.info("All items processed, shutting down...");

    modelHandler.shutdown();

    // shutDown sender engine
    loggerFramework.fine("*** Shutting down the '" + senderEngine.getClass().getSimpleName() + "'...");
    senderEngine.shutdown();
    loggerFramework.fine("*** '" + senderEngine.getClass().getSimpleName() + "' shut down!");
    // wait for all items to be processed
    final long timeToWait = 30000;
    long timer = 0;
    boolean doTheLoop = false;
    loggerFramework.fine("*** Waiting for all items to be processed (maximum " + (timeToWait / 1000) + " seconds)...");
    do {
      if (0 == (timer % 1000)) {
        loggerFramework.fine("*** Items to be processed: " + resultManager.getResultsInTimeoutQueue());
      }
      timer += 100;
      Thread.sleep(100);
      if (resultManager.isDone()) {
        doTheLoop = false;
      } else {
        doTheLoop = (timeToWait > timer);
      }
    } while (doTheLoop);

    if (this.snapshot != null) {
      loggerFramework.fine("*** Shutting down the '" + snapshot.getClass().getSimpleName() + "'...");
      this.snapshot.terminate();
      loggerFramework.fine("*** '" + snapshot.getClass().getSimpleName() + "' shut down!");
    }

    if (this.frameworkCallback != null) {
      CallbackHandler callbackHandler = (CallbackHandler) this.frameworkCallback;
      loggerFramework.fine("*** Shutting down the '" + callbackHandler.getClass().getSimpleName() + "'...");
      callbackHandler.shutdown();
      loggerFramework.fine("*** '" + callbackHandler.getClass().getSimpleName() + "' shut down!");
    }

    if (this.analyzeHandler != null) {
      loggerFramework.fine("*** Shutting down the '" + analyzeHandler.getClass().getSimpleName() + "'...");
      analyzeHandler.shutdown();
      loggerFramework.fine("*** '" + analyzeHandler.getClass().getSimpleName() + "' shut down!");
    }

    if (this.resultManager != null) {
      loggerFramework.fine("*** Shutting down the '" + resultManager.getClass().getSimpleName() + "'...");
      // A failure here is logged and swallowed so that plugins are still terminated and the
      // shutdown tasks still run.
      try {
        resultManager.shutdown();
        loggerFramework.fine("*** '" + resultManager.getClass().getSimpleName() + "' shut down!");
      } catch (Exception e) {
        loggerFramework.warning("ERROR when shutting down the '" + resultManager.getClass().getSimpleName() + "', cause: " + e.getMessage());
      }
    }

    shutdownPlugins();

    // Runs the queued tasks directly, then removes the hook; while the hook stays installed, a
    // System.exit from the killer still runs any tasks left in the queue.
    triggerShutdownTasks();
    deactivateShutdownHook();

    loggerFramework.info("All done! Have a nice day!");
  }

  /**
   * Covers an abrupt VM exit, such as the killer's System.exit or a signal, that happens before
   * shutdown reaches triggerShutdownTasks.
   */
  private void activateShutdownHook() {
    loggerFrameworkHelper.log(Level.FINER, "Adding shutdown hook.");

    Runnable target = new Runnable() {
      @Override
      public void run() {
        triggerShutdownTasks();
      }
    };
    shutdownHook = new Thread(target, "Manager-ShutdownHook");
    Runtime.getRuntime().addShutdownHook(shutdownHook);

  }

  private void deactivateShutdownHook() {
    loggerFrameworkHelper.log(Level.FINER, "Removing shutdown hook.");
    // Runtime.removeShutdownHook throws IllegalStateException if the VM is already shutting down.
    Runtime.getRuntime().removeShutdownHook(shutdownHook);
  }

  /**
   * Each task's exception is logged and the loop goes on, so one failing task does not stop the
   * rest; tasks added during the drain are run too.
   */
  private void triggerShutdownTasks() {
    Runnable t = null;
    while ((t = shutdownTasks.poll()) != null) {
      try {
        t.run();
      } catch (Exception e) {
        loggerFrameworkHelper.log(Level.WARNING, "Got exception while running shutdown tasks.", e);
      }
    }
  }

  public void addShutdownTask(Runnable task) {
    shutdownTasks.add(task);
  }

  /**
   * Returns false if the task was never added or has already been polled and run.
   */
  public boolean removeShutdownTask(Runnable task) {
    return shutdownTasks.remove(task);
  }

  /**
   * Set the path to the configuration file
   * 
   * @param configFilename
   * @throws Exception
   */
  @Override
  public void setConfigFile(String configFilename) throws Exception {
    this.configFilename = configFilename;
  }

  @Override
  public String getConfigFile() {
    return this.configFilename;
  }

  @Override
  public String getConfigFileDirectory() {
    return new File(this.configFilename).getParent();
  }

  /**
   * Compares the level set in load exactly against FINEST, so it should be called after load;
   * Logger.getLevel returns null for a logger whose level was never set.
   */
  public boolean logDebug() {
    return loggerFramework.getLevel().equals(Level.FINEST);
  }

  /**
   * Exact match on INFO: a configured level of FINE or ALL yields false, so no statistics file is
   * created.
   */
  public boolean logStatistics() {
    return loggerStatistics.getLevel().equals(Level.INFO);
  }

  public boolean logPerformance() {
    return SystemProperties.LOG_PERFORMANCE.readAsBoolean();
  }

  /**
   * If certain items are to be logged
   */
  public boolean logRequestResponse() {
    // SEVERE is the highest standard level, so this is true for any effective level except OFF.
    return loggerDataContent.isLoggable(Level.SEVERE);
  }

  /**
   * Set the log directory, creating it if needed. A log path system property overrides the given path.
   * 
   * @param path
   * @throws Exception
   */
  public void setLogPath(String path) throws Exception {

    // override, if set via sysprop
    String propPath = SystemProperties.LOG_PATH.readAsString();
    // An empty property string means the override is not set and the given path is kept.
    if (!propPath.isEmpty()) {
      loggerFramework.log(Level.FINE, "Overriding '" + path + "' with '" + propPath + "'");
      path = propPath;
    }

    File tmpDir = new File(path);
    if (!tmpDir.exists()) {
      // mkdir creates only the last path component, so a path whose parent folder does not exist
      // fails with this exception.
      if (!tmpDir.mkdir()) {
        throw new Exception("Can't create the directory: " + tmpDir.getAbsolutePath());
      } else {
        loggerFramework.info("Created the directory: " + tmpDir.getAbsolutePath());
        // The trailing separator lets prepareLogger build file paths by plain string
        // concatenation; on either exception, loggingPath keeps its previous value.
        loggingPath = tmpDir.getAbsolutePath() + File.separator;
      }
    } else {
      if (!tmpDir.isDirectory()) {
        throw new Exception("The path '" + tmpDir.getAbsolutePath() + "' is not a directory.");
      } else {
        loggingPath = tmpDir.getAbsolutePath() + File.separator;
      }
    }

  }

  /**
   * Get the path that may be used for logging...
   * 
   * @return
   */
  public String getLogPath() {
    return loggingPath;
  }

  public Logger getLogger() {
    return loggerFramework;
  }

  @Override
  public Repository getGlobalRepository() {
    return this.repository;
  }

  @Override
  public RepositoryHandler getRepositoryHandler() {
    return repositoryHandler;
  }

  /**
   * A null or empty name falls back to the default plugin name; an unknown name throws
   * NullPointerException carrying the plugin name rather than returning null.
   */
  public Framework getPlugin(String name) {
    if (name == null || name.isEmpty()) {
      name = ParserPlugin.FFS_DEFAULT_PLUGIN;
    }

    Framework plugin = plugins.get(name);

    if (plugin == null) {
      throw new NullPointerException("Plugin '" + name + "' not loaded.");
    }
    return plugin;
  }

  /**
   * Locks the plugins map, the same monitor that initPlugins and shutdownPlugins hold while they
   * iterate.
   */
  public void addPlugin(Framework plugin, Arguments argumentMap) {
    synchronized (this.plugins) {
      plugins.put(plugin.getName(), plugin);
      pluginArguments.put(plugin, argumentMap);
    }
  }

  @Override
  public ModelHandler getModelHandler() {
    return modelHandler;
  }

  @Override
  public SenderEngine getSenderEngine() {
    return senderEngine;
  }

  public AnalyzeHandler getAnalyzeHandler() {
    return analyzeHandler;
  }

  public ResultManager getResultManager() {
    return resultManager;
  }

  /**
   * Get framework callback class
   * 
   * @return
   */
  public FrameworkCallback getFrameworkCallback() {
    return frameworkCallback;
  }

  /**
   * Migrate from an earlier configuration file
   * 
   * @param oldName
   * @param newName
   * @param createLogFiles
   * @throws Exception
   */
  public static void migrate(Version.VERSIONNUMBER version, String oldName, String newName, boolean createLogFiles) throws Exception {
    ManagerV2 managerV2 = new ManagerV2();
    managerV2.setConfigFile(oldName);
    managerV2.load(createLogFiles);

    Logger.getLogger("ffs.logfile").info("Migrating \"" + oldName + "\" to \"" + newName + "\"...");
    File newFile = new File(newName);

    switch (version) {
      case V2:
        ConfigurationWriter.saveToVersion2(managerV2, newFile);
        break;
      case V3:
        MigrationHandler migrationHandler = new MigrationHandler(managerV2.getRepositoryHandler());
        migrationHandler.migrateFromV2ToV3(managerV2);
        ConfigurationWriter.saveToVersion3(managerV2, newFile);
        break;
    }

    Logger.getLogger("ffs.logfile").info("Migration done!");

    managerV2.unload();
  }

  /**
   * Load the configuration file...
   * 
   * @throws Exception
   */
  public void load(boolean createLogFiles) throws Exception {

    // Reads the path set by setConfigFile; load must run before exec because it sets the log
    // levels, the log path and the snapshot time that exec relies on.
    ConfigurationParser configurationParserInterface = Configuration.getConfigurationParser(this, getConfigFile(), Version.VERSIONNUMBER.V3, true);
    ParserV3 configurationParser = null;

    if (configurationParserInterface instanceof ParserV3) {
      configurationParser = (ParserV3) configurationParserInterface;
    }

    // configure the default loggers
    loggerFramework.setLevel(configurationParser.logDebug());

    loggerStatistics.setLevel(configurationParser.logStatistics());
    loggerDataContent.setLevel(configurationParser.logRequestResponse());
    // Must come before the prepareLogger calls below, since each log file path is loggingPath plus
    // a file name.
    setLogPath(configurationParser.getLogPath());

    // let's get the snapshot time
    this.snapshotTime = configurationParser.getSnapshotTime();

    // With createLogFiles false, levels and the log path are still set but no file handlers are
    // attached. File names begin with logPrefix, so setLogPrefix only affects them if it is called
    // before load.
    if (createLogFiles) {
      // configure runlog
      if (SystemProperties.RUNLOG.readAsBoolean()) {
        prepareLogger(logPrefix + "LATEST_runlog.log", loggerFramework, new FormatterSingleLine(), "run log");
      }

      // configure resultlog
      prepareLogger(logPrefix + "LATEST_summary.log", loggerResult, new FormatterConsole(), "summary log");
      if (configurationParser.useConsoleForSnapshot()) {
        loggerResult.addHandler(new ConsoleHandler());
      }
      // The summary logger is forced to INFO whatever the configuration says.
      loggerResult.setLevel(Level.INFO);

      // configure statistics log
      if (logStatistics()) {
        prepareLogger(logPrefix + "LATEST_statistics.log", loggerStatistics, new FormatterStatistics(), "statistics");
      }

      // configure performance logging
      if (logPerformance()) {
        prepareLogger(logPrefix + "LATEST_performance.csv", Logger.getLogger("ffs.performance"), new MsgAndNewLineFormatter(), "performance");
        Logger.getLogger("ffs.performance").setLevel(Level.FINEST);

        // Produces a semicolon-separated header of six columns, each followed by a semicolon,
        // including the last.
        StringBuilder performanceHeader = new StringBuilder();
        performanceHeader.append("tps").append(";");
        performanceHeader.append("avgTps").append(";");
        performanceHeader.append("results").append(";");
        performanceHeader.append("requests").append(";");
        performanceHeader.append("freeMemory").append(";");
        performanceHeader.append("totalMemory").append(";");

        Logger.getLogger("ffs.performance").log(Level.FINEST, performanceHeader.toString());
      } else {
        // With the level at OFF, performance records logged elsewhere to this logger are dropped.
        Logger.getLogger("ffs.performance").setLevel(Level.OFF);
      }

      // configure content/data log
      if (logRequestResponse()) {
        prepareLogger(logPrefix + "LATEST_data.log", loggerDataContent, new FormatterDataContent(), "request/response data");
      }

    }

    // load the configuration elements and add'em to the manager
    loggerFramework.info("Loading configuration file...");
    // Runs after the file handlers are attached, so messages logged while the elements load reach
    // the new log files.
    configurationParser.load();
    loggerFramework.info("Configuration file loaded!");
  }

  /**
   * Execute, and shut down afterwards.
   * 
   * @throws Exception
   */
  public void exec() throws Exception {
    // shutdown runs even when _exec throws; if shutdown throws as well, its exception replaces the
    // one from _exec.
    try {
      _exec();
    } finally {
      shutdown();
    }
  }

  private void _exec() throws Exception {
    // Installed first so that the queued shutdown tasks still run if the VM exits while startup is
    // in progress.
    activateShutdownHook();

    loggerFramework.info("Executing...");
    myStatus = STATUS.RUNNING;

    // init plugins
    initPlugins();

    // load the model handler
    modelHandler.load();

    // start the result manager
    createAndStartResultManagerThread();

    // start the snapshot, if time is set at all
    createAndStartSnapshot();

    // analyze callback handler as it might be used for sending...
    createAndStartAnalyzeHandlerThread();

    // start the callback handler thread
    createAndStartCallbackHandlerThread();

    // creating and starting threads
    createAndStartModelHandlerThread();

    // creating and starting sender engine thread
    createAndStartSenderEngineThread();

    // register the shutdown summary hook
    createShutdownSummaryThread();

    // Happens before startLatch is released, so threads in awaitForStart are held for this delay
    // as well.
    sleepAfterPluginInit();

    // Every component thread has been started by this point; awaitForStart callers are released
    // here.
    this.startLatch.countDown();

    // wait until no models are left
    modelsDoneLatch.await();
  }

  /**
   * A value of 0 or below skips the delay; an interrupted sleep is logged and startup continues.
   */
  private void sleepAfterPluginInit() {
    int sleepAfterInit = SystemProperties.SLEEP_AFTER_PLUGIN_INIT.readAsInteger();
    if (sleepAfterInit > 0) {
      try {
        Thread.sleep(sleepAfterInit);
      } catch (InterruptedException e) {
        loggerFramework.log(Level.WARNING, "Interrupted while \"sleeping after plugin init\"", e);
      }
    }
  }

  /**
   * For each plugin it sets the shared callback, fetches the plugin's arguments, checks mandatory
   * arguments and calls init. An exception from any plugin stops the loop, leaving later plugins
   * uninitialized, and exec's finally then runs shutdown.
   */
  private void initPlugins() throws Exception {
    synchronized (this.plugins) {
      for (Map.Entry<String, Framework> e : this.plugins.entrySet()) {
        Framework plugin = e.getValue();
        loggerFramework.log(Level.INFO, "Initializing " + e.getKey() + " plugin.");
        plugin.setFrameworkCallback(this.frameworkCallback);
        Map<String, Object> argumentMap = this.pluginArguments.get(plugin);
        // A plugin that names mandatory arguments fails the run when one is missing from its final arguments.
        if (null != plugin.getMandatoryArguments()) {
          AbstractFramework.checkMapWithVector(plugin.getMandatoryArguments(), argumentMap);
        }
        // The request/response flag is computed from the data logger's level as load configured
        // it.
        plugin.init(logRequestResponse(), argumentMap);
        loggerFramework.log(Level.INFO, "Initializing complete of " + e.getKey() + " plugin.");
      }
    }
  }

  @Override
  public void noMoreModelsLeft() {
    modelsDoneLatch.countDown();
  }

  /**
   * Get the thread pool queue size
   * 
   * @return the size of the queue
   */
  public long threadPoolQueueSize() {
    // For the self-executing pool this is always 0, because its execute runs tasks inline and
    // never queues them.
    return this.executorService.getQueue().size();
  }

  public FFSExecutorService getThreadPool() {
    return this.executorService;
  }

  @Override
  public void awaitForStart() {
    try {
      startLatch.await();
    } catch (InterruptedException e) {
      // Interruption is turned into an unchecked exception, so callers do not have to handle
      // InterruptedException.
      throw new RuntimeException("Await for Start interrupted.", e);
    }

  }

  private void createAndStartResultManagerThread() {
    // The start time is stamped just before the result manager thread starts, after plugin init
    // and modelHandler.load.
    resultManager.setTimeStart(System.currentTimeMillis());
    loggerFramework.fine("*** Creating and starting the '" + resultManager.getClass().getSimpleName() + "'...");
    Thread resultManagerThread = new Thread(resultManager, resultManager.getClass().getSimpleName());
    resultManagerThread.start();
  }

  private void createAndStartSnapshot() {

    // The Snapshot is always created and wired to the result manager, even when no thread is
    // started, so shutdown finds it non-null and terminates it.
    snapshot = new Snapshot(this);
    loggerFramework.fine("*** Creating and starting the '" + snapshot.getClass().getSimpleName() + "'...");
    snapshot.setTimeSnapshot(this.snapshotTime);
    snapshot.setResultManager(resultManager);

    if (this.snapshotTime > 0) {
      threadSnapshot = new Thread(snapshot, snapshot.getClass().getSimpleName());
      threadSnapshot.start();
    }

  }

  private void createShutdownSummaryThread() {
    // This hook is registered on each exec call and is not removed by shutdown, so the result
    // manager logs its shutdown summary when the VM exits.
    Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          // log the result manager's shutdown summary
          resultManager.logShutdownSummary();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }, "Shutdown summary hook"));
  }

  private void createAndStartSenderEngineThread() {
    loggerFramework.fine("*** Creating and starting the '" + senderEngine.getClass().getSimpleName() + "'...");
    Thread senderEngineThread = new Thread(senderEngine, senderEngine.getClass().getSimpleName());
    senderEngineThread.start();
  }

  private void createAndStartCallbackHandlerThread() {
    CallbackHandler callbackHandler = (CallbackHandler) this.frameworkCallback;
    loggerFramework.fine("*** Creating and starting the '" + callbackHandler.getClass().getSimpleName() + "'...");
    Thread callbackHandlerThread = new Thread(callbackHandler, callbackHandler.getClass().getSimpleName());
    callbackHandlerThread.start();
  }

  private void createAndStartAnalyzeHandlerThread() {

    loggerFramework.fine("*** Creating and starting the '" + analyzeHandler.getClass().getSimpleName() + "'...");
    Thread resultAnalyzeHandler = new Thread(analyzeHandler, analyzeHandler.getClass().getSimpleName());
    // Runs one step above normal priority.
    resultAnalyzeHandler.setPriority(Thread.NORM_PRIORITY + 1);
    resultAnalyzeHandler.start();

  }

  private void createAndStartModelHandlerThread() {
    loggerFramework.fine("*** Creating and starting '" + modelHandler.getClass().getSimpleName() + "'s...");

    // The model handler thread is placed in its own ThreadGroup named after the class.
    ThreadGroup mhandlers = new ThreadGroup(modelHandler.getClass().getSimpleName());

    Thread modelHandlerThread = new Thread(mhandlers, modelHandler, modelHandler.getClass().getSimpleName());
    modelHandlerThread.start();

  }

  private void shutdownPlugins() {
    synchronized (this.plugins) {
      for (Map.Entry<String, Framework> e : this.plugins.entrySet()) {
        // Each plugin's terminate failure is logged and the loop continues, so every plugin gets
        // its terminate call.
        try {
          loggerFramework.fine("*** Shutting down plugin '" + e.getKey() + "'...");
          e.getValue().terminate();
        } catch (Exception ex) {
          loggerFramework.log(Level.WARNING, "*** Error while shutting down '" + e.getKey() + "'.", ex);
        }
      }
    }
  }

  private void prepareLogger(String filename, Logger logger, Formatter formatter, String comment) throws Exception {
    // FileHandler treats this string as a pattern, so any % sequence in the log path or prefix is
    // expanded by it rather than used literally.
    String pathFile = getLogPath() + filename;
    logFiles.put(logger.getName(), pathFile);

    // remove any old file
    File file = new File(pathFile);
    // The result of delete is ignored; a file that is missing or cannot be deleted does not stop
    // the handler from being created.
    file.delete();

    Handler handler = new FileHandler(pathFile);
    handler.setFormatter(formatter);
    logger.addHandler(handler);

    String message = "*** Created file: " + pathFile + "  (" + comment + ")";
    loggerFramework.fine(message);
  }

  // creating thread pools

  private FFSExecutorService createThreadPool() {
    // The adaptable pool takes precedence; otherwise both values must be positive for a fixed
    // pool. For example, WORKER_THREADS 8 with WORKER_QUEUE 0 gives the self-executing pool, where
    // every task runs on the thread that submits it.
    int threads = SystemProperties.WORKER_THREADS.readAsInteger();
    int taskQueue = SystemProperties.WORKER_QUEUE.readAsInteger();

    if (SystemProperties.ADAPTABLETHREADPOOL.readAsBoolean()) {
      return adaptableThreadPool(threads, taskQueue, "Workers", "Worker");
    } else if ((taskQueue > 0) && (threads > 0)) {
      loggerFramework.log(Level.INFO, "Setting thread pool to: " + threads);
      loggerFramework.log(Level.INFO, "Setting task queue to: " + taskQueue);
      return fixedBoundedThreadPool(threads, taskQueue, "Workers", "Worker");
    } else {
      loggerFramework.log(Level.INFO, "Using 'SelfExecutingThreadPool'.");
      return selfExecutingThreadPool();
    }
  }

  /**
   * Return a thread pool that is cached, and unlimited in size. Timeout is set to 10 seconds. The "task queue"
   * is a synchronous queue, allowing handoff directly to the next worker only.
   */
  public static ThreadPoolExecutor cachedBoundedThreadPool(int dummythreads, int dummytaskQueue, final String poolName, final String threadPrefix) {
    // The two numeric arguments are ignored.
    return cachedBoundedThreadPool(poolName, threadPrefix);
  }

  /**
   * Return a thread pool that is cached, and unlimited in size. Timeout is set to 10 seconds. The "task queue"
   * is a synchronous queue, allowing handoff directly to the next worker only.
   */
  public static ThreadPoolExecutor cachedBoundedThreadPool(final String poolName, final String threadPrefix) {
    return cachedBoundedThreadPool(new NamedThreadFactory(poolName, threadPrefix));
  }

  /**
   * Return a thread pool that is cached, and unlimited in size. Timeout is set to 10 seconds. The "task queue"
   * is a synchronous queue, allowing handoff directly to the next worker only.
   */
  public static ThreadPoolExecutor cachedBoundedThreadPool(ThreadFactory threadfactory) {
    if (threadfactory == null) {
      threadfactory = Executors.defaultThreadFactory();
    }

    // Core size 0, no upper limit and a 10-second idle timeout. With a SynchronousQueue, each task
    // goes straight to an idle thread, or a new thread is created for it.
    return new ThreadPoolExecutor(0, Integer.MAX_VALUE, 10L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), threadfactory);
  }

  /**
   * Returns a thread pool that reuses a fixed set of threads operating off a shared bounded queue...
   * 
   * @param threads
   * @param taskQueue
   * @return
   */
  public static FFSExecutorService fixedBoundedThreadPool(int threads, int taskQueue) {
    // The null factory makes the three-argument overload fall back to
    // Executors.defaultThreadFactory.
    return fixedBoundedThreadPool(threads, taskQueue, null);
  }

  public static FFSExecutorService fixedBoundedThreadPool(final int threads, final int taskQueue, final String poolName, final String threadPrefix) {
    return fixedBoundedThreadPool(threads, taskQueue, new NamedThreadFactory(poolName, threadPrefix));
  }

  public static FFSExecutorService fixedBoundedThreadPool(final int threads, final int taskQueue, ThreadFactory threadfactory) {
    if (threadfactory == null) {
      threadfactory = Executors.defaultThreadFactory();
    }

    // The property is read on every call. In the non-changeable case, core and maximum are both
    // threads, and the wrapper keeps the bounded queue of size taskQueue so it can be inspected.
    if (SystemProperties.CHANGEABLETHREADPOOL.readAsBoolean()) {
      return new ChangeableThreadPoolExecutor(threads, taskQueue, threadfactory);
    } else {
      BoundArrayBlockingQueue workQueue = new BoundArrayBlockingQueue(taskQueue);
      return new WrapperFFSExecutorService(new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS, workQueue, threadfactory), workQueue);
    }
  }

  public static FFSExecutorService fixedPriorityThreadPool(int threads, int taskQueue, final String poolName, final String threadPrefix, Comparator<? super Runnable> comp) {
    if (threads > 0) {
      ThreadFactory threadfactory = new NamedThreadFactory(poolName, threadPrefix);
      // 11 is only the initial capacity; a PriorityBlockingQueue grows without bound, and comp
      // decides which queued task runs next.
      PriorityBlockingQueue<Runnable> workQueue = new PriorityBlockingQueue<Runnable>(11, comp);
      return new WrapperFFSExecutorService(new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS, workQueue, threadfactory), workQueue);
    } else {
      // With threads at 0 or below the comparator is unused and tasks run inline on the caller's
      // thread.
      return selfExecutingThreadPool();
    }
  }

  public static FFSExecutorService selfExecutingThreadPool() {
    BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
    // submit calls execute, so submitted tasks also run synchronously on the calling thread.
    return new WrapperFFSExecutorService(new SelfExecutingThreadPoolExecutor(queue), queue);
  }

  private static class SelfExecutingThreadPoolExecutor extends ThreadPoolExecutor {

    SelfExecutingThreadPoolExecutor(BlockingQueue<Runnable> workQueue) {
      // A core size of 0 and maximum of 1 only satisfy the ThreadPoolExecutor constructor; no
      // worker threads are started because execute is overridden.
      super(0, 1, 0L, TimeUnit.MILLISECONDS, workQueue);
    }

    @Override
    public void execute(Runnable command) {
      command.run();
    }
  }

  private FFSExecutorService adaptableThreadPool(int threads, int taskQueue, final String poolName, final String threadPrefix) {
    // Bounds the adaptable pool between 1 and 512 threads; the observer is started before the pool
    // is returned.
    int maximumThreads = 512;
    int minimumThreads = 1;

    AdaptableThreadPoolExecutor adaptableThreadPoolExecutor = new AdaptableThreadPoolExecutor(threads, taskQueue, maximumThreads, minimumThreads, new NamedThreadFactory(poolName, threadPrefix));
    adaptableThreadPoolExecutor.startObserver();
    return adaptableThreadPoolExecutor;
  }

  /**
   * set the snapshot time, defaultly 0
   * 
   * @param time
   */
  public void setSnapshotTime(long time) {
    this.snapshotTime = time;
  }

  public Map<Framework, Arguments> getPluginArguments() {
    return pluginArguments;
  }

  /**
   * A null map is ignored. A null value marks its key as a properties file path to load, so
   * {"a":"1","x.properties":null} sets a to 1 plus every entry in x.properties.
   */
  public void setOverrideVariables(Map<String, String> overrides) {
    if (overrides == null) {
      return;
    }

    for (Map.Entry<String, String> e : overrides.entrySet()) {
      String key = e.getKey();
      String value = e.getValue();

      if (value != null) {
        variableOverrides.put(key, value);
      } else {
        setOverrideVariablesWithProperties(key);
      }
    }
  }

  public String getOverrideVariable(String key) {
    if (variableOverrides != null) {
      return variableOverrides.get(key);
    } else {
      return null;
    }
  }

  @Override
  public String getOverriddenValue(String name, String normalValue) {
    String value = null;

    // For a name such as "${env.host}", the key is "env.host": the first two characters and the
    // last are dropped. If that key is missing, everything through the first dot is dropped and
    // "host" is tried. Only the first segment is removed, so "a.b.c" falls back to "b.c". Names
    // shorter than 3 characters return normalValue.
    if (name.length() >= 3) {

      String key = name.substring(2, (name.length() - 1));

      // try the full key first
      value = getOverrideVariable(key);

      if (value == null) {
        int indexOf = key.indexOf(".");

        // A dot at index 0 does not trigger the fallback lookup.
        if (indexOf > 0) {
          key = key.substring(indexOf + 1);
          value = getOverrideVariable(key);
        }
      }
    }

    if (value == null) {
      return normalValue;
    }

    return value;
  }

  public void setOverrideVariablesWithProperties(String filename) {
    // Keys and values are converted with String.valueOf. Any read failure, including a missing
    // file, is rethrown as an unchecked RuntimeException that names the file.
    try (FileReader fileReader = new FileReader(filename)) {
      Properties properties = new Properties();
      properties.load(fileReader);

      for (Map.Entry<Object, Object> e : properties.entrySet()) {
        variableOverrides.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
      }
    } catch (IOException e) {
      throw new RuntimeException("Could not read properties from: '" + filename + "'", e);
    }
  }

  /**
   * Files are applied in iteration order, so a key in a later file overrides the same key from an
   * earlier one.
   */
  public void setOverrideVariablesWithPropertiesList(Iterable<String> overrideVariablePropertieFiles) {
    for (String filename : overrideVariablePropertieFiles) {
      setOverrideVariablesWithProperties(filename);
    }
  }

  public String getLogPrefix() {
    return logPrefix;
  }

  public void setLogPrefix(String logPrefix) {
    this.logPrefix = logPrefix;
  }

  /**
   * Returns the live map that prepareLogger writes to.
   */
  public Map<String, String> getLogFiles() {
    return logFiles;
  }

  /**
   * Abort execution of FFS. After this, {@link #exec()} is likely to return.
   */
  public void abort() {
    modelHandler.abort();
    resultManager.abort();
  }
}
