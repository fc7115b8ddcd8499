/*
 * Manages one test sequence: an ordered list of TC objects, all built by a factory and all sharing
 * this sequence's ResultManager and RepositoryHandler. init and exec walk that list in insertion
 * order and pass each TC a log prefix made from both IDs. After running every TC, exec prints the
 * result summary through the "ffs.resultfile" logger, temporarily forcing it to INFO with a
 * console handler. unload releases the TCs, and with terminate it also drops the shared objects.
 * Call createTC before unload, because unload clears the factory.
 */
package cmg.tools.ffs.engine.archaic;

import cmg.tools.ffs.engine.repository.RepositoryHandler;
import cmg.tools.ffs.engine.result.ResultManager;
import cmg.tools.ffs.engine.throttling.ThrottlingWatcher;
import cmg.tools.ffs.util.FormatterConsole;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class TS 
{
	/**
	 * Keys for the sequence's file path and repeat count; each constant's toString returns its own
	 * identifier.
	 */
	public enum Field
	{
		TS_FILEPATH
		{
			@Override
			public String toString()
			{
				return "TS_FILEPATH";
			}
		},
		TS_REPEAT
		{
			@Override
			public String toString()
			{
				return "TS_REPEAT";
			}		
		};
	};
	

	private int testsequenceID;

	private Logger loggerFramework;
	
	private String testsequenceName;

	private String fileName;
	private int repeats;
	private List<TC> listTestcases;

	private ResultManager resultmanager;
	private RepositoryHandler repositoryHandler;
	
	private Factory_TC factoryTC;
	
	/**
	 * Defaults are an empty file name, one repeat, an empty list, a fresh ResultManager and the
	 * factory that createTC requires.
	 */
	public TS() 
	{
		setFilename("");
		setRepeats(1);
		this.resultmanager = new ResultManager(null);
		loggerFramework = Logger.getLogger("ffs.logfile");
		this.listTestcases = new ArrayList<TC>();			
		this.factoryTC = new Factory_TC();
	}

	public TS(int sequencepatternID)
	{
		// Chains to the default constructor first so every default exists before the ID and name
		// are set; ID 4 gives the name "Testsequence 4".
		this();
		setID(sequencepatternID);
		setName("Testsequence "+sequencepatternID);		
	}
	
	/**
	 * The new TC gets the repository handler that is current at this moment, so a handler set
	 * later does not reach TCs already created.
	 */
	public TC createTC() throws Exception
	{
		if (null != factoryTC)
		{
			TC tc = factoryTC.createTestCase();
	
			tc.setName("New TC");
			tc.setDescription("");
			tc.setResultManager(this.resultmanager);
			tc.setRepositoryHandler(repositoryHandler);
			
			listTestcases.add(tc);

			return tc;
		}
		else
		{
			// Reached once unload has set the factory to null.
			throw new Exception("The TC is not loaded!");
		}
	}
	
	public int getID()
	{
		return this.testsequenceID;
	}
	
	private void setID(int sequencepatternID)
	{
		this.testsequenceID = sequencepatternID;
	}
	
	public int getRepeats()
	{
		return this.repeats;
	}
		
	/**
	 * A non-numeric string such as "abc" makes parseInt throw before repeats changes.
	 */
	public void setRepeats(String repeats) throws NumberFormatException
	{
		setRepeats(Integer.parseInt(repeats));
	}
	
	/**
	 * Values below 1 are clamped, so 0 or -3 store 1 while 5 stores 5.
	 */
	public void setRepeats(int repeats)
	{
		if (repeats<1)
		{
			this.repeats = 1;
		}
		else
		{
			this.repeats = repeats;
		}	
	}
	
	public String getFilename()
	{
		return this.fileName;
	}

	public void setFilename(String fileName)
	{
		this.fileName = fileName;
	}
	
	public String getName()
	{
		return this.testsequenceName;
	}

	public void setName(String testsequenceName)
	{
		this.testsequenceName = testsequenceName;
	}
	
	public ResultManager getResultManager()
	{
		return this.resultmanager;
	}
		
	/**
	 * Compares by identity, not equals, and removes only the first match; a TC that is not in the
	 * list leaves it unchanged.
	 */
	public void removeTC(TC testcase)
	{
		for (int i = 0; i < listTestcases.size(); ++i)
		{
			TC tmpTC = listTestcases.get(i);
		
			if (tmpTC == testcase)
			{
				listTestcases.remove(i);
				break;
			}
		}
	}
	

	public void setRepositoryHandler(RepositoryHandler repositoryHandler)
	{
		this.repositoryHandler = repositoryHandler;
	}
	
	public RepositoryHandler getRepositoryHandler()
	{
		return this.repositoryHandler;
	}
	
	public void load() throws Exception
	{
		
	}
	
	public void init() throws Exception
	{
		// For sequence 3 and TC 7 the prefix passed to TC.init is "> TS3 > TC7 ".
		String parentName = "> TS"+getID()+" ";
		
	//		init all TC's
		{
			Iterator<TC> iterator = listTestcases.iterator();
			// Runs in list order; an exception from one TC propagates and leaves the later ones
			// uninitialised.
			while (iterator.hasNext())
			{
				TC tmpTC = iterator.next();
				
				String childName = "> TC"+tmpTC.getID();
				
				loggerFramework.fine(parentName+childName+" Initilizing...");
				tmpTC.init(parentName+childName+" ");
				loggerFramework.fine(parentName+childName+" Initilized!");
			}		
		}
	}

	
	public void exec()
	{
		String parentName = "> TS"+getID()+" ";
		
		//		start all TC's
		{
			Iterator<TC> iterator = listTestcases.iterator();
			while (iterator.hasNext())
			{
				TC tmpTC = iterator.next();
				
				// Each TC gets its own new watcher; none is shared across TCs.
				ThrottlingWatcher tw = new ThrottlingWatcher();
				
				String childName = "> TC"+tmpTC.getID();
					
				loggerFramework.fine(parentName+childName+" Executing...");
				tmpTC.exec(parentName+childName+" ",tw);
				loggerFramework.fine(parentName+childName+" Executed!");
			}		
		}

		Logger loggerResult = Logger.getLogger("ffs.resultfile");
		
		// A level other than INFO, including null for an inherited level, is raised to INFO only
		// for the summary and restored afterwards.
		if (Level.INFO!=loggerResult.getLevel())
		{
			Level oldLevel = loggerResult.getLevel();
			Handler handler = null;
			
			loggerResult.setLevel(Level.INFO);

			boolean foundConsoleHandler = false;
			
			Handler[] handlers = loggerResult.getHandlers();
			
			for (Handler theHandler : handlers)
			{
				// Matches the exact class name, so a subclass of ConsoleHandler does not count and
				// a new handler is still added.
				if ("java.util.logging.ConsoleHandler".equals(theHandler.getClass().getName()))
				{
					foundConsoleHandler = true;
					break;
				}
			}

			
			if (!foundConsoleHandler)
			{
				handler = new ConsoleHandler();
				
				FormatterConsole formatter = new FormatterConsole();
				handler.setFormatter(formatter);
				
				loggerResult.addHandler(handler);
			}
			
			try
			{
				// The exception is caught here so that the level restore and handler removal below
				// still run.
				resultmanager.logSummaryAndReset();
			}
			catch (Exception e)
			{
				loggerFramework.warning(e.getMessage());
			}
			
			loggerResult.setLevel(oldLevel);

			// Removes only the handler this method added, so handlers attached elsewhere stay in
			// place.
			if (!(foundConsoleHandler) && (null!=handler))
			{
				loggerResult.removeHandler(handler);
			}
		}
		else
		{
			// Already at INFO, the summary goes to the existing handlers and no console handler is
			// added.
			try
			{
				resultmanager.logSummaryAndReset();
			}
			catch (Exception e)
			{
				loggerFramework.warning(e.getMessage());
			}		
		}
	}
	

	public void unload(boolean terminate)
	{
		String childName = "> "+toString();
		
		loggerFramework.fine(childName+" Unloading...");
		
		factoryTC = null;

		{
			Iterator<TC> iterator = listTestcases.iterator();
			while (iterator.hasNext())
			{
				TC tmpTC = iterator.next();

				// Each TC is unloaded with the prefix "> TS3 " for sequence 3.
				tmpTC.unload(childName+' ');
			}		
		}

		listTestcases.clear();
		
		// With terminate, the list, result manager and logger end up null, so init, exec and
		// unload cannot run again on this object.
		if (terminate)
		{
			resultmanager.unload();
			resultmanager = null;
			repositoryHandler = null;
			listTestcases = null;
		}

		// This message is logged before the logger is set to null just below, so it must stay in
		// this order.
		loggerFramework.fine(childName+" Unloaded!");
		
		if (terminate)
		{			
			loggerFramework = null;
		}
	}
	
	public String toString()
	{
		return "TS"+getID();
	}
	
	/**
	 * Returns the live list, so a caller's changes alter what init, exec and unload visit.
	 */
	public List<TC> getChildNodes()
	{
		return this.listTestcases;
	}
	
	public void removeChildNode(Object childToRemove)
	{
		Iterator<TC> iter = listTestcases.iterator();
		
		while (iter.hasNext()) 
		{		
			TC tc = iter.next();
			if (tc.equals(childToRemove))
			{
				listTestcases.remove(tc);
				// The break stops iteration right after the structural change, so the iterator is
				// never advanced over the modified list.
				break;
			}
		}
	}
	
}
