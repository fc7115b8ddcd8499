package cmg.tools.ffs;

import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.util.Arguments;
import cmg.tools.ffs.util.LogHelper;
import cmg.tools.ffs.util.SystemProperties;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Abstract version of the interface Framework. It holds a few convenient help routines
 * and implementations for some of the functions, like the exceptionMessage and argument retrieval functions. 
 *
 */
public abstract class AbstractFramework implements Framework {
	/** custom DEBUG Level managed as a finer java.log.Level */
	public static final Level DEBUG	= Level.FINER;

	/** java.log.Logging Logger, which modules can write to */
	protected final Logger logger;

	/** Logging Prefix */
	private final String loggerPrefix;
	
	/** Debug Logging Prefix */
	private final String debugPrefix;

	/** name of the Framework */
	private String name = getClass().getSimpleName();

	private LogHelper logHelper;
	
	private FrameworkCallback frameworkCallback;

	public AbstractFramework(String loggerPrefix) {
		// Both prefixes are built once here. With loggerPrefix "Db" they are "> Db > " and "*** Db
		// > ".
		this.loggerPrefix = "> " + loggerPrefix + " > ";
		debugPrefix	= "*** " + loggerPrefix + " > ";
		// Every framework instance writes to the same named logger "ffs.logfile", so its handlers
		// are shared across plugins.
		logger			= Logger.getLogger("ffs.logfile");
		logHelper		= new LogHelper(logger);
	}
	
	/**
	 * Replaces the default name, which is the simple class name. EmbededStart matches argument
	 * overrides against this name.
	 */
	public void setName(String pluginName)
	{
		this.name = pluginName;
	}
	
	public String getName()
	{
		return name;
	}

	/**
	 * checks if log Level Info is enabled.
	 * @return true if its enabled.
	 */
	public boolean isLogInfo() {
		return logger.isLoggable(Level.INFO);
	}

	/**
	 * writes info to the main log.
	 */
	public void logInfo(String message) {
		// The check avoids building the concatenated message when INFO is disabled.
		if(logger.isLoggable(Level.INFO)) {
			logger.info(loggerPrefix + message);
		}
	}

	/**
	 * checks if log Level Warning is enabled.
	 * @return true if its enabled.
	 */
	public boolean isLogWarning() {
		return logger.isLoggable(Level.WARNING);
	}

	/**
	 * writes warning to the main log.
	 */
	public void logWarning(Object... messages) {
		log(Level.WARNING, messages);
	}

	/**
	 * checks if log Level Debug is enabled.
	 * @return true if its enabled.
	 */
	public boolean isLogDebug() {
		return logger.isLoggable(DEBUG);
	}

	/**
	 * writes debug output to the main log.
	 */
	public void logDebug(Object... messages) {
		log(DEBUG, messages);
	}

	public void log(Level level, Object... messages) {
		// Compared by identity with DEBUG, which is Level.FINER. Every other level, including FINE
		// and FINEST, gets the normal prefix.
		String prefix = level==DEBUG?debugPrefix:loggerPrefix;
		logHelper.log(level, prefix, messages);
	}

