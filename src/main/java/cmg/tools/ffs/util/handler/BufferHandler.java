/*
 * Decouples threads that log from a wrapped Handler: publish puts records into a bounded queue,
 * and a thread started by the constructor forwards them. That thread hands each blocking take to a
 * one-thread executor and waits at most 1500 ms for it, so it rechecks the run flag at least that
 * often. close clears the flag and then blocks on the mutex until the thread has forwarded the
 * records still queued, closed the wrapped handler and notified.
 */
package cmg.tools.ffs.util.handler;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

public class BufferHandler extends Handler implements Runnable {

	/**
	 * Capacity is fixed by the constructor's size; publishing threads and the forwarding thread
	 * share this queue.
	 */
	private BlockingQueue<LogRecord> listRecords;

	private Handler handler;

	/**
	 * Volatile so the forwarding thread sees close clear it without taking the mutex.
	 */
	private volatile boolean shallRun;

	private Thread bufferThread;

	private final Object mutex = new Object();

	/**
	 * size must be positive, or ArrayBlockingQueue throws IllegalArgumentException; the forwarding
	 * thread is already running when the constructor returns.
	 */
	public BufferHandler(Handler handler, int size) {
		this.handler = handler;
		this.listRecords = new ArrayBlockingQueue<LogRecord>(size);
		this.shallRun = true;
		this.bufferThread = new Thread(this, "BufferHandler");
		this.bufferThread.start();
	}

	/**
	 * put blocks while the queue is full, so callers slow to the wrapped handler's pace; if
	 * interrupted, the record is not queued.
	 */
	public void publish(LogRecord logRecord) {
		try {
			this.listRecords.put(logRecord);
		} catch (InterruptedException e) {}
	}

	/**
	 * Records reach the wrapped handler only through the forwarding thread, so there is nothing to
	 * flush here.
	 */
	public void flush() {
	}

	/**
	 * Once shallRun is false, later calls return at once without waiting.
	 */
	public void close() throws SecurityException {
		if(this.shallRun) {
			synchronized(this.mutex){
				// Cleared under the mutex, so run cannot notify before this wait begins.
				this.shallRun = false;
				try {
					this.mutex.wait();
				} catch (InterruptedException e) {}	
			}
		}
	}

	@Override
	public void run() {
		
		Future<LogRecord> future = null;
		// One worker, so at most one take is outstanding at a time.
		ExecutorService executorService = Executors.newFixedThreadPool(1);

		do {

			try {

				future = executorService.submit(new Executor(this.listRecords));
				// The bounded wait lets the loop retest shallRun even when no records arrive.
				LogRecord record = future.get(1500, TimeUnit.MILLISECONDS);

				if(null != record && null != this.handler) this.handler.publish(record);

			} catch (CancellationException e) {

				e.printStackTrace();

			} catch (ExecutionException e) {

				e.printStackTrace();

			} catch (InterruptedException e) {

				e.printStackTrace();

			} catch (TimeoutException e) {
				// Cancelling interrupts the pending take, which the Executor then answers with
				// null. A take that completed just before the cancel still has its record published.
				if(null!=future && !future.cancel(true)) {
					try {
						LogRecord record = future.get();
						if(null != record && null != this.handler) this.handler.publish(record);
					} catch (Exception ex) {}
				}
			}


		} while(this.shallRun);

		// shutdownNow interrupts a take still pending, which then returns null.
		executorService.shutdownNow();
		executorService = null;

		//To cleanup
		if (null != this.handler) {
			// Iterating does not remove the records; each one left in the queue is forwarded
			// before the wrapped handler is closed.
			for(LogRecord theRecord: listRecords){
				this.handler.publish(theRecord);
			}

			this.handler.close();
		}

		//Notify the 'closer' to finish
		synchronized(this.mutex){
			this.mutex.notify();
		}
	}

	/**
	 * A take wrapped as a Callable; an interrupt or any other exception yields null, which run
	 * treats as no record.
	 */
	protected class Executor implements Callable<LogRecord> {

		private BlockingQueue<LogRecord> listRecords;

		public Executor(BlockingQueue<LogRecord> listRecords){
			this.listRecords = listRecords;
		}

		@Override
		public LogRecord call() {

			try {
				return this.listRecords.take();
			} catch(Exception e){
				return null;
			}
		}
	}
}
