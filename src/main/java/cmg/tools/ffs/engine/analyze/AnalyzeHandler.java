package cmg.tools.ffs.engine.analyze;

import cmg.tools.ffs.configuration.v3.ParserAnalyzer;
import cmg.tools.ffs.engine.ManagerV3;
import cmg.tools.ffs.engine.model.ModelHandler;
import cmg.tools.ffs.engine.result.ResultChild;
import cmg.tools.ffs.engine.result.ResultInstance;
import cmg.tools.ffs.management.Agent;
import cmg.tools.ffs.util.exec.FFSExecutorService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Drains a result queue on its own thread and submits one task per registered analyzer to the
 * executor for each result.
 */
public class AnalyzeHandler implements Runnable, AnalyzeHandlerMBean
{

	private volatile boolean shallRun;
	private final Object mutex = new Object();
	private ResultChild resultChild;
	private ModelHandler modelHandler;
	private AtomicLong resultsAddedInQueue = new AtomicLong(0L);
	private AtomicLong resultsAnalyzed = new AtomicLong(0L);
	private BlockingQueue<ResultInstance> resultsToBeAnalyzed;
	private FFSExecutorService executorService;
	public final String activityName = "AnalyzeHandler";
	private ManagerV3 manager;
	private final Map<String, Analyzer> analyzers;

	public AnalyzeHandler(ManagerV3 manager, ResultChild resultChild, ModelHandler modelHandler, FFSExecutorService executorService)
	{
		this.manager = manager;
		this.resultChild = resultChild;
		this.modelHandler = modelHandler;
		shallRun = false;
		this.executorService = executorService;
		this.resultsToBeAnalyzed = new LinkedBlockingQueue<ResultInstance>();

		// I am observable... :)
		Agent.registerActivityMonitoring(activityName, this);

		// A "default" analyzer is always present; addAnalyzer with the same name replaces it.
		analyzers = new HashMap<String, Analyzer>();
		AnalyzeWorkerFactory workerFactory = new AnalyzeWorkerFactory(manager, resultChild);
		workerFactory.setName(ParserAnalyzer.FFS_DEFAULT_ANALYZER);
		analyzers.put(workerFactory.getName(), workerFactory);
	}

	/**
	 * Every result to be analyzed will be put into a queue, waiting up to five seconds for space.
	 *
	 * The AnalyzeHandler will give the queued results to its worker pool, which will analyze them in parallel.
	 */
	public void addToAnalyzer(ResultInstance result)
	{
		try
		{
			// The queue is created without a capacity, so offer only waits once it holds
			// Integer.MAX_VALUE items. On timeout the result is dropped with a warning and the
			// caller gets no exception.
			if (!resultsToBeAnalyzed.offer(result, 5000, TimeUnit.MILLISECONDS))
			{
				throw new InterruptedException("Queue is full.");
			}
			resultsAddedInQueue.incrementAndGet();
		}
		catch (Exception e)
		{
			Logger.getLogger("ffs.logfile").warning("Could not put the result in the analyze queue due: " + e);
		}
	}

	/**
	 * shutdown as request my have not yet been termiated we will wait for them to go through analyzer and finish.
	 */
	public void shutdown()
	{

		// If run never started, shallRun is false and shutdown does not wait.
		if (shallRun)
		{
			synchronized (mutex)
			{
				// The flag is cleared while holding mutex, and run needs the same lock to notify.
				// Because wait releases the lock, the notify cannot arrive before this wait
				// begins.
				shallRun = false;

				try
				{
					mutex.wait();
				}
				catch (InterruptedException e)
				{

				}
			}
		}

		// shutdown all analyzers
		synchronized (analyzers)
		{
			for (Analyzer analyzer : analyzers.values())
			{
				analyzer.shutdown();
			}
		}

		Agent.unregisterActivityMonitoring(activityName);
	}

	@Override
	public boolean isDone()
	{
		// only checks the queue, so it may report done while workers are still analyzing
		return (resultsToBeAnalyzed.size() <= 0);
	}

	@Override
	public long getResultsAddedInQueue()
	{
		return resultsAddedInQueue.get();
	}

	@Override
	public long getResultsInQueue()
	{
		return resultsToBeAnalyzed.size();
	}

	public long getThreadQueueSize()
	{
		return executorService.getQueue().size();
	}

