/*
 * Wraps one plugin call as a Callable so it can be handed to an executor, with the plugin, its
 * data and the result object fixed at construction.
 */
package cmg.tools.ffs.engine.archaic;

import cmg.tools.ffs.Framework;
import cmg.tools.ffs.engine.result.ResultInstance;

import java.util.Map;
import java.util.concurrent.Callable;

public class PluginExecutor implements Callable<ResultInstance> {

	private final Framework plugin;
	private final Map<String, Object> data;
	private final ResultInstance result;
	
	public PluginExecutor(Framework plugin, Map<String, Object> data, ResultInstance result) {
		super();
		this.plugin = plugin;
		this.data = data;
		this.result = result;
	}

	@Override
	public ResultInstance call() {
		// Whatever exec returns is converted to an engine ResultInstance before it is returned.
		return ResultInstance.castResultToEngineInstance(this.plugin.exec(this.data, this.result));
	}
	
}