	/**
	 * Retrives the value of the modified keyname. Keyname can be modifed through adding a '?' or '!' to the end
	 * of the keyname.
	 * Currently both will only be used as markers. 
	 * <ul>
	 * <li>The '?' will be skipped. Its just a marker that the key can be missing. All calls to getKey
	 * wont allow non existing keynames.
	 * <li>On '!' the contents of the key will be truncated to the value before the '!'
	 * <li>Currently both markers can be combined if the '?' is at the end.
	 * </ul>
	 * Examples are:<br>
	 * Truncate with a maximum of 20 chars: <i>MySuperLongKeyValue!20</i><br>
	 * Truncate with a maximum of 20 chars if it exceeds: <i>MySuperLongKeyValue?!20</i>
	 *  
	 * @param keyname
	 * @param map
	 * @return the value of the key. Null (or the default) if the value doesnt exists and if 
	 * the '?' marker was defined.
	 */
	public static String getValueFromKey(String keyname, Map<String, Object> map) {
		return Arguments.getAsString(keyname, map);
	}
	/**
	 * Retrives the value of the modified keyname. Keyname can be modifed through adding a '?' or '!' to the end
	 * of the keyname.
	 * Currently both will only be used as markers. 
	 * <ul>
	 * <li>The '?' will be skipped. Its just a marker that the key can be missing. All calls to getKey
	 * wont allow non existing keynames.
	 * <li>On '!' the contents of the key will be truncated to the value before the '!'
	 * <li>Currently both markers can be combined if the '?' is at the end.
	 * </ul>
	 * Examples are:<br>
	 * Truncate with a maximum of 20 chars: <i>MySuperLongKeyValue!20</i><br>
	 * Truncate with a maximum of 20 chars if it exceeds: <i>MySuperLongKeyValue?!20</i>
	 *  
	 * @param keyname
	 * @param map
	 * @param defaultValue
	 * @return the value of the key. Null (or the default) if the value doesnt exists and if 
	 * the '?' marker was defined.
	 */
	public static String getValueFromKey(String keyname, Map<String, Object> map, String defaultValue) {
		return Arguments.getAsString(keyname, map, defaultValue);
	}

	/**
	 * Retrives the object of the value from the key. If the Keyname has a modifier defined ('?')
	 * 
	 * @param keyname
	 * @return the object of the value from the key. NULL if not found.
	 */
	public static Object getFromKey(String keyname, Map<String, ?> map, Object defaultValue) {
		return Arguments.get(keyname, map, defaultValue);
	}

	/**
	 * Retrives the integer value from the given keyname. The keyname can have
	 * special commands defined at the first char: </br>
	 * - '?' = key can be missing ((null is not allowed as default value)<br>
	 * - '!' = Int key (must throw NumberFormatException to indicate a wrong format.) 
	 * @param keyname
	 * @param map to check
	 * @param defaultValue
	 * @return
	 */
	public static int getIntFromKey(String keyname, Map<String, Object> map, int defaultValue) {
		return Arguments.getAsInt(keyname, map, defaultValue);
	}

	/**
	 * Retrives the booleean value from the given keyname. The keyname can have
	 * special commands defined at the first char: </br>
	 * - '?' = key can be missing ((null is not allowed as default value)<br>
	 * 
	 * Allowed booleans values:<br>
	 * In general all strings which start with "T" or "1" will be treated as is true.
	 * Strings like "true" or "TRUE" or "T" or "1" can be used.  
	 * 
	 * @param keyname
	 * @param map to check
	 * @param defaultValue
	 * @return
	 */
	public static boolean getBooleanFromKey(String keyname, Map<String, ?> map, boolean defaultValue) {
		return Arguments.getAsBoolean(keyname, map, defaultValue);
	}

	/**
	 * Retrives the value from the given keyname.
	 * The keyname can have
	 * special commands defined at the first char: </br>
	 * - '?' = key can be missing ((null is not allowed as default value)<br>
	 * @param keyname
	 * @param map
	 * @param defaultValue
	 * @param clazz
	 * @return
	 */
	public static <T extends Enum<T>> T getEnumFromKey(String keyname, Map<String, ?> map, T defaultValue, Class<T> clazz) {
		return Arguments.getAsEnum(keyname, map, defaultValue, clazz);
	}

	/**
	 * Helper function to check if arguments are given in a HashMap.
	 * @param mandatoryVector List of mandatory arguments.
	 * @param map Actual values from the definition.
	 * @throws Exception
	 */
	public static void checkMapWithVector(String mandatoryVector[], Map<String, Object> map) throws Exception {
		// A null array throws NullPointerException here rather than being treated as empty.
		checkMapWithVector(Arrays.asList(mandatoryVector), map);
	}