	@Override
	public long getResultsAnalyzed()
	{
		return resultsAnalyzed.longValue();
	}

	@Override
	public void run()
	{

		// set temp mark running
		shallRun = true;

		// I am observable... :)
		Agent.registerActivityMonitoring(activityName, this);
		// wait until notified to start
		manager.awaitForStart();

		// fetch tasks and execute
		while (shallRun)
		{

			try
			{
				// An empty queue sleeps for 50 ms instead of spinning.
				if (!processNextResult())
				{
					// wait for more result to be added and waste some time...
					try
					{
						Thread.sleep(50);
					}
					catch (InterruptedException ex)
					{
					}
				}
			}
			catch (Exception e)
			{
				Logger.getLogger("ffs.logfile").log(Level.SEVERE, "Caught unhandled exception in AnalyzeHandler logging and continuing.", e);
			}
		}

		// we have to wait until all results are analyzed

		// exit run but wait for initial shutdown to come.... so we need to finish
		synchronized (mutex)
		{
			StringBuilder sb = new StringBuilder();

			// but we need to finish first
			while (resultsToBeAnalyzed.size() > 0)
			{

				if (Logger.getLogger("ffs.logfile").isLoggable(Level.FINE))
				{
					sb.delete(0, sb.length());
					sb.append("*** There is still '");
					sb.append(resultsToBeAnalyzed.size());
					sb.append("' results to analyze.");
					Logger.getLogger("ffs.logfile").fine(sb.toString());
				}
				processNextResult();
			}

			// finally shutdown threads
			try
			{
				executorService.shutdown();
				Logger.getLogger("ffs.logfile").fine("*** Shutting down working threads, will wait maximum 10 seconds...");
				// Waits at most 10 seconds. Tasks still running after that are not awaited, and
				// shutdown returns anyway.
				executorService.awaitTermination(10, TimeUnit.SECONDS);

			}
			catch (InterruptedException e)
			{
			}
			// we are done
			mutex.notify();
		}
	}

	/**
	 * Takes the next queued result, if any, and hands it to the worker pool. Returns whether a result was taken.
	 */
	private boolean processNextResult()
	{

		if (resultsToBeAnalyzed.size() < 1)
		{
			return false;
		}

		ResultInstance result;

		try
		{
			// The size was checked above, but poll can still return null after 50 ms if the queue
			// is empty by then.
			result = resultsToBeAnalyzed.poll(50L, TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException e)
		{
			result = null;
			e.printStackTrace();
		}

		if (null != result)
		{
			queueResultAnalyzation(result);
		}

		return result != null;
	}

	/**
	 * gives result to worker pool to be processed at some time.
	 */
	public boolean queueResultAnalyzation(ResultInstance result)
	{
		// add tasks for all plugins...
		for (Analyzer analyzer : analyzers.values())
		{
			try
			{
				// A failure for one analyzer is logged and does not stop the others from getting
				// this result.
				executorService.execute(analyzer.getNewWorker(result));
			}
			catch (Exception e)
			{
				Logger.getLogger("ffs.logfile").warning("Could not analyze result: " + e.toString());
			}
		}

		// Counts results handed to the pool once each, not finished analyses, even when some
		// analyzers failed.
		resultsAnalyzed.incrementAndGet();
		return true;

	}

	/**
	 * analyzes the result right away in the calling thread with all analyzers.
	 */
	public boolean analyzeResultNow(ResultInstance result)
	{

		// run tasks for all plugins...
		for (Analyzer analyzer : analyzers.values())
		{
			try
			{
				// Runs in the calling thread, bypassing both the queue and the pool.
				analyzer.getNewWorker(result).run();
			}
			catch (Exception e)
			{
				Logger.getLogger("ffs.logfile").warning("Could not analyze result: " + e.toString());
			}
		}

		resultsAnalyzed.incrementAndGet();
		return true;
	}

	/**
	 * Registers an analyzer under the given name.
	 * 
	 * @param name
	 * @param analyzer
	 */
	public void addAnalyzer(final String name, final Analyzer analyzer)
	{
		// Replaces any analyzer already under this name, including "default".
		this.analyzers.put(name, analyzer);
	}

	public Map<String, Analyzer> getAnalyzers()
	{
		return analyzers;
	}
}
