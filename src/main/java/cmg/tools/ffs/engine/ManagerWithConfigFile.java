/*
 * Config file path contract; ParserV3 loads settings from getConfigFile().
 */
package cmg.tools.ffs.engine;

public interface ManagerWithConfigFile {
    public void setConfigFile(String configFile) throws Exception;
    public String getConfigFile();
}
