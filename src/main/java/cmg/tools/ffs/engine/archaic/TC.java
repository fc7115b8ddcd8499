package cmg.tools.ffs.engine.archaic;

import cmg.tools.ffs.Framework;
import cmg.tools.ffs.engine.repository.RepositoryHandler;
import cmg.tools.ffs.engine.repository.RepositoryHandlerBackup;
import cmg.tools.ffs.engine.result.ResultChild;
import cmg.tools.ffs.engine.result.ResultManager;
import cmg.tools.ffs.engine.throttling.ThrottlingWatcher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Logger;

/**
 * TestCase class. This is a node (child) of TestSequence
 * 
 */

public final class TC {
    private final int testcaseID;
    private String tcName;
    private String tcDescription;
    private final List<TG> listThreadgroups;
    private final Logger logger;
    private ResultManager resultmanager;
    /**
     * Total threads across all TGs, computed by init(). exec() uses it as the end-latch count.
     */
    private int latchEndNumber;
    private final ThreadGroup tcGroup;
    private RepositoryHandler repositoryHandler;
    private final Factory_TG factoryTG;
    
    /**
     * Constructor
     */
    public TC(int id) {
    	
        this.testcaseID = id;
        setName("");
        setDescription("");
        this.logger = Logger.getLogger("ffs.logfile");
        this.listThreadgroups = new ArrayList<>();
        this.factoryTG = new Factory_TG();  	
    	// All executor threads of this test case join this group. exec() reports its
    	// activeCount().
    	this.tcGroup = new ThreadGroup("TestCase" + getID());
    }

    /**
     * getID()
     * 
     * @return the ID
     */
    public int getID() {
        return this.testcaseID;
    }

    /**
     * getName()
     * 
     * @return the name
     */
    public String getName() {
        return this.tcName;
    }

	/**
     * @param name the name to set
     */
    public void setName(String name) {
        this.tcName = name;
    }

    /**
     * getDescription()
     * 
     * @return the description
     */
    public String getDescription() {
        return this.tcDescription;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.tcDescription = description;
    }
    
    /**
     * createTG()
     * 
     * @return the new TG
     */
    public TG createTG() {
    	// The default "1" values pass validation, so the empty catch never fires. The TG receives
    	// whatever repository handler is set at the time of creation.
    	TG tg = this.factoryTG.createThreadGroup();
        // Default values
		try {
	        tg.setRepeats("1");
	        tg.setThreads("1");
		}
		catch(Exception e) { }
        
        tg.setRepositoryHandler(this.repositoryHandler);
        
        this.listThreadgroups.add(tg);
        return tg;
    }
    
    /**
     * Remove the TG from the list
     */
    public void removeTG(TG tg) {
    	
    	// Matches by identity and removes only the first match. A TG that is not in the list is
    	// ignored.
    	for (int i=0; i<this.listThreadgroups.size(); i++) {
    		TG tmpTG = this.listThreadgroups.get(i);
    		if(tmpTG == tg) {
    			this.listThreadgroups.remove(i);
    			break;
    		}
    	}
    }
    
    /**
     * setResultManager()
     */
    public void setResultManager(ResultManager resultManager) {
    	this.resultmanager = resultManager;
    }
    
    /**
     * getResultManager().
     */
    public ResultManager getResultManager() {
    	return this.resultmanager;
    }
    
  
    /**
     * @param repositoryHandler the repositoryHandler to set
     */
    public void setRepositoryHandler(RepositoryHandler repositoryHandler) {
        this.repositoryHandler = repositoryHandler;
    }

    /**
     * @return the repositoryHandler
     */
    public RepositoryHandler getRepositoryHandler() {
        return this.repositoryHandler;
    }
    
