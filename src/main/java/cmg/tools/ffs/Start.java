/*
 * Command-line entry point for FFS: it reads the arguments into one run mode plus modifier flags,
 * then runs a test configuration, migrates configurations or an RMI XML file, converts dates,
 * imports a Wireshark file or prints help or system properties. main0 registers a shutdown hook
 * and may sleep for a configured startup freeze. It then builds a Start, whose constructor wires
 * the named loggers and a console handler, and matches every argument against the ApplicationMode
 * options. Modifiers (-r, -d, -overwrite, -override) only set local state, while the last matched
 * mode becomes runMode, and with no arguments at all NORMAL with config.xml is used. Most paths
 * end in System.exit, and runNormal and runRMIMigration close logger handlers through
 * tearDownLoggers first when they finish.
 */
package cmg.tools.ffs;

import cmg.tools.ffs.configuration.ConfigurationWriter;
import cmg.tools.ffs.configuration.InvalidConfigurationException;
import cmg.tools.ffs.configuration.Version;
import cmg.tools.ffs.engine.ManagerV3;
import cmg.tools.ffs.engine.archaic.ManagerV2;
import cmg.tools.ffs.plugins.RmiMigrate;
import cmg.tools.ffs.util.DateUtil;
import cmg.tools.ffs.util.FileLoader;
import cmg.tools.ffs.util.FormatterConsole;
import cmg.tools.ffs.util.SystemProperties;
import cmg.tools.ffs.util.importers.Wireshark;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.SAXException;

public final class Start {
    public final Object mutex = new Object();
    /**
     * Maps display names to the four loggers built in the constructor; tearDownLoggers walks this
     * map to close their handlers.
     */
    private final Map<String, Logger> loggerList;
    /**
     * Receives this class's own messages; the constructor gives it the console handler.
     */
    private final Logger loggerFramework = Logger.getLogger("ffs.logfile");

    /**
     * Each constant is one command-line option: the exact text matched against the part before
     * '=', its help text, whether a value after '=' is required, and the placeholder shown in
     * usage. Constant order is the order printed by getUsage.
     */
    private enum ApplicationMode {
        NORMAL("-config",
                "Default mode, read config from file. Default file config.xml",
                true, "file"),
        MIGRATE_RMI("-migratermifile", "??", true, "file"),
        GET_MILLI_SEC("-getmillisec", "Convert from date to millis, format YYYY-MM-DD HH:MM:SS.mmm", true, "date"),
        GET_DATE_FROM_MILLIS("-getdatefrommillis", "Convert from millis to date, format yyyy-MM-dd HH:mm:ss.S", true, "milli"),
        DIAMETER_IMPORT_WIRESHARK("-difws",
                "Import Diameter messages from WireShark file.", true, "file"),
        MIGRATE_CONFIG_V1_TO_V2("-configv1tov2",
                "Migrate test-configuration from version 1 to 2.", true, "path"),
        MIGRATE_CONFIG_V2_TO_V3("-configv2tov3",
                "Migrate test-c0onfiguration from version 2 to 3.", true, "path"),
        /**
         * RECURSIVE, DESTINATION, OVERWRITE and OVERRIDE are modifiers handled by their own cases
         * in main0 and never become runMode.
         */
        RECURSIVE("-r",
                "Migrate recursively"),
        /**
         * Usage shows this value as optional ("-d=[path]"), but main0 rejects -d unless it has a
         * non-empty value.
         */
        DESTINATION("-d",
                "Destination root for migrated files", false, "path"),
        OVERWRITE("-overwrite",
                "Overwrite the source file."),
        LISTSYSTEMPROPERTIES("-properties",
                "Lists the available FFS specific system properties."),
        HELP("-help", "Show this description."),
        /**
         * The values for this option come from the separate arguments after it, read by
         * parseOverrideArguments, not from an '=' part.
         */
        OVERRIDE("-override", "Overrides variables in the configuration.\n    Ex. -override key=value Local.key2=value2 file.properties");

        private final String option;
        private final boolean isArgumentMandatory;
        private final String argument;

        private final String description;

        private ApplicationMode(String option, String description,
                                boolean isArgumentMandatory, String argument) {
            this.option = option;
            this.description = description;
            this.isArgumentMandatory = isArgumentMandatory;
            this.argument = argument;
        }

