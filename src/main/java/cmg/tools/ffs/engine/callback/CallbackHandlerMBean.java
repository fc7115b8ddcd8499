/*
 * Management view of how many results wait in the callback queue.
 */
package cmg.tools.ffs.engine.callback;

public interface CallbackHandlerMBean
{
	public long getResultsInQueue();
	
}
