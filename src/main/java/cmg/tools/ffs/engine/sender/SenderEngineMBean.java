/*
 * JMX view of SenderEngine's TPS limit and dispatch counters.
 */
package cmg.tools.ffs.engine.sender;

public interface SenderEngineMBean {

	float getTPS();

	int getNotSent();

	int getOutAsyncType();

	int getOutsyncType();

	int getProcessingDone();

	int getProcessingStarted();

}
