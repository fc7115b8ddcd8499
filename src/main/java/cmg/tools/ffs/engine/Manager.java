/*
 * Contract for setting and reading a configuration file path.
 */
package cmg.tools.ffs.engine;

public interface Manager
{
	public void setConfigFile(String configFile) throws Exception;

	public String getConfigFile();
}
