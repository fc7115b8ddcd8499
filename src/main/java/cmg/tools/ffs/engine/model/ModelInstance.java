/*
 * Runs one pass through a model. It copies the model's groups into GroupInstances, walks them in
 * order and, for each item, builds a ResultInstance and queues it on the owning
 * OutgoingQueueManager. Each processNext call takes the previous result, records its state, then
 * picks the next item by repeat count, parent condition and previous-result condition, and keeps
 * queuing while items are asynchronous. When the groups run out, the instance logs its results and
 * tells the queue manager it is done. Calls through getQueueManager rely on the weakly held
 * manager still being reachable.
 */
package cmg.tools.ffs.engine.model;

import cmg.tools.ffs.engine.measuring.Measuring;
import cmg.tools.ffs.engine.repository.Repository;
import cmg.tools.ffs.engine.repository.RepositoryStringData;
import cmg.tools.ffs.engine.request.GroupInstance;
import cmg.tools.ffs.engine.request.Item;
import cmg.tools.ffs.engine.request.ItemGroup;
import cmg.tools.ffs.engine.request.Request;
import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.engine.result.ResultInstance;
import cmg.tools.ffs.util.ExtendedConcurrentHashMap;
import cmg.tools.ffs.util.StringUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ModelInstance {

	private WeakReference<OutgoingQueueManager> queueManagerWeak;
	private long modelInfoNumber;
	private String namespace;
	private Model model;

	/**
	 * Groups not yet started, polled one at a time by iterateGroup.
	 */
	private BlockingQueue<GroupInstance> groupInfos = new LinkedBlockingQueue<GroupInstance>();
	private List<Request> doneRequests = new ArrayList<Request>();
	/**
	 * Results queued but not yet handed back through processNext; while it is non-empty, a
	 * synchronous item after an async one is held back.
	 */
	private List<ResultInstance> resultsProcessing = new ArrayList<ResultInstance>();
	/**
	 * Results handed back so far, in order; used for the data log and the severity check.
	 */
	private List<ResultInstance> processedResults = new ArrayList<ResultInstance>();
	private Repository repository;

	private volatile boolean done = false;
	/**
	 * Latest result code per item ID, read by parent conditions.
	 */
	private Map<Integer, Integer> requestStates = new ConcurrentHashMap<Integer, Integer>();

	
	private GroupInstance currentGroup;
	/**
	 * An item taken from its group but deferred until the outstanding async results return.
	 */
	private Item nextItem;
	private ExtendedConcurrentHashMap<String, Object> arbitraryMap = new ExtendedConcurrentHashMap<String, Object>();
	/**
	 * Counts the repeats of the item now being sent.
	 */
	private ItemInstance currentItemInstance = null;

	public ModelInstance(OutgoingQueueManager queueManager, String namespace, Model model) {
		this.queueManagerWeak = new WeakReference<OutgoingQueueManager>(queueManager);
		// Numbers come from the handler's shared counter, so each instance of that handler gets a
		// distinct one.
		this.modelInfoNumber = queueManager.getModelHandler().nextModelInfoNr();
		this.namespace = namespace;
		this.model = model;
		// Each instance gets its own Repository built over the model's base repository.
		this.repository = new Repository(model.getRepository());

		for (ItemGroup g : model.getGroups()) {
			GroupInstance groupInfo = new GroupInstance(g);
			groupInfos.add(groupInfo);
		}
		// Selects the first group. A model with no groups is reported done here in the
		// constructor, before anything is queued.
		iterateGroup();
	}

	private boolean iterateGroup() {
		currentGroup = groupInfos.poll();
		if (currentGroup == null) {
			reportAsdone();
			return false;
		}
		return true;
	}

	public long getModelInfoNumber() {
		return modelInfoNumber;
	}

	public Model getModel() {
		return model;
	}

	/**
	 * Synchronized, so concurrent calls for the same instance run one after another.
	 */
	public synchronized void processNext(ResultInstance previousResult) {
		// Keeps queuing while each queued item is OUT_ASYNC. A synchronous item, or no ready item,
		// stops the loop until a later result comes back.
		while (enqueueNext(previousResult)) {
		}
	}

	private boolean enqueueNext(ResultInstance previousResult) {
		if (done) {
			return false;
		}

		if (null != previousResult) {
			// Stored as an int so parent conditions can test it as a bit mask.
			requestStates.put(previousResult.getItem().getID(), previousResult.getCodeTypeAsInt());
			resultsProcessing.remove(previousResult);
			// processNext hands the same result in again after an async item.
			if (!processedResults.contains(previousResult)) {
				processedResults.add(previousResult);
			}
		}

		Item currentItem = getCurrentItem(previousResult);

		if (currentItem == null) {
			return false;
		}

		// A failed condition still produces a result, created with shallBeSent false, so the step
		// stays in sequence.
		boolean shallBeSent = checkRequestConditions(currentItem, previousResult);

		ResultInstance result = currentItem.createResult(this, shallBeSent);

		if (result == null) {
			throw new NullPointerException("result can not be null!");
		}

		incrementMeasurements(currentItem);

		resultsProcessing.add(result);

		// Item ID 0 counts as the model's first item; its result is queued with the flag false,
		// and all others with true.
		boolean firstRequestInModel =  currentItem.getID() == 0; 
		
		getQueueManager().addToQueue(result,  !firstRequestInModel );

		if (currentItem.getRequestType() == Item.ITEM_TYPE.OUT_ASYNC) {
			return true;
		} else {
			return false;
		}

	}

	private Item getCurrentItem(ResultInstance previousResult) {
		Item currentItem = null;
		if(currentItemInstance != null) {
			// Repeats of the current item come first. When they run out, a new item is fetched and
			// wrapped and its first repeat taken. A new item with a repeat count of 0 yields null,
			// which ends this round just like having no item.
			currentItem  = currentItemInstance.getNextItem(getRepository());
		}
		if(currentItem == null) {
			currentItem = nextCurrentItem(previousResult);
			currentItemInstance = new ItemInstance(currentItem);
			currentItem = currentItemInstance.getNextItem(getRepository());
		}
		return currentItem ;
	}

	private Item nextCurrentItem(ResultInstance previousResult) {
		Item currentItem = null;

		if (nextItem != null) {
			// Example: after an async result with others still outstanding, a deferred synchronous
			// item keeps waiting; once the last result returns the list is empty and it goes out.
			if ( (null != previousResult)
					&& (previousResult.getItem().getRequestType() == Item.ITEM_TYPE.OUT_ASYNC) 
					&& (nextItem.getRequestType() != Item.ITEM_TYPE.OUT_ASYNC) 
					&& !resultsProcessing.isEmpty()
					) {
				// If next request is not async, (UNLESS empty)
				return null;
			}

			currentItem = nextItem;
			nextItem = null;
		} else {
			// Skips empty or exhausted groups. Running out of groups reports the instance done and
			// returns null.
			while ((currentItem = currentGroup.getNext()) == null) {
				if (!iterateGroup()) {
					return null;
				}
			}
		}

		// After an async result while others are outstanding, the item just fetched is parked in
		// nextItem instead of being sent.
		if ( (previousResult != null)
				&& (previousResult.getItem().getRequestType() == Item.ITEM_TYPE.OUT_ASYNC) 
				&& (resultsProcessing.size() > 0)
				) {
			nextItem = currentItem;
			return null;
		}

		return currentItem;
	}

	private void incrementMeasurements(Item currentRequest) {
		String modelName = currentRequest.getModel().getModelName();
		String groupName = currentGroup.getGroup().getName();
		int requestId = currentRequest.getID();
		// Three counters: per group and item ID, per item ID alone, and per model in total.
		Measuring.incrementMeasurement("Model_" + modelName, "Request_" + groupName + requestId);
		Measuring.incrementMeasurement("Model_" + modelName, "Request_" + requestId);
		Measuring.incrementMeasurement("Model_" + modelName, "Requests");
	}

	public OutgoingQueueManager getQueueManager() {
		// Null once the manager has been garbage collected.
		return queueManagerWeak.get();
	}

	public boolean isDone() {
		return this.done;
	}

	private void reportAsdone() {
		logModel();
		// done is set before notifying, so any later processNext call queues nothing.
		this.done = true;
		getQueueManager().modelInfoIsDone(this);
	}

	private void logModel() {
		Logger datalog = Logger.getLogger("ffs.datafile");
		Level levelFromResults = getSeverestLogLevelFromResults();
		// Logs only when the worst result reaches the model's threshold and the data logger
		// accepts that level. The default OFF threshold has the highest int value, so it blocks
		// every lower level.
		if (levelFromResults.intValue() >= getModel().getModelLogLevel().intValue() && datalog.isLoggable(levelFromResults)) {
			StringBuilder sb = new StringBuilder();
			sb.append("\n<ModelInstance> ").append(this.namespace).append("\n");
			for (ResultInstance result : processedResults) {
				sb.append("\t");
				sb.append(result.getName()).append(" Resultcode: ").append(result.getCodeTypeAsLevel()).append(" message: ").append(result.getMessage()).append("\n");
				sb.append("\t\trequestData: ");
				StringUtil.appendObjectToBuilder(sb, result.getOutgoingTrafficData(), "{}", 2).append("\n");
				sb.append("\t\tresponsData: ");
				StringUtil.appendObjectToBuilder(sb, result.getIncommingTrafficData(), "{}", 2).append("\n");
			}
			sb.append("</ModelInstance> ").append(this.namespace).append("\n");
			datalog.log(levelFromResults, sb.toString());
		}
	}

	private Level getSeverestLogLevelFromResults() {
		// Starts from ALL, the lowest level, so an instance with no results reports ALL.
		Level severest = Level.ALL;
		for (ResultInstance result : processedResults) {
			Level level = result.getCodeTypeAsLevel().getLevel();
			if (level.intValue() > severest.intValue()) {
				severest = level;
			}
		}
		return severest;
	}

	@Override
	public String toString() {
		return this.namespace + "_" + modelInfoNumber;
	}

	public Repository getRepository() {
		return this.repository;
	}

	public long getNrOfItemsToExecute() {
		try {
			return getNrOfItemsToExecute0();
		} catch (Exception e) {
			throw new RuntimeException("Could not get repeats, check config!", e);
		}
	}

	private long getNrOfItemsToExecute0() throws Exception {
		long nr = 0;
		// Sums repeat counts over all the model's groups, each pass of a group repeat counted; an
		// item whose repeats string is null counts as 1.
		for (ItemGroup g : model.getGroups()) {
			for (Item i : g.getItems()) {
				RepositoryStringData repeats = i.getRepeats();
				String stringData = repeats.getStringData(getRepository());
				// Example: an item with repeats "3" in a group repeated twice adds 6.
				nr += (stringData != null ? Long.parseLong(stringData) : 1) * g.getRepeat();
			}
		}
		return nr;
	}

	private boolean checkRequestConditions(Item request, ResultInstance prevResult) {
		Result.CodeTypes prevResultCode = null;
		if (prevResult != null) {
			prevResultCode = prevResult.getCodeTypeAsLevel();
		}
		boolean shallBeSent = checkParentCondition(request);
		if (!shallBeSent) {
			Integer parentState = requestStates.get(request.getParentRequestID());
			StringBuilder sb = new StringBuilder("*** The parent condition to send the item '");
			sb.append(request.getName()).append("' is FALSE, parent item result was '");
			sb.append(parentState).append("', condition to send this item is '");
			sb.append(request.getParentCondition()).append("'");
			Logger.getLogger("ffs.logfile").fine(sb.toString());
		} else if (!(shallBeSent = checkPrevCondition(request, prevResultCode))) {
			StringBuilder sb = new StringBuilder("*** The prev. condition to send the item '");
			sb.append(request.getName()).append("' is FALSE, prev. resultcode was '");
			sb.append(prevResultCode).append("', condition to send this item is '");
			sb.append(request.getPrevCondition()).append("'");
			Logger.getLogger("ffs.logfile").fine(sb.toString());
		}
		return shallBeSent;
	}

	private boolean checkParentCondition(Item request) {
		if (request == null) {
			return true;
		}
		int expected = request.getParentCondition();
		// A condition below 1 means the item has no parent condition.
		if (expected < 1) {
			return true;
		}
		Integer actual = requestStates.get(request.getParentRequestID());
		if (actual == null) {
			// An item whose parent has no recorded state yet is also let through.
			return true;
		}
		// Bit test: parent state 4 with condition 6 (binary 110) passes; with condition 3 (binary
		// 011) it fails.
		if ((actual.intValue() & expected) > 0) {
			return true;
		}
		return false;
	}

	private boolean checkPrevCondition(Item request, Result.CodeTypes prevResultCode) {
		// With no previous result, the item always passes. Otherwise the previous code must equal
		// the item's condition when one is set.
		if (prevResultCode != null) {
			Result.CodeTypes expectedPrev = request.getPrevCondition();
			if (expectedPrev == null) {
				return true;
			} else if (!prevResultCode.equals(expectedPrev)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the instance's own map itself, so writes through it are shared by every holder.
	 */
	public ExtendedConcurrentHashMap<String, Object> getArbitraryData() {
		return this.arbitraryMap;
	}

}
