/*
 * Sends results to the ResultManager either directly or through a bounded queue that run drains on
 * its own thread every 50 ms. Results go to the queue only while run is active, because the queue
 * field is set only during run. Otherwise they are reported on the caller's thread. shutdown and
 * run hand off through mutex: shutdown clears shallRun and waits, and run makes a final drain and
 * then notifies.
 */
package cmg.tools.ffs.engine.callback;

import cmg.tools.ffs.FrameworkCallback;
import cmg.tools.ffs.engine.ManagerV3;
import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.engine.result.ResultInstance;
import cmg.tools.ffs.engine.result.ResultManager;
import cmg.tools.ffs.management.Agent;
import cmg.tools.ffs.util.SystemProperties;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class CallbackHandler implements Runnable, FrameworkCallback,CallbackHandlerMBean
{
	private volatile boolean shallRun = false;
	private final Object mutex = new Object();
	public final String activityName = "CallbackHandler";

	private ResultManager resultManager;

	private volatile BlockingQueue<ResultInstance> resultsToBeAnalyzed = null;
	private ManagerV3 manager;
	public CallbackHandler(ManagerV3 manager,ResultManager resultManager)
	{
		this.manager = manager;
		this.resultManager = resultManager;
	}

	@Override
	public void callback(Result result)
	{
		ResultInstance resultInstance = ResultInstance.castResultToEngineInstance(result);	
		// Results already marked analyzed are skipped entirely.
		if(resultInstance.isAnalyzed())
		{
			return;
		}
		// The volatile field is read once so that the null check, the offer and the later
		// comparison all use the same queue.
		BlockingQueue<ResultInstance> queue = resultsToBeAnalyzed;
		// Once the 100000 slots are full, the result is reported directly.
		if(queue!=null && SystemProperties.CALLBACK_QUEING.readAsBoolean() && queue.offer(resultInstance))
		{
			// run() may have cleared the queue and made its final drain meanwhile.
			if(queue != resultsToBeAnalyzed)
			{
				processAllAvailable(queue);
			}
			return;
		}
		else
		{
			// Queueing also needs the CALLBACK_QUEING property to be true; without it every result
			// is reported here.
			resultManager.reportResult(resultInstance);
		}
	}

	public void shutdown()
	{
		// If run never started, or has already left its loop, there is no one to notify, so the
		// wait is skipped.
		if(shallRun)
		{
			// wait until run() has drained the queue and notifies
			synchronized (mutex)
			{
				shallRun = false;
				try
				{
					mutex.wait();
				} 
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
			}
		}
		Agent.unregisterActivityMonitoring(activityName);
	}
	
	@Override
	public void run()
	{
		// shallRun is set before the queue exists, so callbacks arriving in between are reported
		// directly.
		shallRun = true;
		this.resultsToBeAnalyzed = new ArrayBlockingQueue<ResultInstance>(100000);
		Agent.registerActivityMonitoring(activityName,this);
		// Draining begins only after the manager signals start; results offered before that stay
		// queued.
		manager.awaitForStart();
		while(shallRun)
		{
			BlockingQueue<ResultInstance> queue = resultsToBeAnalyzed;
			processAllAvailable(queue);
			try
			{
				Thread.sleep(50);
			} 
			catch (InterruptedException e){}
		}
		BlockingQueue<ResultInstance> toDrain = resultsToBeAnalyzed;
		// The field is cleared before the final drain, so new callbacks report directly instead of
		// adding to a queue that nobody polls again.
		resultsToBeAnalyzed = null;
		processAllAvailable(toDrain);
		synchronized (mutex)
		{
			mutex.notify();
		}
	}

	private void processAllAvailable(BlockingQueue<ResultInstance> queue)
	{
		ResultInstance result;
		// Keeps polling until the queue is empty, so results offered during the drain are also
		// reported.
		while(null!=(result = queue.poll()))
		{
			resultManager.reportResult(result);
		}
	}
	
	@Override
	public long getResultsInQueue()
	{
		// Only run() holds a queue; the field is null before and after.
		BlockingQueue<ResultInstance> queue = resultsToBeAnalyzed;
		return null == queue ? 0 : queue.size();
	}
}