	/**
	 * init().
     * 
     * @param parentName the name of the parent object requesting execution
     * @throws Exception If there is some errors during setup of the plug-in
	 */
	public void init(String parentName) throws Exception {
        int threadsCreated = 0;

	    for(Iterator<TG> iteratorTG = this.listThreadgroups.iterator(); iteratorTG.hasNext(); ) {
	        TG tg = iteratorTG.next();
	        String childName = "> " + "TG" + tg.getID();

	        // The latch count must equal the number of threads exec() starts. Otherwise await()
	        // either returns early or never returns. Example: TGs with 3 and 2 threads give a
	        // count of 5.
	        threadsCreated += tg.getThreads();
	        
	        // createPlugin() must run before tg.init(), which calls the plugin. All threads of one
	        // TG share this single plugin instance.
	        tg.createPlugin();
	        this.logger.fine(parentName + childName + " Initializing...");
	        // Backup repository: init() method is allowed to alter the repository
	        RepositoryHandlerBackup repositoryBackup = new RepositoryHandlerBackup(this.repositoryHandler);
	    	tg.init();
	        Framework pluginReference = tg.getPlugin();
	        
	    	// Create executable component objects
	    	for (int tgid = 0; tgid < tg.getThreads(); tgid++) {
	    		// One result child per thread. A ResultManager must be set before init(), or this
	    		// call fails.
	    		ResultChild resultchild = new ResultChild();
	    		this.resultmanager.addResultChild(resultchild);
	    		
	            // Example: TG 2, thread index 0 gives the name "2_0".
	            String threadName = String.valueOf(tg.getID()) + '_' + tgid;

	    		// No request list is passed to the executor threads.
	            ExecutorThread pluginExecutorTh = new ExecutorThread(pluginReference, this.tcGroup, threadName, resultchild, null, tg.getRepeats(), tg.getDelay());
	    
	            // keep a reference to the ExecutorThread
	            tg.addExecuteThread(pluginExecutorTh);
	    	}

	        this.logger.fine(parentName + childName + " Initialized!");
	        
	        // See above, restore repository (ie. undo all changes)
	        repositoryBackup.restore();
	        
	    }
	    // keep track of the number of threads needed for this TC
	    // this is used for the latch count
	    this.latchEndNumber = threadsCreated;
 	}
	
	/**
	 * exec().
     * 
     * @param parentName the name of the parent object requesting execution
	 */
    public void exec(String parentName, ThrottlingWatcher tw) {
        // latchEnd is used to tell our parent TestSequence when we are done
        // latchStart is used create an even start start point
        CountDownLatch latchEnd = new CountDownLatch(this.latchEndNumber);
        CountDownLatch latchStart = new CountDownLatch(1);

        // For each threads
        for(Iterator<TG> iteratorTG = this.listThreadgroups.iterator(); iteratorTG.hasNext(); ) {
            TG tg = iteratorTG.next();
            for (int j = 0; j < tg.getThreads(); j++) {
            	
            	// get our created ExecuteThread and set the start & end latches
            	ExecutorThread execThread = tg.getExecuteThread(j);
                execThread.setStartLatch(latchStart);
                execThread.setEndLatch(latchEnd);		
                execThread.setParentName(parentName);
                execThread.setThrottlingWatcher(tw);
                execThread.start();
            }
        }

        logger.fine(parentName + "Threads started up: " + tcGroup.activeCount());

        // countdown the latch to 0 and start execution of threads
        this.resultmanager.setTimeStart(System.currentTimeMillis());
        // Releases all threads waiting on the start latch at the same moment.
        latchStart.countDown();
        
        try {
            // block this thread until all threads are finished			
            latchEnd.await();
            this.resultmanager.setTimeStop(System.currentTimeMillis());
        }
        catch (InterruptedException e) {
        	
                // Warn the user that threads may still be running
                this.logger.warning(parentName + "Threads interrupted! Threads to go: " + latchEnd.getCount());
                Thread.currentThread().interrupt();

        }
        

    }
    /**
     * Unload the TC
     * 
     * @param parentName The parent unload name
     */
    public void unload(String parentName) {
    	
        String childName = "> " + toString();
        this.logger.fine(parentName + childName + " Unloading...");

        // References are cleared before the TGs are unloaded.
        setResultManager(null);
        setRepositoryHandler(null);
        
        for (Iterator<TG> iterator = this.listThreadgroups.iterator(); iterator.hasNext(); ) {
            TG tg = iterator.next();
            tg.unload(parentName + childName + ' ');
        }
        this.listThreadgroups.clear();        
        
        this.logger.fine(parentName + childName + " Unloaded!");
    }

    /**
     * Get the node name
     * 
     * @return The node name
     */
    @Override
    public String toString() {
    	return "TC" + getID();
    }

	/**
	 * Gets the child nodes
	 * 
	 * @return List of nodes
	 */
	public List<TG> getChildNodes() {
		return this.listThreadgroups;
	}
    
}
