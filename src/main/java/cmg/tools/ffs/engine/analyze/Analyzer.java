/*
 * Contract for named analyzers configured from an argument map, which produce one Runnable per
 * result and can be shut down.
 */
package cmg.tools.ffs.engine.analyze;

import cmg.tools.ffs.engine.result.Result;

import java.util.Map;

public interface Analyzer {
	public Runnable getNewWorker(Result result)throws Exception;
	public void shutdown();
	boolean loadArguments(Map<String,Object> arguments)throws Exception;
	public void setName(String name);
	public String getName();
}