        /**
         * For flag-like options: no value and a null placeholder, so usage prints the bare option.
         */
        private ApplicationMode(String option, String description) {
            this(option, description, false, null);
        }

        public String getOption() {
            return option;
        }

        public boolean isArgumentMandatory() {
            return isArgumentMandatory;
        }

        public String getArgument() {
            return argument;
        }

        public String getDescription() {
            return description;
        }

    }

    /**
     * Registers the four loggers, then strips every handler from the framework logger's parent and
     * attaches one ConsoleHandler with FormatterConsole. A logger also passes records to its
     * parent's handlers by default, so without the removal each message could be printed twice.
     * The FINEST level lets every record reach the handler, whose own level still filters.
     */
    public Start() {
        Logger loggerResult = Logger.getLogger("ffs.resultfile");
        Logger loggerStatistics = Logger.getLogger("ffs.statfile");
        Logger loggerDataContent = Logger.getLogger("ffs.datafile");

        loggerList = new HashMap<String, Logger>();
        loggerList.put("Run", loggerFramework);
        loggerList.put("Summary", loggerResult);
        loggerList.put("Statistics", loggerStatistics);
        loggerList.put("Data", loggerDataContent);

        Handler[] h = this.loggerFramework.getParent().getHandlers();
        for (Handler theHandler : h) {
            this.loggerFramework.getParent().removeHandler(theHandler);
        }

        Handler handler = new ConsoleHandler();
        handler.setFormatter(new FormatterConsole());
        this.loggerFramework.addHandler(handler);

        this.loggerFramework.setLevel(Level.FINEST);
    }

    /**
     * Builds a multi-line report: message and exception class, then one line per stack frame,
     * walked from the last array element down to index 0, so the outermost caller comes first. For
     * frames [a, b, c] the order printed is c, b, a. A line number is appended only when it is not
     * negative, so frames without one show just class and method.
     */
    private static String exceptionMessage(Exception e) {
        StringBuilder errorMessage = new StringBuilder("### Error ###\n");
        errorMessage.append("Exception: ").append(e.getMessage()).append(" (").append(e.getClass().toString()).append(") ").append(" at\n");
        StackTraceElement[] elements = e.getStackTrace();
        for (int i = elements.length; i > 0; i--) {
            StackTraceElement element = elements[i - 1];
            errorMessage.append(element.getClassName()).append(" ").append(element.getMethodName());
            if (element.getLineNumber() > -1) {
                errorMessage.append(" line ").append(element.getLineNumber());
            }
            errorMessage.append("\n");
        }
        return errorMessage.toString();
    }

    /**
     * Loads the whole file as text, hands its bytes to RmiMigrate, and writes the result beside
     * the source with an "ffs_" prefix, e.g. "dir/rmi.xml" becomes "dir/ffs_rmi.xml". Every
     * failure is only logged, so main0 still exits with 0 afterwards.
     */
    private void runRMIMigration(String fileToMigrate) {
        // Try to migrate an existing RMI XML
        try {
            final RmiMigrate rmiMigrate = new RmiMigrate(FileLoader.loadFile(fileToMigrate).getBytes());
            loggerFramework.info("Migrating the file...");
            rmiMigrate.migrate();

            final File f = new File(fileToMigrate);
            String newFilename;
            // A bare name has no parent; without this branch the concatenation would produce
            // "null" in the path.
            if (null != f.getParent()) {
                newFilename = f.getParent() + File.separator + "ffs_" + f.getName();
            } else {
                newFilename = "ffs_" + f.getName();
            }
            loggerFramework.info("Saving the new XML to file: " + newFilename);
            rmiMigrate.flush(newFilename);
        } catch (FileNotFoundException e) {
            this.loggerFramework.severe(exceptionMessage(e));
        } catch (SAXException e) {
            this.loggerFramework.severe(exceptionMessage(e));
        } catch (IOException e) {
            this.loggerFramework.severe(exceptionMessage(e));
        } catch (Exception e) {
            this.loggerFramework.severe(exceptionMessage(e));
        }
        // Placed after the try so the handlers are closed whether or not the migration succeeded.
        tearDownLoggers();
    } //runRMIMigration()

