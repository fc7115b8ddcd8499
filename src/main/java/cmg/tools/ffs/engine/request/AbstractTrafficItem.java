/*
 * Adds to the base item the state a traffic item carries: output variables, result assertions, the
 * plugin name and the request data. Each output variable is stored twice, in a concurrent map
 * keyed by source and in a KeyTree, and addOutputVariable keeps both in step. The getters return
 * the live collections rather than copies, so callers that change them change the item's own
 * state.
 */
package cmg.tools.ffs.engine.request;

import cmg.tools.ffs.engine.model.Model;
import cmg.tools.ffs.engine.repository.OutputVariable;
import cmg.tools.ffs.engine.result.assertion.ResultAssert;
import cmg.tools.ffs.util.KeyTree;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractTrafficItem extends AbstractItem implements TrafficItem {

    /**
     * Flat lookup by source string, read by getOutputVariables and outputVariableExists.
     */
    private ConcurrentHashMap<String, OutputVariable> outputVariables = new ConcurrentHashMap<>();
    /**
     * Holds the same entries as outputVariables; only addOutputVariable writes to both, so adding
     * directly to either returned collection makes them differ.
     */
    private KeyTree<OutputVariable> keyTree = new KeyTree<>();
    /**
     * Assertions kept in the order they were added.
     */
    private List<ResultAssert> asserts = new LinkedList<>();
    
    /**
     * Plugin used when none is configured; setPluginName ignores null, so this value then stays.
     */
    protected String pluginName = "default";
    protected RequestData data;
    

    public AbstractTrafficItem(final Model model, final ItemGroup group, final int requestId) {
        super(model, group, requestId);
    }

    /* (non-Javadoc)
     * @see cmg.tools.ffs.engine.request.TrafficItem#addOutputVariable(java.lang.String, cmg.tools.ffs.engine.repository.OutputVariable)
     */
    @Override
    public void addOutputVariable(String src, OutputVariable outputVariable) {
        // A repeated src replaces the earlier variable in the map.
        outputVariables.put(src, outputVariable);
        keyTree.put(src, outputVariable);
    }

    /* (non-Javadoc)
     * @see cmg.tools.ffs.engine.request.TrafficItem#getOutputVariables()
     */
    @Override
    public Map<String, OutputVariable> getOutputVariables() {
        return outputVariables;
    }

    /* (non-Javadoc)
     * @see cmg.tools.ffs.engine.request.TrafficItem#outputVariableExists(java.lang.String)
     */
    @Override
    public boolean outputVariableExists(String key) {
        return outputVariables.containsKey(key);
    }

    /* (non-Javadoc)
     * @see cmg.tools.ffs.engine.request.TrafficItem#getOutputVariablesKeyTree()
     */
    @Override
    public KeyTree<OutputVariable> getOutputVariablesKeyTree() {
        return keyTree;
    }

    
    /* (non-Javadoc)
     * @see cmg.tools.ffs.engine.request.TrafficItem#setPluginName(java.lang.String)
     */
    @Override
    public void setPluginName(String pluginName) {
        if (pluginName == null) { return; }
        
        this.pluginName = pluginName;
    }
    
    /* (non-Javadoc)
     * @see cmg.tools.ffs.engine.request.TrafficItem#getPluginName()
     */
    @Override
    public String getPluginName() {
        return pluginName;
    }


    /* (non-Javadoc)
     * @see cmg.tools.ffs.engine.request.TrafficItem#addAssert(cmg.tools.ffs.engine.result.assertion.ResultAssert)
     */
    @Override
    public void addAssert(ResultAssert resultAssert) {
        // Rejecting null means later iteration over asserts never meets a null entry.
        if (resultAssert == null) { throw new IllegalArgumentException("null not allowed"); }
        
        asserts.add(resultAssert);
    }

    /* (non-Javadoc)
     * @see cmg.tools.ffs.engine.request.TrafficItem#getAsserts()
     */
    @Override
    public List<ResultAssert> getAsserts() {
        return asserts;
    }
    

    /* (non-Javadoc)
     * @see cmg.tools.ffs.engine.request.TrafficItem#setData(cmg.tools.ffs.engine.request.RequestData)
     */
    @Override
    public void setData(RequestData data) {
        this.data = data;
    }

    /* (non-Javadoc)
     * @see cmg.tools.ffs.engine.request.TrafficItem#getData()
     */
    @Override
    public RequestData getData() {
        // Creates an empty RequestData on first use, so callers such as Request.createItemData can
        // iterate without a null check; setData(null) sends the next call back down this path.
        if (data == null) {
            data = new RequestData();
        }
        return data;
    }
}
