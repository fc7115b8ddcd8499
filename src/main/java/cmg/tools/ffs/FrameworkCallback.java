package cmg.tools.ffs;

import cmg.tools.ffs.engine.result.Result;

/**
 * Interface to notify the framework manager if a item in
 * a plugin gets finished.
 */
public interface FrameworkCallback {
	
	/**
	 * Called from a plugin to notify the manager that a
	 * item changed its state to finished.
	 * @param result A Result object which wraps the data which will be passed to the listeners. The object doesn't get cloned!
	 */
	public void callback(Result result);

}
