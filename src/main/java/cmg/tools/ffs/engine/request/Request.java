/*
 * Plain request item that defaults to OUT_SYNC with a 30000 timeout and no parent. process
 * resolves each RequestData entry against the model instance's repository into a fresh ordered
 * map, attaches that map to the result, and starts the result. It then hands the result to the
 * named plugin: OUT_SYNC and OUT_ASYNC call exec and report any returned result, WAIT registers
 * the result with the plugin for a callback, and other types do nothing further. unload releases
 * the request data.
 */
package cmg.tools.ffs.engine.request;

import cmg.tools.ffs.Framework;
import cmg.tools.ffs.engine.ManagerV3;
import cmg.tools.ffs.engine.model.Model;
import cmg.tools.ffs.engine.repository.Repository;
import cmg.tools.ffs.engine.repository.RepositoryData;
import cmg.tools.ffs.engine.repository.RepositoryHandler;
import cmg.tools.ffs.engine.result.ResultInstance;
import cmg.tools.ffs.engine.result.ResultManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Request extends AbstractTrafficItem {


    /**
     * Ignores the repository handler and gives the request a new group of its own.
     */
    @Deprecated
	public Request(final int requestID, final RepositoryHandler repositoryHandler, final Model parentModel) {
		this(requestID, parentModel, new ItemGroup());
	}

    public Request(final int requestID, final Model parentModel, final ItemGroup parentGroup) {
        super(parentModel, parentGroup, requestID);
        // throw in some default values
        try{
            // Parsing the literal "30000" cannot fail; the wrapper turns any exception into a
            // RuntimeException.
            this.setTimeout("30000");
        } catch (Exception e ){
            throw new RuntimeException("Creating request object, this should not happen", e);
        }

        this.parentRequestID = 0;
        this.parentCondition = 0;
        this.requestType = ITEM_TYPE.OUT_SYNC;
    }

    @Override
	public Object clone() throws CloneNotSupportedException{
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error("This should not occur since we implement Cloneable");
        }
    }

    @Override
	public String toString() {
        return "R"+ getID();
    }

    public void unload(String parentName) {

        String childName = "> "+ this.toString();

        Logger loggerFramework = Logger.getLogger("ffs.logfile");

        // An empty parent name suppresses the log lines, but the data is still unloaded.
        if (parentName.length() > 0){
            loggerFramework.fine(parentName + childName +" Unloading...");
        }

        // Releases each RepositoryData and then drops the object, so the next getData creates an
        // empty RequestData.
        data.unload();
        data = null;

        if (parentName.length() > 0){
            loggerFramework.fine(parentName + childName +" Unloaded!");
        }
    }

	@Override
	public void process(final ResultInstance result, final boolean shallLogDataInOut, final ManagerV3 manager) {
		final Framework plugin = manager.getPlugin(pluginName);
		final ResultManager resultManager = manager.getResultManager();
		
		final Map<String, Object> newData = createItemData(result);
		result.setItemData(newData);
		result.shallLogDataInOut(shallLogDataInOut);
		
		result.setState(null);
		result.start();
		logSentRequest(result);

		switch (getRequestType()) {
			case OUT_SYNC:
			case OUT_ASYNC:
				ResultInstance execResult = ResultInstance.castResultToEngineInstance(plugin.exec(newData, result));

				// A null result is treated as asynchronous, so the plugin is left to report later
				// and only a FINEST log is written here.
				if (execResult != null) {
					resultManager.reportResult(execResult);
				} else {
					if (manager.getLogger().isLoggable(Level.FINEST)) {
						manager.getLogger().log(Level.FINEST, "Null result returned from plugin, indicates async.");
					}
				}
				break;
			case WAIT:
				// WAIT items send nothing here; the plugin receives the started result and the
				// resolved data and handles the awaited callback.
				plugin.waitingForCallback(result, newData);
				break;
			default:
				// Lets ignore it.
				
				break;
		}
	}


    
    private void logSentRequest(ResultInstance result) {
    	// Builds the message only when FINE is enabled, for example "<model>:Login_G3_R7_<result>
    	// -  Request sent".
    	if (Logger.getLogger ("ffs.logfile").isLoggable(Level.FINE)){
    		final StringBuilder sb = new StringBuilder();
    		
    		sb.append(result.getModelInfoName())
    		.append(":")
    		.append(getName())
    		.append("_")
    		.append(result.toString());
    		
    		if (getRequestType() == ITEM_TYPE.WAIT) {
    			sb.append(" -  Waiting for Request");
    		} else {
    			sb.append(" -  Request sent");	
    		}

    		Logger.getLogger ("ffs.logfile").fine(sb.toString());
    	}
    }

	private Map<String, Object> createItemData(final ResultInstance result) {
		final Map<String, Object> newData = new LinkedHashMap<String, Object>();
		
		final Repository repository = result.getModelInfo().getRepository();
		final RequestData theData = getData();
		
		final Set<Map.Entry<String, RepositoryData>> dataSet = theData.getSet();
		// Entries keep RequestData insertion order because both maps are LinkedHashMaps; a failure
		// resolving any one value aborts the whole request with a RuntimeException.
		for (Map.Entry<String, RepositoryData> entry : dataSet) {
			try{
				newData.put(entry.getKey(), entry.getValue().getData(repository));
			}catch(Exception e){
				throw new RuntimeException("Problem when generating data for plugin.", e);
			}
		}
		return newData;
	}


	/**
	 * Both analyses are always enabled for plain requests, whereas WaitItem turns them off for its
	 * prepare variant.
	 */
	@Override
	public boolean doOutputValuesAnalyzation() {
		return true;
	}

	@Override
	public boolean doAssertionAnalyzation() {
		return true;
	}
}