	/**
	 * Helper function to check if arguments are given in a HashMap.
	 * @param mandatoryVector List of mandatory arguments.
	 * @param map Actual values from the definition.
	 * @throws Exception
	 */
	public static void checkMapWithVector(Iterable<String> mandatoryVector, Map<String, Object> map) throws Exception {
		for(String variable : mandatoryVector) {
			// Uses containsKey, so a key mapped to null counts as present. The first missing key
			// in list order is the one reported.
			if(!map.containsKey(variable)) {
				throw new Exception("The key <" + variable + "> is missing.");
			}
		}
	}

	/**
	 * Creates a standard error message for the given exception. Standard exceptions
	 * get evaluated with their exceptions stack.
	 */
	public String exceptionMessage(Exception e) {
		// Builds the error text that callers log or report. The PRINTSTACKTRACE system property
		// switches between the full printStackTrace output, with causes, and a compact list of
		// frames.
		StringBuilder errorMessage = new StringBuilder();
		errorMessage.append("### Error ###" + "\n");

		if(SystemProperties.PRINTSTACKTRACE.readAsBoolean()) {
			// 2048 is only the starting capacity. The stream grows for longer traces.
			ByteArrayOutputStream theByteStream = new ByteArrayOutputStream(2048);
			PrintWriter pw = new PrintWriter(theByteStream);
			e.printStackTrace(pw);
			// PrintWriter buffers its output, so without this flush the byte stream can still be
			// empty or partial when it is read.
			pw.flush();
			errorMessage.append(theByteStream.toString());
		}
		else {
			errorMessage.append("Exception: ").append(e.getMessage()).append(" at\n");
			StackTraceElement[] elements = e.getStackTrace();
			// Walks the frames from last to first, so the outermost caller is printed first and
			// the throwing frame last. With three frames the order is elements[2], elements[1],
			// elements[0].
			for(int i = elements.length; i > 0; i--) {
				StackTraceElement element = elements[i-1];
				errorMessage.append(element.getClassName()).append(" ").append(element.getMethodName());
				// Frames without line information report a negative number, so only zero or
				// positive line numbers are printed.
				if(element.getLineNumber() > -1) {
					errorMessage.append(" line ").append(element.getLineNumber());
				}
				errorMessage.append("\n");
			}
		}
		return errorMessage.toString();
	}

	/**
	 * Callback which gets invoked from the threadloop when a module timeouts because of a
	 * exceeds of the running time. On default the call will just invoke a notifyAll on
	 * the given object and returns with false.
	 */
	public boolean timeout(Result result) {
		// notifyAll may only be called while holding the monitor of result, otherwise it throws
		// IllegalMonitorStateException. This wakes any thread waiting on that result.
		synchronized (result) {
			result.notifyAll();
		}
		return false;
	}


	/**
	 * Retrieves the Java Logger, which the Modules can write messages to.
	 * @deprecated use getLogHelper instead
	 *
	 */
	@Deprecated
	public Logger getLogger() {
		return logger;
	}
	
	public LogHelper getLogHelper() {
		return logHelper;
	}

	/**
	 * Plugins which support callbacks override this method. The default
	 * implementation has no callback support and throws a RuntimeException.
	 * @param result
	 * @param data
	 */
	public void waitingForCallback(Result result, Map<String, Object> data) {
		// Plugins that take part in callbacks must override this, otherwise reaching it aborts
		// with a RuntimeException.
		throw new RuntimeException("Waiting for callback on a plugin with no callback implementation!");
	}
	
	public FrameworkCallback getFrameworkCallback() {
		return frameworkCallback;
	}
	
	public void setFrameworkCallback(FrameworkCallback cb) {
		this.frameworkCallback = cb;
	}
	
	/**
	 * returns a list of mandatory arguments the plugins needs
	 * may be null
	 * @return
	 */
	public List<String> getMandatoryArguments() {
		// The default has no mandatory arguments and returns null, so callers must handle null as
		// well as a list.
		return null;
	}

}
