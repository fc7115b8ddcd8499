package cmg.tools.ffs.engine.archaic;

import cmg.tools.ffs.Framework;
import cmg.tools.ffs.engine.repository.Repository;
import cmg.tools.ffs.engine.repository.RepositoryData;
import cmg.tools.ffs.engine.repository.RepositoryHandler;
import cmg.tools.ffs.engine.request.AbstractItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ThreadGroup: it stores all the requests together with their protocol definitions.
 * a threadgroup also contains some thread execution data.
 * 
 */

public class TG {

	/**
	 * Constants for TG configuration fields. Each toString() returns the constant's own name.
	 */
	public static enum Field {
		TG_THREADS { public String toString() { return "TG_THREADS"; } },
		TG_REPEATS { public String toString() { return "TG_REPEATS"; } },
		TG_DELAY { public String toString() { return "TG_DELAY"; } },
		TG_PLUGIN { public String toString() { return "TG_PLUGIN"; } },
		TG_REPOSITORY { public String toString() { return "TG_REPOSITORY"; } }
	};
	
    /* ThreadGroup's ID */
    private int tgID;
    
    // Plugin arguments to be used 
    private Map<String, RepositoryData> pluginArguments = new HashMap<>();
    
    /* amount of threads that must run this ThreadGroup Object */
    private int threads;
    
    /* the amount of times that a ThreadGroup must run its requests */
    private long repeats;
    
    /**
     * Delay in milliseconds. The default is 0, and negative values are rejected by setDelay().
     */
    private long delay = 0;
    
    /* List of all the Request's that belong to this threadgroup */
    private ArrayList<MigrationRequest> listRequest;

    /* Class name of the framework/plugin implementation */
	private String classname;
    
    /* Plugin instance created (one for each TG) */
    private Framework framework;
    
    private RepositoryHandler repositoryHandler;
    
    /* This is an optional Repository (but is owned by this TG) */
    private Repository threadRepository;

    /* List of all the ExecutorThread's that are created for this ThreadGroup */
    private List<ExecutorThread> listThread;    
 
    private Factory_Request factoryRequest;
    
    /* The framework logger */
    private Logger logger = Logger.getLogger("ffs.logfile");  
  
            
    /**
     * This constructor leaves factoryRequest unset. setRepositoryHandler() and resetRequestID()
     * use it, so they work only on objects built with TG(int).
     */
    public TG() {
        this.listThread = new ArrayList<>();
        this.listRequest = new ArrayList<>();
        this.repeats = 1;           // default
    }
    
    public TG(int tgID) {
    	this();
        setID(tgID);
        
        // repositoryHandler is still null at this point. setRepositoryHandler() later passes the
        // real one to the factory.
        this.factoryRequest = new Factory_Request(this.repositoryHandler);

    }
    
    /**
     * Get the threadgroup ID
     * 
     * @return int The ID
     */
    public int getID() {
        return this.tgID;
    }
    
    /**
     * Set the threadgroup ID
     * 
     * @param id The ID
     */
    private void setID(int id) {
        this.tgID = id;
    }
    
    /**
     * Get the number of repeats
     * 
     * @return long The repeats
     */
    public long getRepeats() {
        return this.repeats;
    }
    
    /**
     * Set
     * 
     * @param repeats
     * @throws Exception If there is a problem
     */
    public void setRepeats(String repeats) throws Exception {
		// Parsed as an int and then widened to long. Non-numeric input or values beyond the
		// int range throw NumberFormatException. Zero or negative values throw from the
		// private overload.
		setRepeats(Integer.valueOf(repeats));
    }
    
    /**
     * Set the number of times the threadgroup must run.
     * 
     * @param repeats The number of repeats to run
     */
    private void setRepeats(long repeats) throws Exception {
    	
    	if(repeats > 0) {
    		this.repeats = repeats;
    	}
    	else {
    		throw new Exception("The repeat value must at least be 1.");
    	}
    }
    
    
    /**
     * getClassName()
     */
    public String getClassName() {
    	return this.classname;
    } 

    /**
     * setClassName(String)
     * 
     * @param classname The classname to set
     */
    public void setClassName(String classname) {
    	
        this.classname = classname;
        // The isLoggable guard skips building the message when FINE is off.
        if (this.logger.isLoggable(Level.FINE))
        	this.logger.fine(                               "*** Setting TG classname to: " + classname);
    }    
    
    /**
     * getPlugin()
     */
    public Framework getPlugin() {
    	return this.framework;
    }
    
    /**
     * getPluginArguments()
     * @throws Exception 
     * @return HashMap<String, Object> The data
     */    
    public Map<String, Object> getPluginArguments() throws Exception {
    	
    	String key;
    	RepositoryData data;
    	Map<String, Object> newData = new HashMap<>();
    	
		// An empty map yields an empty result. Any entry throws RuntimeException, so init()
		// succeeds only for a TG without plugin arguments. A null map throws NullPointerException.
		Set<String> dataKeys = this.pluginArguments.keySet();
		Iterator iterator = dataKeys.iterator();
		if (iterator.hasNext()) {
			key = (String) iterator.next();
			data = this.pluginArguments.get(key);
			throw new RuntimeException("Old TG not runable");
		}
    	
    	return newData;
    }
    
    /**
     * getPluginArgumentsRaw()
     * @return Map<String, RepositoryData> The raw data
     */
    public Map<String, RepositoryData> getPluginsArgumentsRaw() {
    	return this.pluginArguments;
    }
    
    /**
     * @param pluginArguments the pluginArguments to set
     */
    public void setPluginArguments(Map<String, RepositoryData> pluginArguments) {
        this.pluginArguments = pluginArguments;
    }
    
