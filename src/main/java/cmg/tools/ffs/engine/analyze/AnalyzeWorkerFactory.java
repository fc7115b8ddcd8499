/*
 * Analyzer that creates a new AnalyzeWorker for each result, sharing the manager and result child
 * given at construction. It accepts any arguments and has no shutdown work.
 */
package cmg.tools.ffs.engine.analyze;

import cmg.tools.ffs.engine.ManagerV3;
import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.engine.result.ResultChild;
import cmg.tools.ffs.engine.result.ResultInstance;

import java.util.Map;

public class AnalyzeWorkerFactory implements Analyzer  {

	private final ManagerV3 manager;
	private final ResultChild resultChild;
	private String name;
	
	public AnalyzeWorkerFactory(ManagerV3 manager,ResultChild child){		
		this.manager = manager;
		this.resultChild = child;
	}
	
	@Override
	public Runnable getNewWorker(Result result){
		// The cast turns the generic Result into the ResultInstance the worker needs.
		return new AnalyzeWorker(ResultInstance.castResultToEngineInstance(result),resultChild,manager);
	}

	@Override
	public void shutdown() {
		
	}

	@Override
	public boolean loadArguments(Map<String, Object> arguments) throws Exception{
		return true;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}
}
