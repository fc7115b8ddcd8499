/*
 * Pool task for DummyPlugin's callback mode. After the given delay it takes the plugin's oldest
 * queued result, marks it OK if there is one, and hands it, possibly null, to the framework
 * callback.
 */
package cmg.tools.ffs.plugins.dummyplugin;

import cmg.tools.ffs.engine.result.ResultInstance;

import java.util.concurrent.Callable;

public class DummyPluginCallback implements Callable<Object> {

	private DummyPlugin parent;
	private long sleepBeforeRun;

	public DummyPluginCallback(DummyPlugin parent, long sleepBeforeRun) {
		this.parent = parent;
		this.sleepBeforeRun = sleepBeforeRun;
	}

	@Override
	public Object call() {
		try {
			if(sleepBeforeRun > 0) {
				Thread.sleep(sleepBeforeRun);
			}
		} catch (InterruptedException e) {
		}
		ResultInstance result = parent.getCallbackReference();
		if(null!=result) {
			result.markAsOK();
		}
		parent.getFrameworkCallback().callback(result);

		return null;
	}
}
