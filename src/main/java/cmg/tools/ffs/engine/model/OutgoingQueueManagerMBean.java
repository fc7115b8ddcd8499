/*
 * Read-only management view of a queue manager's limits, queue sizes and worker counts.
 */
package cmg.tools.ffs.engine.model;

public interface OutgoingQueueManagerMBean {

	long getTimes();

	long getDuration();

	long getActiveModels();

	int getModelInfoSize();

	long getModelAvgJoeQueueSize();

	long getModelVipQueueSize();

	int getModelQueueSize();

	int getAvbWorkers();

	int getActiveWorkers();
	
}