    /**
     * Overrides (null when none were given) and the log prefix are set before loading, then the
     * configuration runs. A load failure exits with -1, an execution failure with -2.
     */
    private void runNormal(String configfilename, Map<String, String> overrides) {
        final ManagerV3 manager = new ManagerV3();
        manager.setOverrideVariables(overrides);
        manager.setLogPrefix(SystemProperties.LOG_PREFIX.readAsString());
        try {
            manager.setConfigFile(configfilename);
            manager.load(true);
        } catch (Exception e) {
            this.loggerFramework.log(Level.SEVERE, "Unable to load configuration file.", e);
            System.exit(-1);
        }

        try {
            manager.exec();
        } catch (Exception e) {
            this.loggerFramework.log(Level.SEVERE, "Caught exception while executing FFS Config, will now shutdown FFS.", e);
            // System.exit does not return, so the finally below runs only when exec completes or
            // throws something that is not an Exception.
            System.exit(-2);
            return;
        } finally {
            tearDownLoggers();
        }
    } //runNormal()

    /**
     * Closes and detaches each handler of the four registered loggers, reporting progress on
     * stdout because the console handler may be one of those being closed. HashMap iteration means
     * the order of names printed is not fixed. getHandlers returns an array, so removing handlers
     * inside the loop does not disturb it.
     */
    private void tearDownLoggers() {
        System.out.println("*** Tearing down loggers (" + loggerList.size() + ") ***");
        Set<String> loggers = loggerList.keySet();
        Iterator<String> iterator = loggers.iterator();
        while (iterator.hasNext()) {
            String loggerName = iterator.next();
            System.out.print("Closing the \"" + loggerName + "\" logger...");
            Logger theLogger = loggerList.get(loggerName);

            Handler[] handlers = theLogger.getHandlers();
            for (Handler handler : handlers) {
                handler.close();
                theLogger.removeHandler(handler);
            }

            System.out.println("done!");
        }

    }//tearDownLoggers()

    /**
     * Re-scans the full argument list itself: "-difws=file" gives the file with quotes removed,
     * and "-comments=false" turns comments off. E.g. -difws="cap.txt" -comments=false loads
     * cap.txt without comments. Other dash options are ignored here.
     */
    private void runDIFWS(String[] args) {
        String fileToImport = "";
        boolean printComments = true;
        for (String argument : args) {
            String[] parts = argument.split("=");
            // Rejects an argument with more than one '=' or not starting with '-'; "=" alone
            // splits into zero parts and is rejected too.
            if (parts.length < 1 || parts.length > 2 || !parts[0].startsWith("-")) {
                exitWithBadUsage();
            }
            if ("-difws".equals(parts[0])) {
                fileToImport = parts[1].replaceAll("\"", "");
            } else if ("-comments".equals(parts[0])) {
                if (parts.length > 1 && "false".equals(parts[1])) {
                    printComments = false;
                }
            }
        }

        // With no file name nothing is imported and the method just returns.
        if (fileToImport.length() > 0) {
            File file = new File(fileToImport);
            Wireshark wireshark = new Wireshark();
            wireshark.load(file, printComments);
        }
    }

    /**
     * Recursive mode treats arg as a file or folder and migrates every file beneath it. Otherwise
     * arg is "old" or "old:new", split on ':'. Without a new name createName derives one, and
     * -overwrite writes back onto the source name. Any exception exits with -1, so remaining files
     * are not processed.
     */
    private void configurationMigration(final String arg, final Version.VERSIONNUMBER version, final boolean isRecursive,
                                        final boolean isReplace, final String destPath) {

        try {
            if (isRecursive) {
                final File path = new File(arg);
                final List<String> files = getFiles(new ArrayList<String>(), path);
                // For a single file its parent folder is the base, so under -d only the file name
                // is kept.
                final File folder = path.isDirectory() ? path : path.getParentFile();
                for (String fileName : files) {
                    final String newName = isReplace ? fileName : createName(fileName, version);
                    ManagerV3.migrate(version, fileName, toDestination(destPath, folder, newName), true);
                }
            } else {
                final String[] fileNames = arg.split(":");
                final String oldName = fileNames[0];
                final String newName = isReplace ? oldName : fileNames.length > 1 ? fileNames[1] : createName(oldName, version);
                // The base is the new name's own parent, e.g. "conf/a.xml" with -d=out ends up as
                // "out/a.xml"; a bare name has a null parent and is kept whole.
                ManagerV3.migrate(version, oldName, toDestination(destPath, new File(newName).getParentFile(), newName), true);
            }
        } catch (Exception e) {
            this.loggerFramework.severe(exceptionMessage(e));
            System.exit(-1);
        }
    }

