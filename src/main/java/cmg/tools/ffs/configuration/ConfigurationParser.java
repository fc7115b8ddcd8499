/*
 * Operations a configuration parser offers: preparing logging, loading the file, and reporting the
 * logging and snapshot settings.
 */
package cmg.tools.ffs.configuration;

public interface ConfigurationParser {

	void prepareLogging() throws Exception;

	void load() throws Exception;

	String getLogPath();

	int getSnapshotTime();

	boolean useConsoleForSnapshot();

	boolean isLogDebug();

	boolean isLogStatistics();

	boolean isLogRequestResponse();
	
}
