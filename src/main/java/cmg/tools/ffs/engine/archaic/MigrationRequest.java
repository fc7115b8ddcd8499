/*
 * Holds the settings of one request, mostly as raw strings plus its RequestData, filled through
 * setters and read back through getters. No setter checks or converts its value; only the repeat
 * count is converted, and that happens on every read.
 */
package cmg.tools.ffs.engine.archaic;

import cmg.tools.ffs.engine.request.RequestData;

/**
 * Migration support: a simple holder for the request details.
 * 
 */

public class MigrationRequest {

	/**
	 * Kept as text; getRepeats turns it into an int when asked.
	 */
	private String repeats;
	private RequestData requestdata;
	private String id;
	private String parentId;
	private String parentCondition;
	/**
	 * Delay and timeout stay as text and their getters return them unparsed.
	 */
	private String delay;
	private String timeout;
	
	/**
	 * Constructor
	 */
	public MigrationRequest() {
	}
	
    /**
     * getID()
     */
    public String getID() {
        return this.id;
    }
    
    /**
     * setRepeats(String)
     */
    public void setRepeats(String repeats) {
    	this.repeats = repeats;
    }
    
    /**
     * setDelay(String)
     */
    public void setDelay(String delay) {
    	this.delay = delay;
    }
    
    /**
     * setParentRequestID(String)
     */
    public void setParentRequestID(String parentId) {
    	this.parentId = parentId;
    }
    
    /**
     * setParentCondition(String)
     */
    public void setParentCondition(String parentCondition) {
    	this.parentCondition = parentCondition;
    }
    
    /**
     * setTimeout(String)
     */
    public void setTimeout(String timeout) {
    	this.timeout = timeout;
    }
    
    public String getTimeout() {
        return this.timeout;
    }

    
    /**
     * setData(RequestData)
     */
    public void setData(RequestData data) {
    	this.requestdata = data;
    }
    
    
    /**
     * getRepeats()
     */
    public int getRepeats() {
    	// Parsed on each call, so a null or non-numeric value stored earlier fails here with a
    	// NumberFormatException; for example "3" gives 3 while "3.0" throws.
    	return Integer.parseInt(this.repeats);
    }
    
    
    /**
     * getParentRequestID()
     */
    public String getParentRequestID() {
    	return this.parentId;
    }
    
    /**
     * getParentCondition()
     */
    public String getParentCondition() {
    	return this.parentCondition;
    }
    
    /**
     * getData()
     */
    public RequestData getData() {
    	return this.requestdata;
    } 
    
    /**
     * getDelay()
     */
    public String getDelay() {
    	return this.delay;
    }

}