    /**
     * With a destination root (-d), gives the file's place under it, keeping the file's path
     * relative to the folder, and creates the folders it needs. Without one the name is kept.
     */
    private static String toDestination(String destPath, File folder, String fileName) {
        if (destPath.isEmpty()) {
            return fileName;
        }
        // A null folder keeps the whole name as the relative part. Otherwise the folder prefix is
        // removed, e.g. folder "src/conf" and "src/conf/sub/a.xml" give "sub/a.xml", which becomes
        // "<dest>/sub/a.xml". Path.relativize throws if only one of the two paths is absolute.
        final Path relative = null == folder ? Paths.get(fileName) : folder.toPath().relativize(Paths.get(fileName));
        final File target = new File(destPath, relative.toString());
        // getAbsoluteFile guarantees a parent even for a bare relative target. mkdirs leaves
        // existing folders as they are.
        target.getAbsoluteFile().getParentFile().mkdirs();
        return target.getPath();
    }

    /**
     * Replaces everything from the last dot with "_v", the version text and ".xml", e.g. "a.cfg"
     * becomes "a_v<version>.xml". The dot is searched in the whole path string, so in
     * "my.dir/conf" the cut falls inside the folder name.
     */
    private static String createName(String fileName, Version.VERSIONNUMBER version) {
        final int dotIndex = fileName.lastIndexOf(".");
        if (-1 != dotIndex) {
            return fileName.substring(0, dotIndex) + "_v" + version.toString() + ".xml";
        } else {
            return fileName + "_v" + version.toString() + ".xml";
        }
    }

    /**
     * Loads the configuration with ManagerV2 and writes it through ConfigurationWriter for V2 or
     * V3; any other version writes nothing but still logs completion. Invalid configurations are
     * skipped with a warning, while any other error exits with -1. unload runs only after a
     * successful write.
     */
    @Deprecated
    private void migrate(Version.VERSIONNUMBER version, String oldName, String newName) {
        final ManagerV2 manager = new ManagerV2();
        try {
            manager.setConfigFile(oldName);
            manager.load(true);
            loggerFramework.info("Migrating \"" + oldName + "\" to \"" + newName + "\"...");
            final File newFile = new File(newName);
            switch (version) {
                case V2:
                    ConfigurationWriter.saveToVersion2(manager, newFile);
                    break;
                case V3:
                    ConfigurationWriter.saveToVersion3(manager, newFile);
                    break;
            }
            loggerFramework.info("Migration done!");

            manager.unload();
        } catch (InvalidConfigurationException e) {
            loggerFramework.warning("Invalid configuration, skipping file " + oldName + "\nReason ->\t" + e.getMessage());
        } catch (Exception e) {
            this.loggerFramework.severe(exceptionMessage(e));
            System.exit(-1);
        }
    }

    /**
     * Collects the paths of all files below the given path into the given list.
     */
    private List<String> getFiles(List<String> files, final File path) {
        // A path that does not exist leaves the list unchanged. The order of collected files
        // follows listFiles, which is not sorted.
        if (path.exists()) {
            if (!path.isDirectory()) {
                files.add(path.getPath());
            } else {
                for (final File sub : path.listFiles()) {
                    getFiles(files, sub);
                }
            }
        }
        return files;
    }

    /**
     * Wraps main0 so that an Exception escaping it is printed to stderr. Because main0 ends in
     * System.exit, only exceptions thrown before that exit reach this catch.
     */
    public static void main(final String[] args) {
        try {
            main0(args);
        } catch (Exception e) {
            System.err.println("Unable to execute FFS completely because of an Exception!");
            e.printStackTrace();
        }
    }

