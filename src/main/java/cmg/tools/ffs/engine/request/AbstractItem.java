/*
 * Holds the configuration that every item type shares: repeat and delay data, timeout, item type,
 * parent links, the previous and expected result codes, and the prepare wait. It also holds the
 * model, group and ID, which are fixed at construction. The string setters parse configuration
 * values and ignore null, so a missing attribute keeps its default. Parse failures propagate as
 * NumberFormatException or IllegalArgumentException. Subclasses supply process, while createResult
 * builds a ResultInstance bound to this item for a given model instance.
 */
package cmg.tools.ffs.engine.request;

import cmg.tools.ffs.engine.ManagerV3;
import cmg.tools.ffs.engine.model.Model;
import cmg.tools.ffs.engine.model.ModelInstance;
import cmg.tools.ffs.engine.repository.RepositoryConstStringData;
import cmg.tools.ffs.engine.repository.RepositoryStringData;
import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.engine.result.ResultInstance;
import cmg.tools.ffs.util.SystemProperties;

public abstract class AbstractItem implements Item {

    /**
     * Shared constant, so items without explicit repeat data report a repeat value of "1".
     */
    private static final RepositoryConstStringData CONST_ONE = new RepositoryConstStringData("1");


    protected RepositoryStringData repeatData = CONST_ONE;
    protected RepositoryStringData delayData = null;
    /**
     * The default timeout and waitPrepare come from system properties, read once per instance at
     * construction; setTimeout and setWaitPrepare override them.
     */
    protected long timeout = SystemProperties.ITEM_DEFAULT_TIMEOUT.readAsInteger();

    protected ITEM_TYPE requestType;
    protected int parentRequestID;
    protected int parentCondition;


    protected final Model model;

    /**
     * Null means no previous condition was configured; unlike getExpectedResult, getPrevCondition
     * returns the null as is.
     */
    protected Result.CodeTypes prevCondition = null;

    protected final ItemGroup  group;
    protected final int requestID;

    protected Result.CodeTypes expectedResult = null;
    protected int waitPrepare = SystemProperties.ITEM_WAIT_PREPARE.readAsInteger();

    public AbstractItem(final Model model, final ItemGroup group, int requestId) {
        this.model = model;
        this.group = group;
        this.requestID = requestId;
    }


    @Override
	public int getID() {
        return requestID;
    }

    @Override
	public RepositoryStringData getRepeats() {
        return repeatData;
    }

    @Override
	public void setRepeats(RepositoryStringData repeatData) {
        this.repeatData = repeatData;
    }

    /**
     * Returns false whatever repeatData holds; neither subclass shown here overrides it.
     */
    @Override
	public boolean isRepeatGreaterThenOne() {
        return false;
    }


    @Override
	public RepositoryStringData getDelayData() {
        return delayData;
    }

    @Override
	public void setDelay(RepositoryStringData delayData) {
        this.delayData = delayData;
    }


    @Override
	public int getParentCondition() {
        return parentCondition;
    }
    

    @Override
	public void setParentCondition(String parentCondition) {
        // A null value leaves the current parent condition untouched; a non-numeric string throws
        // NumberFormatException from Integer.parseInt.
        if (parentCondition == null) { return; }

        setParentCondition(Integer.parseInt(parentCondition));
    }

    private void setParentCondition(int parentCondition) {
        this.parentCondition = parentCondition;
    }


    @Override
	public int getParentRequestID () {
        return parentRequestID;
    }

    @Override
	public void setParentRequestID (String parentRequestID) throws NumberFormatException {
        if (parentRequestID == null) { return; }

        this.parentRequestID = Integer.parseInt(parentRequestID);
    }

    @Override
	public void setTimeout (String timeout) {
        if (timeout == null) { return; }

        this.timeout = Long.parseLong (timeout);
    }

    @Override
	public long getTimeout () {
        return timeout;
    }


    @Override
	public ITEM_TYPE getRequestType() {
        return requestType;
    }

    @Override
	public void setRequestType(ITEM_TYPE type) {
        requestType = type;
    }


    /**
     * Joins model name, group name and ID; for example, model "Login", group "G3" and ID 7 give
     * "Login_G3_R7".
     */
    @Override
	public String getName() {
        StringBuilder sb = new StringBuilder();

        sb.append(model.getModelName())
        .append("_")
        .append(getGroup().getName())
        .append("_R")
        .append(getID());

        return sb.toString();
    }
    
    @Override
	public Model getModel() {
        return model;
    }

    @Override
	public ItemGroup getGroup() {
        return group;
    }
    
    @Override
	public void setPrevCondition(String prevCond) {
        // Null or empty strings are ignored. Matching is case-insensitive because the value is
        // upper-cased, so "ok" maps to CodeTypes.OK; a name outside the enum throws
        // IllegalArgumentException from valueOf.
        if (prevCond != null && !prevCond.isEmpty()) {
            prevCondition = Result.CodeTypes.valueOf(prevCond.toUpperCase());
        }
    }

    @Override
	public Result.CodeTypes getPrevCondition() {
        return prevCondition;
    }


    @Override
	public void setExpectedResult(String expectedResult) {
        if (expectedResult != null && !expectedResult.isEmpty()) {
            this.expectedResult = Result.CodeTypes.valueOf(expectedResult.toUpperCase());
        }
    }

    @Override
	public Result.CodeTypes getExpectedResult() {
        // Falls back to OK when no expected result was configured, so callers never receive null
        // here.
        if (expectedResult != null) {
            return expectedResult;
        }

        return Result.CodeTypes.OK;
    }

    @Override
	public void setWaitPrepare(String nodeValue) {
        if (nodeValue == null) { return; }

        this.waitPrepare = Integer.parseInt(nodeValue);
    }

    @Override
	public int getWaitPrepare() {
        return waitPrepare;
    }

	@Override
	public abstract void process(final ResultInstance result, final boolean shallLogDataInOut, final ManagerV3 manager);

	/**
	 * Default result creation; WaitItem overrides this to pair a prepare result with an actual
	 * result.
	 */
	@Override
	public ResultInstance createResult(ModelInstance modelInstance, boolean shallBeSent) {
		return new ResultInstance(this, modelInstance, shallBeSent);
	}    
}
