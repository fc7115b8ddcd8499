package cmg.tools.ffs;

import cmg.tools.ffs.engine.result.Result;

import java.util.List;
import java.util.Map;

/**
 * Interface for all modules which want to connect to FFS as a framework.
 *
 * Call Order:
 *   - During execution:
 *     - exec gets invoked with the list of arguments, which is configured
 *       in the configuration file.
 *     - If the framework needs a timeout evaluation, a 'timeout' callback function
 *       can get invoked, to kill the running framework.
 *   - During termination:
 *     - terminate gets invoked to signal the framework to termnate because
 *       the complete FFS will terminate.   
 */
public interface Framework {
	
	/**
	 * Initalize the framework. If the arguments for only restartable plugins should be loaded, the
	 * first argument is false, it means, we are restarting an already loaded plugin.
	 */
	void init(boolean initial, Map<String, Object> arguments) throws Exception;
	
	/**
	 * Execute the framework.
	 * @param arguments List of arguments from the configuration for the current callback.
	 * @param result Storing the output of the callback if there is some.
	 */
    Result exec(Map<String, Object> arguments, Result result);
        
    /**
     * Shutting down the Framework gracefull until the point when it returns.
     */
    void terminate();

    /**
     * Callback which gets invoked from the threadloop when a module timeouts because of a
     * exceeds of the running time.
     */
	boolean timeout(Result result);
	

	/** 
	 * returns a list of mandatory arguments the plugins needs
	 * may be null
	 * @return
	 */
	List<String> getMandatoryArguments();
	

	/**
	 * Method to get a information on the waiting result element
	 * has a callback!
	 * @param result
	 * @param data
	 */
	public void waitingForCallback(Result result, Map<String, Object> data);
	
	/**
	 * set the name for this plugin
	 * @param name 
	 */
	void setName(String name);
	
	/**
	 * get the name of this plugin
	 * @return
	 */
	String getName();
	
	/**
	 * Set the FrameworkCallback object 
	 * @param cb
	 */
	public void setFrameworkCallback(FrameworkCallback cb);	
}