    public static void main0(final String[] args) throws Exception {
        // The hook prints on every JVM shutdown, including each System.exit path below.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                System.out.println(">>>>>>>>>>>>>>>>>>>>> VM is shutting down. <<<<<<<<<<<<<<<<<<<<<<<<<");
            }
        });

        try {
            // Sleeps for the configured number of milliseconds; any failure to read the property,
            // or an interruption, is ignored and startup continues.
            int startUpFreeze = SystemProperties.STARTUPFREEZE.readAsInteger();
            if (startUpFreeze > 0) {
                System.out.println("Freezing for: " + startUpFreeze + "ms.");
                Thread.sleep(startUpFreeze);
            }
        } catch (Exception e) {
            //We don't care about this.
        }

        // "-help" as the only argument prints usage and exits with 0 before any logger setup. With
        // other arguments it goes through the loop and reaches the default branch of the dispatch.
        if (1 == args.length && "-help".equals(args[0])) {
            exitWithUsage();
        }

        Map<String, String> overrides = null;

        // Created before parsing so its logger setup applies to every mode.
        final Start start = new Start();
        ApplicationMode runMode = null;
        String argumentValue = null;
        boolean isRecursive = false;
        boolean isReplace = false;
        String destPath = "";
        for (String arg : args) {
            // A value containing '=' splits into more than two parts, which modes with a mandatory
            // value reject, e.g. "-config=a=b.xml" exits with 99.
            final String[] parts = arg.split("=");
            for (final ApplicationMode mode : ApplicationMode.values()) {
                if (mode.option.equals(parts[0])) {
                    switch (mode) {
                        case RECURSIVE:
                            isRecursive = true;
                            break;
                        case DESTINATION:
                            if (2 != parts.length || null == parts[1] || 0 == parts[1].length()) {
                                exitWithBadUsage();
                            }
                            destPath = parts[1];
                            break;
                        case OVERWRITE:
                            isReplace = true;
                            break;
                        case OVERRIDE:
                        	overrides = parseOverrideArguments(args);
                        	break;
                        default:
                            // "-config=" splits into a single part because trailing empty strings
                            // are dropped, so a missing value is caught here.
                            if (mode.isArgumentMandatory && 2 != parts.length) {
                                exitWithBadUsage();
                            }
                            if (mode.isArgumentMandatory && (null == parts[1] || 0 == parts[1].length())) {
                                exitWithBadUsage();
                            }
                            runMode = mode;
                            // Modes without a mandatory value, such as -help or -properties, still
                            // take a value if one is given, but nothing uses it.
                            argumentValue = parts.length >= 2 ? parts[1] : null;
                            break;
                    }
                }
            }
        }

        // Arguments that match no mode, or only modifiers, end here, e.g. "-override k=v" without
        // an explicit -config exits with 99.
        if (args.length > 0 && null == runMode) {
            exitWithBadUsage();
        }
        if (null == runMode) {
            runMode = ApplicationMode.NORMAL;
        }
        switch (runMode) {
            case NORMAL:
                start.runNormal(null != argumentValue ? argumentValue : "config.xml", overrides);
                break;
            case MIGRATE_RMI:
                start.runRMIMigration(argumentValue);
                break;
            case GET_MILLI_SEC:
                start.loggerFramework.info("*** FFS date utility ***\n");
                System.out.println(getMilliSec(argumentValue));
                break;
            case GET_DATE_FROM_MILLIS:
                start.loggerFramework.info("*** FFS date utility ***\n");
                System.out.println(getDateFromMillis(argumentValue));
                break;
            case DIAMETER_IMPORT_WIRESHARK:
                start.runDIFWS(args);
                break;
            case MIGRATE_CONFIG_V1_TO_V2:
                start.configurationMigration(argumentValue, Version.VERSIONNUMBER.V2, isRecursive, isReplace, destPath);
                break;
            case MIGRATE_CONFIG_V2_TO_V3:
                start.configurationMigration(argumentValue, Version.VERSIONNUMBER.V3, isRecursive, isReplace, destPath);
                break;
            case LISTSYSTEMPROPERTIES:
                System.out.println(getSystemProperties());
            	break;
            default:
                System.out.println(getUsage());
                break;
        }
        // Exits with 0 after any dispatch that returns, including an RMI migration that only
        // logged its error.
        System.exit(0);
    }

    /**
     * Every argument after the first exact "-override" is taken as an override: the key comes
     * before the first '=' and the value after it, possibly empty. An argument without '=' becomes
     * a key with a null value, e.g. "file.properties". Later option-like arguments such as "-r"
     * are taken too. LinkedHashMap keeps command-line order, and a repeated key keeps its first
     * position with the last value. Returns null when nothing follows.
     */
    private static Map<String, String> parseOverrideArguments(final String[] args) {
        Map<String, String> overrides = new LinkedHashMap<>();
        boolean foundOverride = false;
        for(final String arg:args) {
        	if(!foundOverride) {
        		if(arg.equals(ApplicationMode.OVERRIDE.getOption())) {
        			foundOverride = true;
        		}
        	} else {
        		String key = null;
        		String value = null;
        		final int indexOf = arg.indexOf("=");
        		if(indexOf>=0) {
        			key = arg.substring(0, indexOf);
        			if(arg.length()>indexOf) {
        				value = arg.substring(indexOf+1);
        			}
        		} else {
        			key = arg;
        		}
        		overrides.put(key, value);
        	}
        }
        if(!overrides.isEmpty()) {
        	return overrides;
        }
        return null;
    }

	/**
	 * Prints usage to stderr and exits with 99; callers rely on it never returning.
	 */
	private static void exitWithBadUsage() {
        System.err.println(getUsage());
        System.exit(99);
    }

    private static void exitWithUsage() {
        System.out.println(getUsage());
        System.exit(0);
    }

    /**
     * Builds a synopsis such as "[-config=file|...|-d=[path]|...|-override]", with optional values
     * in brackets and the final '|' replaced by ']'. Each option is then copied into a
     * 22-character blank column followed by its description. Extra description lines are indented
     * by the same blank. getChars needs every option to fit in that column, which all current
     * options do.
     */
    private static String getUsage() {
        final StringBuilder sb = new StringBuilder("Usage: java -jar ffs.jar [");
        for (ApplicationMode mode : ApplicationMode.values()) {
            sb.append(mode.option);
            if (null != mode.argument) {
                final String openBracket = mode.isArgumentMandatory ? "" : "[";
                final String closeBracket = mode.isArgumentMandatory ? "" : "]";
                sb.append(String.format("=%s%s%s", openBracket, mode.argument, closeBracket));
            }
            sb.append("|");
        }
        sb.replace(sb.length() - 1, sb.length(), "]");
        sb.append("\n\nWhere:\n");
        for (ApplicationMode mode : ApplicationMode.values()) {
            final String blank = "                      ";
            char[] option = blank.toCharArray();
            mode.option.getChars(0, mode.option.length(), option, 0);
            String[] descLines = mode.description.split("\\n");
            sb.append(option).append(descLines[0]).append("\n");
            if (descLines.length > 1) {
                for (int i = 1; i < descLines.length; i++) {
                    sb.append(blank).append(descLines[i]).append("\n");
                }
            }
        }
        return sb.toString();
    }
    
    /**
     * Lists every SystemProperties constant as "-Dname=default", one per line.
     */
    private static String getSystemProperties() {
        final StringBuilder sb = new StringBuilder("These are the available system properties (usage: -Dproperty=value)\n");
        sb.append("These are provieded 'as is' and might enable experimental features."+'\n');
        sb.append("Don't rely on these settings they might change from build to build." + '\n');
        sb.append("\nThese are printed as: -Dproperty=defaultvalue\n\n");

        for(SystemProperties sp:SystemProperties.values()) {
        	sb.append("-D");
        	sb.append(sp.getSystemProperty());
        	sb.append("=");
        	sb.append(sp.getDefaultValue());
        	sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * A result of -1 from DateUtil.getMillis is treated as a parse failure, and the usage text is
     * returned instead.
     */
    private static String getMilliSec(String argumentValue) {
        long millis = DateUtil.getMillis(argumentValue);
        if (-1 != millis) {
            return "Since 1970-01-01 00:00:00.000 GMT to\n\n\t" + argumentValue +
                    "\n\nthere has passed\n\n\t" + millis + "\n\nmilliseconds";
        } else {
            return getUsage();
        }
    }

    /**
     * Non-numeric text makes parseLong throw NumberFormatException, which reaches main. An input
     * of exactly -1 returns the usage text.
     */
    private static String getDateFromMillis(String argumentValue) {
        long millis = Long.parseLong(argumentValue);
        if (-1 != millis) {
            return argumentValue + " milliseconds since 1970-01-01 00:00:00.000 GMT is \n\n\t" +
                    DateUtil.getDate(millis);
        } else {
            return getUsage();
        }
    }

} //Start
