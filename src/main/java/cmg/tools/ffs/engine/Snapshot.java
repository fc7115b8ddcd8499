package cmg.tools.ffs.engine;

import cmg.tools.ffs.engine.result.ResultManager;

import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Generates the snapshots,which contains partial statistics about the running simulation.
 */
public final class Snapshot implements Runnable
{

	/**
	 * Counted down only when run leaves its loop, so terminate can wait for the last pass to
	 * finish.
	 */
	private final CountDownLatch terminateLatch = new CountDownLatch(1);
	private final Object sleepingMutex = new Object();

	private volatile boolean shallIrun = false;

	// the variable timeSnapshot is the interval time at which a snapshot is done
	private long timeSnapshot;

	// this is the minimum snapshot time in msec allowed
	public final static long MINIMUM_SNAPSHOTTIME = 500;
	public final String activityName = "Snapshot";
	private ManagerV3 manager;

	public Snapshot(ManagerV3 manager)
	{
		this.manager = manager;
		timeSnapshot = 0;
	}

	/**
	 * Sets the timeSnapshot value, the minimum time between snapshots. Positive values below the minimum are raised to it,
	 * negative values become 0.
	 * 
	 * @param time milliseconds
	 */
	public void setTimeSnapshot(long time)
	{
		// Examples: 200 becomes 500, -5 becomes 0, and 0 stays 0, which makes run return without
		// taking snapshots.
		if ((time > 0) && (time < Snapshot.MINIMUM_SNAPSHOTTIME))
		{
			timeSnapshot = Snapshot.MINIMUM_SNAPSHOTTIME;
		}
		else if (time < 0)
		{
			timeSnapshot = 0;
		}
		else
		{
			timeSnapshot = time;
		}
	}

	/**
	 * Sets shallIrun to false, making it terminate its run.
	 */
	public void terminate()
	{
		// shallIrun is only set when run enters its loop. Without this check the latch wait would
		// block forever when snapshots are disabled or run never started.
		if (shallIrun)
		{
			shallIrun = false;
			synchronized (sleepingMutex)
			{
				// Wakes the thread from its timed wait so it stops without sitting out the rest of
				// the interval.
				sleepingMutex.notifyAll();
			}
			try
			{
				terminateLatch.await();
			}
			catch (final InterruptedException e)
			{
				// nothing to do
			}
		}
		if (resultmanager != null)
		{
			try
			{
				// A final summary is written after the loop has stopped; failures here are
				// ignored.
				resultmanager.logSummary();
			}
			catch (final Exception e)
			{
			}
		}
	}

	private ResultManager resultmanager;

	public void setResultManager(ResultManager resultmanager)
	{
		this.resultmanager = resultmanager;
	}

	@Override
	public void run()
	{
		final Logger loggerFramework = Logger.getLogger("ffs.logfile");

		manager.awaitForStart();

		// A value of 0 returns at once, so the latch is never counted down.
		if (timeSnapshot > 0)
		{
			shallIrun = true;
			do
			{
				try
				{
					if (resultmanager != null)
					{
						// Every pass logs and resets the partial statistics, the first pass right
						// after start.
						resultmanager.logSummaryAndReset();
					}
					synchronized (sleepingMutex)
					{
						sleepingMutex.wait(timeSnapshot);
					}
				}
				catch (final InterruptedException e)
				{
					final String threadInfo = "Thread" + Thread.currentThread().getId() + "(" + Thread.currentThread().getName() + ")";
					loggerFramework.log(Level.WARNING, threadInfo + " interrupted!", e);
				}
				catch (final Exception e)
				{
					Logger.getLogger("ffs.logfile").log(Level.WARNING, "Exception in snapshot thread.", e);
				}
			}
			while (shallIrun);
			terminateLatch.countDown();
		}
	}

	private String exceptionMessage(Exception e)
	{
		final StringBuilder errorMessage = new StringBuilder();
		errorMessage.append("### Error ###\n");
		errorMessage.append("Exception: ");
		errorMessage.append(e);
		errorMessage.append(" at\n");
		final StackTraceElement[] elements = e.getStackTrace();
		// Frames are appended in reverse of getStackTrace order, outermost call first. The line
		// number is added only when it is known, meaning not negative.
		for (int i = elements.length; i > 0; i--)
		{
			final StackTraceElement element = elements[i - 1];
			errorMessage.append(element.getClassName());
			errorMessage.append(" ");
			errorMessage.append(element.getMethodName());
			if (element.getLineNumber() > -1)
			{
				errorMessage.append(" line ");
				errorMessage.append(element.getLineNumber());
			}
			errorMessage.append("\n");
		}
		return errorMessage.toString();
	}
}
