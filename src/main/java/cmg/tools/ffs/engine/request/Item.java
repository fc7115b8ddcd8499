/*
 * Contract for one step of a scenario. It covers configuration accessors fed from string values,
 * naming and grouping, a process step that runs the item against a result, and creation of that
 * result for a model instance. ITEM_TYPE marks items as outgoing or not and says whether their run
 * time counts.
 */
package cmg.tools.ffs.engine.request;

import cmg.tools.ffs.engine.ManagerV3;
import cmg.tools.ffs.engine.model.Model;
import cmg.tools.ffs.engine.model.ModelInstance;
import cmg.tools.ffs.engine.repository.RepositoryStringData;
import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.engine.result.ResultInstance;

public interface Item {

    int getID();

    RepositoryStringData getRepeats();

    void setRepeats(RepositoryStringData repeatData);

    RepositoryStringData getDelayData();

    void setDelay(RepositoryStringData delayData);

    int getParentCondition();

    void setParentCondition(String parentCondition);

    int getParentRequestID();

    /**
     * Declares the NumberFormatException that a non-numeric ID can raise.
     */
    void setParentRequestID(String parentRequestID) throws NumberFormatException;

    void setTimeout(String timeout);

    long getTimeout();

    ITEM_TYPE getRequestType();

    void setRequestType(ITEM_TYPE type);

    String getName();

    Model getModel();

    ItemGroup getGroup();

    void setPrevCondition(String prevCond);

    Result.CodeTypes getPrevCondition();

    void setExpectedResult(String expectedResult);

    Result.CodeTypes getExpectedResult();

    void setWaitPrepare(String nodeValue);

    int getWaitPrepare();
    
    void process(final ResultInstance result, final boolean shallLogDataInOut, final ManagerV3 manager);
    
    ResultInstance createResult(final ModelInstance modelInstance, final boolean shallBeSent);

	boolean isRepeatGreaterThenOne();
    
    /**
     * Each constant fixes two flags: whether the item sends traffic (only OUT_SYNC and OUT_ASYNC),
     * and whether run time is included (all except PAUSE and PROCESSING).
     */
    public static enum ITEM_TYPE {
        OUT_SYNC(true, true),
        OUT_ASYNC(true, true),
        WAIT(false, true),
        PAUSE(false, false),
        PROCESSING(false, false);

        private final boolean isOutgoing;
        private final boolean includeRunTime;

        ITEM_TYPE(boolean isOutgoing, boolean includeRunTime) {
            this.isOutgoing = isOutgoing;
            this.includeRunTime = includeRunTime;
        }

        public boolean isOutgoing() {
            return isOutgoing;
        }

        public boolean isIncludeRunTime() {
            return includeRunTime;
        }

    }    
}
