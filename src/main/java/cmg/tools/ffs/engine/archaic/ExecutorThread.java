/*
 * Thread subclass that holds a request list, repeat count, delay, latches, a throttling watcher
 * and per-request result codes. Its run method throws immediately, so starting it does no work.
 * analyseAndLog passes a result to the result child and writes statistics and data log lines.
 * unload releases the latches, the watcher and the requests.
 */
package cmg.tools.ffs.engine.archaic;

import cmg.tools.ffs.Framework;
import cmg.tools.ffs.engine.request.AbstractItem;
import cmg.tools.ffs.engine.request.Request;
import cmg.tools.ffs.engine.result.ResultChild;
import cmg.tools.ffs.engine.result.ResultInstance;
import cmg.tools.ffs.engine.throttling.ThrottlingWatcher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExecutorThread extends Thread
{
	private final ResultChild resultChild;
  private final List<Request> listRequest;
	private CountDownLatch latchStart;
	private CountDownLatch latchEnd;
  private final Framework plugin;
  private final long repeats;
  private final long delay;
	
	private final Logger loggerFramework;
	private final Logger loggerStatistics;
	private final Logger loggerDataContent;

	private String parentName;

	private ThrottlingWatcher throttlingWatcher;
	
	/**
	 * Maps a request id to the code type last recorded by analyseAndLog; a later result for the
	 * same id overwrites the earlier entry.
	 */
	private final Map<Integer, Integer> requestStates = new HashMap<Integer, Integer>();
	
	public ExecutorThread(Framework pluginInstance, ThreadGroup threadGroup, String threadName, ResultChild theResultChild, List<Request> theRequestSequence, long theRepeats, long theDelay)
	{
		super(threadGroup,threadName);
		
		this.loggerFramework = Logger.getLogger("ffs.logfile");
		this.loggerStatistics = Logger.getLogger("ffs.statfile"); 
		this.loggerDataContent = Logger.getLogger("ffs.datafile");  
		
		this.listRequest = theRequestSequence;
		this.repeats = theRepeats;
		this.delay=theDelay;
		this.resultChild=theResultChild;
		this.plugin=pluginInstance;
	}
	
  /**
   * Returns false only when condition is at least 1 and shares no set bit with currentCondition.
   * For example, current 2 (binary 010) with condition 4 (100) gives 0, so false, while a
   * condition of 0 or below returns true.
   */
  private boolean isOKtoSend(int currentCondition, int condition)
  {
    if(condition>=1)
    {
      if((currentCondition&condition)<=0)
        return false;
    }
    return true;
  }
  
	public void setEndLatch(CountDownLatch theEndLatch)
	{
		latchEnd=theEndLatch;
	}

	public void setStartLatch(CountDownLatch theStartLatch)
	{
		latchStart=theStartLatch;
	}
	
	public void setParentName(String theParentName)
	{
		parentName=theParentName;
	}

	public void setThrottlingWatcher(ThrottlingWatcher tw)
	{
		throttlingWatcher=tw;
	}

	/**
	 * Starting this thread throws at once, so none of the stored requests, repeats or delay are
	 * executed here.
	 */
	@Override
	@Deprecated
	public void run()
	{
		throw new RuntimeException("Old ExecutorThread not runable");
	}

	/**
	 * The result child is called first, then the code type is recorded for the request id. Log
	 * lines are prefixed "TG" plus this thread's name, such as "TGworker1;R5;...", and traffic
	 * dumps are written only when the data logger allows FINE.
	 */
	private void analyseAndLog(ResultInstance result,AbstractItem request, String parentName, String childName)
	{
		this.resultChild.analyseResult(result);
		
		this.requestStates.put(request.getID(),Integer.valueOf(result.getCodeTypeAsInt()));
		
		if(this.loggerStatistics.isLoggable(Level.INFO))
		{
			StringBuilder theMessage=new StringBuilder("TG");
			theMessage.append(this.getName());
			theMessage.append(";R");
			theMessage.append(request.getID());
			theMessage.append(";");
			theMessage.append(result.getName());
			theMessage.append(";");
			theMessage.append(result.getCodeTypeName());
			theMessage.append(";");
			theMessage.append(result.getCodeValue());
			theMessage.append(";");
			theMessage.append(result.getRuntime());
			theMessage.append(";");
			theMessage.append(result.getMessage());
			this.loggerStatistics.info(theMessage.toString());
		}

		if(this.loggerDataContent.isLoggable(Level.FINE))
		{
			StringBuilder theMessage=new StringBuilder();
			theMessage.append("TG");
			theMessage.append(this.getName());
			theMessage.append(";R");
			theMessage.append(request.getID());
			theMessage.append(";");
			theMessage.append(result.getName());
			theMessage.append(";requestdata");
			theMessage.append("\n");
			// toString is called directly, so both traffic data objects must be non-null whenever
			// FINE data logging is on.
			theMessage.append(result.getOutgoingTrafficData().toString());
			this.loggerDataContent.fine(theMessage.toString());
			
			theMessage=new StringBuilder();
			theMessage.append("TG");
			theMessage.append(this.getName());
			theMessage.append(";R");
			theMessage.append(request.getID());
			theMessage.append(";");
			theMessage.append(result.getName());
			theMessage.append(";responsedata");
			theMessage.append("\n");
			theMessage.append(result.getIncommingTrafficData().toString());
			this.loggerDataContent.fine(theMessage.toString());
		}
	}

	/**
	 * Drops the latch and watcher references, unloads each request with an empty argument, and
	 * then empties the list given to the constructor, which is the caller's own list object.
	 */
	public void unload()
	{

		this.setStartLatch(null);	
		this.setEndLatch(null);
		this.setThrottlingWatcher(null);
		for(Request request : this.listRequest)
		{
			request.unload("");
		}
		this.listRequest.clear();
	}
	
}
