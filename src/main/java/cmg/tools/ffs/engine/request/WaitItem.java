/*
 * Wraps a TrafficItem so a wait step can be split into a prepare item and an actual item sharing
 * one model instance. The prepare item, built with a reference to the actual item, creates both
 * results and stores them in the model instance's arbitrary data under keys derived from the
 * wrapped item's hash code. On process it runs the wrapped item against the actual result, then
 * reports itself OK. The actual item later fetches the stored result instead of creating one, and
 * does nothing in process. Traffic calls delegate to the wrapped item.
 */
package cmg.tools.ffs.engine.request;

import cmg.tools.ffs.engine.ManagerV3;
import cmg.tools.ffs.engine.model.ModelInstance;
import cmg.tools.ffs.engine.repository.OutputVariable;
import cmg.tools.ffs.engine.result.ResultInstance;
import cmg.tools.ffs.engine.result.assertion.ResultAssert;
import cmg.tools.ffs.util.ExtendedConcurrentHashMap;
import cmg.tools.ffs.util.KeyTree;

import java.util.List;
import java.util.Map;

/**
 * This instance wraps an {@link TrafficItem}
 * 
 */

public class WaitItem extends AbstractItem implements TrafficItem {

	private final TrafficItem item;
	private String prepareKey;
	private String actualKey;
	private final WaitItem actualWaitItem;

	/**
	 * Create a wait item; it is a prepare item when an actual wait item is given.
	 * 
	 * @param item the wrapped item
	 * @param actualWaitItem the actual wait item, or null for the actual item itself
	 */
	public WaitItem(final TrafficItem item, final WaitItem actualWaitItem) {
		super(item.getModel(), item.getGroup(), item.getID());

		this.item = item;
		this.actualWaitItem = actualWaitItem;
		// The keys depend only on the wrapped item's hash code, so the prepare and actual wrappers
		// of the same item meet in the same arbitrary-data entries of a model instance.
		prepareKey = "prepareResult." + item.hashCode();
		actualKey = "actualResult." + item.hashCode();

		// Configuration is copied once at construction, so later changes to the wrapped item's
		// settings are not seen, while traffic data stays delegated.
		copyProperties();
	}

	private void copyProperties() {
		repeatData = item.getRepeats();
		// The prepare item leaves delayData null; only the actual item carries the wrapped item's
		// delay.
		if (!isPrepare()){
			delayData = item.getDelayData();
		}
		
		timeout = item.getTimeout();
		requestType = item.getRequestType();
		parentRequestID = item.getParentRequestID();
		parentCondition = item.getParentCondition();
		prevCondition = item.getPrevCondition();
		expectedResult = item.getExpectedResult();
		waitPrepare = item.getWaitPrepare();		
	}

	private boolean isPrepare() {
		return actualWaitItem != null;
	}

	@Override
	public ResultInstance createResult(ModelInstance modelInstance, boolean shallBeSent) {

		final ExtendedConcurrentHashMap<String, Object> arbitraryData = modelInstance.getArbitraryData();

		// Creating the prepare result also creates and stores the actual result, so createResult
		// on the prepare item must run before createResult on the actual item for the same model
		// instance.
		if (isPrepare()) {
			final ResultInstance prepareResult = new ResultInstance(this, modelInstance, shallBeSent);
			final ResultInstance actualResult = new ResultInstance(actualWaitItem, modelInstance, shallBeSent);

			arbitraryData.put(prepareKey, prepareResult);
			arbitraryData.put(actualKey, actualResult);

			return prepareResult;
		}

		// Else the actual result was stored in the arbitrary data by the prepare item.
		final ResultInstance actualResult = (ResultInstance) arbitraryData.get(actualKey);
		// The stored actual result is reused with the caller's shallBeSent flag, which replaces
		// the value given when the prepare item created it.
		actualResult.setShallBeSent(shallBeSent);

		return actualResult;

	}

	@Override
	public void process(ResultInstance prepareResult, final boolean shallLogDataInOut, final ManagerV3 manager) {
		final ModelInstance modelInstance = prepareResult.getModelInfo();
		final ExtendedConcurrentHashMap<String, Object> arbitraryData = modelInstance.getArbitraryData();

		// Only the prepare item does work. It processes the wrapped item with the actual result
		// (for a Request of type WAIT this registers it with the plugin), then reports itself OK
		// at once, so the prepare step completes without waiting for the awaited traffic.
		if (isPrepare()) {
			final ResultInstance actualResult = (ResultInstance) arbitraryData.get(actualKey);
			item.process(actualResult, shallLogDataInOut, manager);
			prepareResult.markAsOK("Prepare done");
			manager.getResultManager().reportResult(prepareResult);
		} 
	}

	@Override
	public void setData(RequestData data) {
		item.setData(data);
	}

	@Override
	public RequestData getData() {
		return item.getData();
	}

	@Override
	public String toString() {
		return "WaitFor-" + item.toString() + "{prepare:" + isPrepare() + "}";
	}

	@Override
	public void addOutputVariable(String src, OutputVariable outputVariable) {
		item.addOutputVariable(src, outputVariable);
	}

	@Override
	public Map<String, OutputVariable> getOutputVariables() {
		return item.getOutputVariables();
	}

	@Override
	public boolean outputVariableExists(String key) {
		return item.outputVariableExists(key);
	}

	@Override
	public KeyTree<OutputVariable> getOutputVariablesKeyTree() {
		return item.getOutputVariablesKeyTree();
	}

	@Override
	public void setPluginName(String pluginName) {
		item.setPluginName(pluginName);
	}

	@Override
	public String getPluginName() {
		return item.getPluginName();
	}

	@Override
	public void addAssert(ResultAssert resultAssert) {
		item.addAssert(resultAssert);
	}

	@Override
	public List<ResultAssert> getAsserts() {
		return item.getAsserts();
	}

	/**
	 * Prepare results carry no traffic of their own, so output values and assertions are analysed
	 * only on the actual result.
	 */
	@Override
	public boolean doOutputValuesAnalyzation() {
		return !isPrepare();
	}

	@Override
	public boolean doAssertionAnalyzation() {
		return !isPrepare();
	}
}
