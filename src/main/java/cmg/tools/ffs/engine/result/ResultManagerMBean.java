package cmg.tools.ffs.engine.result;

/**
 * Data exposed to JMX for the result manager.
 */
public interface ResultManagerMBean {
	/**
	 * Get the number of analysed totals requests.
	 * @return the number of totals request analysed.
	 */
	public long getAnalysedTotalRequests();
	
	/**
	 * Get the number of totals results created.
	 * @return the number of totals results created.
	 */
	public long getResultsCreated();
	
	/**
	 * Get the current size of the timeout queue.
	 * @return the current size of the timeout queue.
	 */
	public long getResultsInTimeoutQueue();
	
	/**
	 * Get the overall TPS.
	 * @return the overall TPS.
	 */
	public double getOverallTPS();
	
	/**
	 * Get the SLS TPS.
	 * @return the SLS TPS.
	 */
	public double getActualTPS();
	
	/**
	 * Reset the overall TPS.
	 */
	public void resetOverallTpsCounter();
}
