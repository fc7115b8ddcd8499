/*
 * Extends Item with what traffic steps need: output variables by source key and as a KeyTree,
 * result assertions, and the plugin that carries the traffic. It also adds the request data and
 * flags saying whether output values and assertions are analysed.
 */
package cmg.tools.ffs.engine.request;

import cmg.tools.ffs.engine.repository.OutputVariable;
import cmg.tools.ffs.engine.result.assertion.ResultAssert;
import cmg.tools.ffs.util.KeyTree;

import java.util.List;
import java.util.Map;

public interface TrafficItem extends Item {

    void addOutputVariable(String src, OutputVariable outputVariable);

    Map<String, OutputVariable> getOutputVariables();

    boolean outputVariableExists(String key);

    KeyTree<OutputVariable> getOutputVariablesKeyTree();

    /**
     * Change plugin from default, null values are ignored.
     * @param pluginName
     */
    void setPluginName(String pluginName);

    String getPluginName();

    void addAssert(ResultAssert resultAssert);

    List<ResultAssert> getAsserts();

    void setData(RequestData data);

    RequestData getData();
    boolean doOutputValuesAnalyzation();
    boolean doAssertionAnalyzation();
}