    /**
     * Get the number of threads
     * 
     * @return The threads
     */
    public int getThreads() {
        return this.threads;
    }
    
    /**
     * Set the number of threads
     * 
     * @param amountOfThreads The threads
     * @throws Exception If there is a problem
     */
    public void setThreads(String amountOfThreads) throws Exception {
		// Must parse as an int greater than 0. "0" and negative values are rejected.
		setThreads(Integer.valueOf(amountOfThreads));
    }
    
    /**
     * Set the number of threads
     * 
     * @param amountOfThreads The threads
     * @throws Exception If there is a problem
     */
    private void setThreads(int amountOfThreads) throws Exception {
    	
    	if(amountOfThreads > 0)
    		this.threads = amountOfThreads;
    	else {
    		throw new Exception("The thread value must at least be 1.");
    	}
    }

  
    /**
     * @return delay in ms.
     */
    public long getDelay() {
    	return this.delay;
    }        
    
    /**
     * Set the delay in ms.
     * 
     * @param delay
     */
    public void setDelay(String delay) throws Exception {
		setDelay(Long.valueOf(delay));
    }
        
    /**
     * Set
     * 
     * @param delay
     * @throws Exception If there is a problem
     */
    private void setDelay(long delay) throws Exception {
    	
    	// Accepts 0 and above. "-1" throws.
    	if(delay > -1) {
    		this.delay = delay;
    	}
    	else {
    		throw new Exception("The delay value must at least be 0.");
    	}
    }
    /**
     * @return the requestsList
     */
    public List<MigrationRequest> getRequestList() {
        return this.listRequest;
    }
    
    /**
     * The new request is appended to this TG's list and returned for the caller to fill in.
     */
    public MigrationRequest createRequest() {
        MigrationRequest request = new MigrationRequest();
        this.listRequest.add(request);
        return request;
    }
    
    /**
     * addExecuteThread()
     * 
     * @param threadObj The ExecutorThread
     */
    public void addExecuteThread(ExecutorThread threadObj) {
        this.listThread.add(threadObj);
    }
    
    /**
     * getExecuteThread()
     * 
     * @param index The index
     * @return ExecutorThread
     */
    public ExecutorThread getExecuteThread(int index) {      
    	// Returns null instead of throwing for any index outside the list.
    	if(index > -1 && index < this.listThread.size())
    		return this.listThread.get(index);
    	else
    		return null;
    }
 
    public void unload(String parentName) {
        // A migration TG holds only its requests and threads; they are released here.
        this.listRequest.clear();
        this.listThread.clear();
        this.logger.fine(parentName + "> TG" + getID() + " Unloaded!");
    }
    
    public void removeRequest(AbstractItem request) {
    }
    /**
     * @param repositoryHandler the repositoryHandler to set
     */
    public void setRepositoryHandler(RepositoryHandler repositoryHandler) {
        this.repositoryHandler = repositoryHandler;
        this.factoryRequest.setRepositoryHandler(repositoryHandler);
    }

    /**
     * @return the repositoryHandler
     */
    public RepositoryHandler getRepositoryHandler() {
        return this.repositoryHandler;
    }
    
    /**
     * setRepository()
     */
    public void setRepository(String filename, Repository.ScopeType scopeType) throws Exception {
        
		// A null filename or scope clears the thread repository. Otherwise a new repository is
		// bound to the current handler, so setRepositoryHandler() must be called first.
		if (null == filename || null == scopeType) {
			this.threadRepository = null;
		}
		else {
			this.threadRepository = new Repository(this.repositoryHandler, scopeType);
			this.threadRepository.load(filename, scopeType);
		}
    }
    
    /**
     * getRepository()
     */
    public Repository getRepository() {
        return this.threadRepository;
    }    

	/**
	 * createPlugin()
	 * 
	 * @return the Plug-in reference
	 */
	public Framework createPlugin() throws Exception {	    
	    // The class name must be set, name a class on the classpath, and have an accessible
	    // no-argument constructor. The cast fails unless the class implements Framework.
	    Class myClass = Class.forName(getClassName());
	    framework = (Framework)myClass.newInstance();   
	         
        if (logger.isLoggable(Level.FINE)) { logger.fine(	    	 	"*** Plug-in created!");  }

	    return framework;
	  }
    
	/**
	 * init()
	 * 
	 * Initializes the plug-in with its arguments
	 */
	public void init() throws Exception {
	    boolean logDataInOut = false;
		// This logger is put at FINE by ManagerV2.logRequestResponse(true).
		Logger theLogger = Logger.getLogger("ffs.datafile");
        if (theLogger.isLoggable(Level.FINE)) { logDataInOut = true; }
	    // createPlugin() must have run, or framework is null.
	    framework.init(logDataInOut, getPluginArguments());
	}
	
    /**
     * Get the node name
     * 
     * @return The node name
     */
    @Override
    public String toString() {
        return "TG" + getID();
    }

	/**
	 * Gets the child nodes
	 * 
	 * @return List of nodes
	 */
	public List<MigrationRequest> getChildNodes() {
		return this.listRequest;
	}
    
	/**
	 * Remove a given request from the list
	 * 
	 * @param childToRemove The request to remove
	 */
	public void removeChildNode(Object childToRemove) {
		// MigrationRequest does not override equals(), so this matches by identity. The break
		// right after remove() stops the for-each before it can throw
		// ConcurrentModificationException.
		for (MigrationRequest request : listRequest) {
			if(request.equals(childToRemove)) {
				this.listRequest.remove(request);
				break;
			}
		}
	}
	
	public void resetRequestID() {
		this.factoryRequest.reset();
	}
}
