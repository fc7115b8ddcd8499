package cmg.tools.ffs.engine.sender;

import cmg.tools.ffs.engine.ManagerV3;
import cmg.tools.ffs.engine.request.Item;
import cmg.tools.ffs.engine.result.ResultInstance;

import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class that are able to execute an item
 * 
 *
 */
public class ItemProcessor implements Runnable {
	protected final ManagerV3 manager;
	private final AtomicLong executionTimeNano;
	private final ResultInstance result;

	/**
	 * @param result 
	 * @param manager 
	 * @param executionTimeNano
	 */
	public ItemProcessor(ResultInstance result, ManagerV3 manager, AtomicLong executionTimeNano) {
		this.result = result;
		this.manager = manager;
		this.executionTimeNano = executionTimeNano;
	}
	
	@Override
	public void run() {
		try {
			long startTime = System.nanoTime();
			
			//Mark this result as executing to detect that it might hang...
			manager.getResultManager().addToTimeoutMap(result);
			
			Item item = result.getItem();
			boolean shallLogDataInOut = manager.logRequestResponse();
			// process reports the result itself, so only failures that escape it are reported
			// below.
			item.process(result, shallLogDataInOut, manager);

			//add the execution time in nanoseconds
			long estimatedTime = System.nanoTime() - startTime;
			// Time is added only when process returns normally. The counter is shared by all
			// workers, hence atomic.
			executionTimeNano.addAndGet(estimatedTime);
		} catch (Exception e) {
			Logger.getLogger("ffs.logfile").log(Level.SEVERE, "Exception in Sender.", e); //$NON-NLS-1$
			result.markAsException("Exception in Sender.",e);
			manager.getResultManager().reportResult(result);
		}
	}
}
