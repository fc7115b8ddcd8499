/*
 * Builds test models from an FFS XML configuration document. process finds the single /FFS/Models
 * element and walks each Model, its Group, Item and Script children. From these it creates Model,
 * ItemGroup, Request and ScriptItem objects through the manager's model and repository handlers.
 * Item attributes and Data, Out and Assert children become repository data, output variables and
 * assertions on each request. After parsing, it checks parent-request rules per model, expands
 * WAIT items that carry a waitPrepare value into a prepare/actual pair, and logs the layout at
 * FINE. Every method is static and reads the manager and logger that process stores, so process is
 * the entry point.
 */
package cmg.tools.ffs.configuration.v3;

import cmg.tools.ffs.engine.ManagerV3Interface;
import cmg.tools.ffs.engine.model.Model;
import cmg.tools.ffs.engine.repository.OutputVariable;
import cmg.tools.ffs.engine.repository.Repository;
import cmg.tools.ffs.engine.repository.RepositoryData;
import cmg.tools.ffs.engine.repository.RepositoryStringData;
import cmg.tools.ffs.engine.request.Item;
import cmg.tools.ffs.engine.request.ItemGroup;
import cmg.tools.ffs.engine.request.Request;
import cmg.tools.ffs.engine.request.RequestData;
import cmg.tools.ffs.engine.request.TrafficItem;
import cmg.tools.ffs.engine.request.WaitItem;
import cmg.tools.ffs.engine.result.assertion.AssertFactory;
import cmg.tools.ffs.engine.result.assertion.ResultAssert;
import cmg.tools.ffs.engine.scriptitem.ScriptItem;
import cmg.tools.ffs.util.FileLoader;
import cmg.tools.ffs.util.xmlhelper.NodeListIterator;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ParserModelHandler {

  /**
   * Shared by every helper. Assigned at the start of process, so helpers must not be called before
   * it.
   */
  private static Logger logger;
  private static ManagerV3Interface manager;

  /**
   * XML attribute names read from Model, Group and Item elements. Lookups through getNamedItem are
   * case-sensitive.
   */
  private static final String NAME = "name";
  private static final String VALUE = "value";
  private static final String DATATYPE = "datatype";
  private static final String REPEAT = "repeat";
  private static final String DELAY = "delay";
  private static final String PARENT_REQUEST = "parent_request";
  private static final String PARENT_CONDITION = "parent_condition";
  private static final String TIMEOUT = "timeout";
  private static final String TYPE = "type";
  private static final String PLUGIN = "plugin";
  private static final String EXPECTED = "expectedResult";
  private static final String PREV_CONDITION = "prevCondition";
  private static final String WAIT_PREPARE = "waitPrepare";
  private static final String FFS_MODELS = "/FFS/Models";

  // Output variables
  private static final String KEY_ITEM_OUT_VARIABLE = "variable";
  private static final String KEY_ITEM_OUT_SRC = "src";
  private static final String KEY_ITEM_OUT_PATTERN = "pattern";

  // Asserts
  private static final String KEY_ITEM_ASSERT_EXPECTED = "expected";
  private static final String KEY_ITEM_ASSERT_DATATYPE = "datatype";
  private static final String KEY_ITEM_ASSERT_TYPE = "type";

  // Model logging
  private static final String LOG = "logLevel";

  /**
   * Parses the whole document, then validates and rewrites the models the manager now holds.
   * checkParentAndConditions runs before postProcessing, so parent IDs are checked against item
   * positions before WAIT items are expanded.
   */
  public static void process(ManagerV3Interface theManager, Document document, Logger theLogger)
      throws Exception {

    XPathFactory factory = XPathFactory.newInstance();
    XPath xpath = factory.newXPath();

    ParserModelHandler.logger = theLogger;
    manager = theManager;

    NodeList nodelist = (NodeList) xpath.evaluate(FFS_MODELS, document, XPathConstants.NODESET);
    if (null != nodelist) {
      // Zero or several Models elements both fail here. Only a null node list skips parsing and
      // goes straight to validation.
      if (nodelist.getLength() != 1) {
        throw new ParseException("One and Only 1 models tag is must exist.");
      }
      Node models = nodelist.item(0);
      processModels(models);

    }
    checkParentAndConditions();
    postProcessing();
    debugLogAllModels();
  }


  /**
   * Each direct child must be a Model element; any other element fails the whole parse. A
   * RuntimeException from a model, such as an unknown item type, is rewrapped with the offending
   * node so the caller only sees ParseException.
   */
  private static void processModels(Node models) throws ParseException {
    NodeList modelsChildren = models.getChildNodes();
    for (Node child : new NodeListIterator(modelsChildren, Node.TEXT_NODE, Node.COMMENT_NODE)) {
      if ("Model".equalsIgnoreCase(child.getNodeName())) {
        try {
          processModel(child);
        } catch (RuntimeException e) {
          throw new ParseException("Got exception when parsing Model tag: " + child, e);
        }
      } else {
        throw new ParseException("Node can only be of Model type: " + child);
      }
    }
  }

  /**
   * Every model gets the LOCAL-scope repository from the repository handler. The returned model is
   * not used by processModels.
   */
  private static Model processModel(Node modelNode) throws ParseException {
    logger.fine("*** Creating MODEL...");
    Model model = manager.getModelHandler().getNewModel();

    Repository repository =
        manager.getRepositoryHandler().getRepository(Repository.ScopeType.LOCAL);
    logger.finest("*** Linking Model with local repository..." + repository);
    model.setRepository(repository);

    // Consecutive Item and Script elements written directly under Model share one implicit group,
    // created lazily on the first such element. A Group element resets it, so Item, Item, Group,
    // Item yields three groups: the implicit one with two items, the explicit one, and a new
    // implicit one with one item.
    ItemGroup unGroupedItemGroup = null;

    final String name = getAttribute(NAME, modelNode, null);
    if (name == null) {
      throw new ParseException("'name' attribute is missing for model tag. " + modelNode);
    }
    model.setModelName(name);

    // May be null when the attribute is absent; no default is applied here.
    final String log = getAttribute(LOG, modelNode, null);
    model.setModelLogLevel(log);

    NodeList childNodes = modelNode.getChildNodes();
    for (Node child : new NodeListIterator(childNodes, Node.TEXT_NODE, Node.COMMENT_NODE)) {
      String nodeName = child.getNodeName();
      if ("Item".equalsIgnoreCase(nodeName)) {
        if (unGroupedItemGroup == null) {
          unGroupedItemGroup = createUnGroupedItemGroup(model);
        }
        processTrafficItem(child, model, unGroupedItemGroup);
      } else if ("Script".equalsIgnoreCase(nodeName)) {
        if (unGroupedItemGroup == null) {
          unGroupedItemGroup = createUnGroupedItemGroup(model);
        }
        processScript(child, model, unGroupedItemGroup);
      } else if ("Group".equalsIgnoreCase(nodeName)) {
        unGroupedItemGroup = null;
        processGroup(child, model);
      } else {
        throw new ParseException("Unsupported tag when processing Model: " + nodeName);
      }
    }
    return model;
  }

  private static ItemGroup createUnGroupedItemGroup(Model model) {
    logger.finest("Creating a new RequestGroup for Ungrouped Items.");
    ItemGroup group = new ItemGroup();
    model.addRequestGroup(group);
    return group;
  }

  /**
   * Explicit groups cannot nest: a Group child hits the unsupported-tag branch. The repeat string,
   * possibly null, is handed to the group unparsed.
   */
  private static void processGroup(Node groupNode, Model model) throws ParseException {
    logger.finest("Creating a new RequestGroup");
    ItemGroup group = new ItemGroup();
    model.addRequestGroup(group);

    final String repeat = getAttribute(REPEAT, groupNode, null);
    group.setRepeat(repeat);

    NodeList childNodes = groupNode.getChildNodes();
    for (Node child : new NodeListIterator(childNodes, Node.TEXT_NODE, Node.COMMENT_NODE)) {
      String nodeName = child.getNodeName();
      if ("Item".equalsIgnoreCase(nodeName)) {
        processTrafficItem(child, model, group);
      } else if ("Script".equalsIgnoreCase(nodeName)) {
        processScript(child, model, group);
      } else {
        throw new ParseException("Unsupported tag when processing Group: " + nodeName);
      }
    }
  }

  /**
   * The request is added to its group before its attributes are read, so its number comes from the
   * model's counter in document order. Scripts draw from that same counter.
   */
  private static void processTrafficItem(Node itemNode, Model model, ItemGroup group)
      throws ParseException {
    TrafficItem request = new Request(model.getNextRequestNumber(), model, group);
    group.addItem(request);

    RequestData requestdata = new RequestData();
    request.setData(requestdata);

    // Repeat defaults to "1" and delay to "0". Both are stored as Integer repository data, with
    // the raw text used as both the original and the current value.
    String repeat = getAttribute(REPEAT, itemNode, "1");
    RepositoryStringData repeatData = createRepositoryStringData(repeat, repeat,
        Repository.DataType.Integer.toString());
    request.setRepeats(repeatData);

    String delay = getAttribute(DELAY, itemNode, "0");
    RepositoryStringData delayData = createRepositoryStringData(delay, delay,
        Repository.DataType.Integer.toString());
    request.setDelay(delayData);

    String parentRequestId = getAttribute(PARENT_REQUEST, itemNode, null);
    request.setParentRequestID(parentRequestId);

    String parentCondition = getAttribute(PARENT_CONDITION, itemNode, null);
    request.setParentCondition(parentCondition);

    String timeout = getAttribute(TIMEOUT, itemNode, null);
    request.setTimeout(timeout);

    // The type text is upper-cased before enum lookup, so "in_sync" and "IN_SYNC" match the same
    // constant. An unknown name makes valueOf throw IllegalArgumentException, which processModels
    // rewraps.
    String type = getAttribute(TYPE, itemNode, Item.ITEM_TYPE.OUT_SYNC.toString());
    Item.ITEM_TYPE itemtype = Item.ITEM_TYPE.valueOf(type.toUpperCase());
    request.setRequestType(itemtype);

    String plugin = getAttribute(PLUGIN, itemNode, null);
    request.setPluginName(plugin);

    String expectedResult = getAttribute(EXPECTED, itemNode, null);
    request.setExpectedResult(expectedResult);

    String prevCondition = getAttribute(PREV_CONDITION, itemNode, null);
    request.setPrevCondition(prevCondition);

    String waitPrepare = getAttribute(WAIT_PREPARE, itemNode, null);
    request.setWaitPrepare(waitPrepare);

    for (Node child : new NodeListIterator(itemNode.getChildNodes(), Node.TEXT_NODE,
        Node.COMMENT_NODE)) {
      String childName = child.getNodeName();
      if ("Data".equalsIgnoreCase(childName)) {
        processItemData(child, request);
      } else if ("Out".equalsIgnoreCase(childName)) {
        processItemOutputVariable(child, request);
      } else if ("Assert".equalsIgnoreCase(childName)) {
        processItemAssert(child, request);
      } else {
        throw new ParseException("Unsupported child tag when processing Item: " + childName);
      }
    }
  }


  /**
   * The script text is the element's whole text content, and the engine defaults to "JavaScript".
   */
  private static void processScript(Node script, Model model, ItemGroup group) {
    ScriptItem scriptItem = createScriptItem(script, model, group);
    group.addItem(scriptItem);
  }


  /**
   * name, value and datatype may each be absent (null). A ParseException from data creation is
   * rewrapped with all three so the failing Data tag can be found.
   */
  private static void processItemData(Node child, TrafficItem request) throws ParseException {
    String name = getAttribute(NAME, child, null);
    String value = getAttribute(VALUE, child, null);
    String dataType = getAttribute(DATATYPE, child, null);

    try {
      RepositoryData data = createRepositoryData(value, dataType);
      final RequestData itemData = request.getData();
      itemData.add(name, data);
    } catch (ParseException e) {
      throw new ParseException("name='" + name + "' value='" + value + "' datatype='" + dataType
          + "'", e);
    }
  }

  private static void debugLogAllModels() {
    Level level = Level.FINE;
    if (!logger.isLoggable(level)) return;

    Set<Model> allModels = manager.getModelHandler().getAllModels();
    for (Model model : allModels) {
      debugModelInfo(model, level);
    }
  }

  /**
   * Each WAIT request with a nonzero waitPrepare is replaced in its group by two WaitItems: a
   * prepare item, built with a reference to the actual wait item, and the actual wait item placed
   * after the prepare item. A positive value counts back from the item's own index. A negative
   * value is a 1-based absolute position, so -1 means index 0.
   */
  private static void postProcessing() {
    Set<Model> allModels = manager.getModelHandler().getAllModels();
    for (Model model : allModels) {
      for (ItemGroup group : model.getGroups()) {
        List<Item> items = group.getItems();
        for (int i = 0; i < items.size(); i++) {
          if (items.get(i) instanceof TrafficItem) {
            TrafficItem item = (TrafficItem) items.get(i);
            int waitPrepare = item.getWaitPrepare();
            if (item.getRequestType() == Item.ITEM_TYPE.WAIT && waitPrepare != 0) {
              // Trace for [A,B,C,W] with W at i=3 and waitPrepare=2: removing W gives [A,B,C];
              // insertAt=1; i stays 3; the prepare item goes to 1, giving [A,P,B,C]; then i=4 and
              // the actual wait is appended, giving [A,P,B,C,W'].
              items.remove(i);
              int insertAt;
              if (waitPrepare > 0) {
                insertAt = i - waitPrepare;
              } else {
                insertAt = (-waitPrepare) - 1;
              }
              if (insertAt < 0) insertAt = 0;
              // The actual wait item must follow the prepare item, so i moves to insertAt when
              // the prepare slot is at or after the removed item's position.
              if (i <= insertAt) i = insertAt;
              WaitItem actualWaitItem = new WaitItem(item, null);
              WaitItem waitPrepareItem = new WaitItem(item, actualWaitItem);
              items.add(insertAt, waitPrepareItem);
              // i ends on the actual wait item, so the loop's own increment moves past both
              // inserted items and they are not expanded again.
              i++;
              items.add(i, actualWaitItem);
            }
          }
        }
      }
    }
  }

  /**
   * The script shares the model's item numbering with requests and receives the repository handler
   * so it can reach repository data.
   */
  private static ScriptItem createScriptItem(Node node, Model model, ItemGroup currentGroup) {
    String engineName = getAttribute("engine", node, "JavaScript");
    String textContent = node.getTextContent();
    return new ScriptItem(model.getNextRequestNumber(), manager.getRepositoryHandler(), model,
        currentGroup, engineName, textContent);
  }

  /**
   * For FileContent and XMLDocument, the value is a file path and the data becomes the file's
   * contents. originalData keeps the path as written. For other types, filename stays null and the
   * value is used as given.
   */
  private static RepositoryData createRepositoryData(String dataValue, String dataType)
      throws ParseException {
    String filename = null;
    String originalData = dataValue;
    if ("FileContent".equalsIgnoreCase(dataType) || "XMLDocument".equalsIgnoreCase(dataType)) {
      try {
        filename = dataValue;
        // A "./" prefix is resolved against the configuration file's directory when known. For
        // example, "./data/a.xml" with directory "/etc/ffs" becomes "/etc/ffs/data/a.xml".
        // Otherwise the prefix is only stripped, leaving a relative path.
        if (filename.startsWith("./")) {
          String configPath = manager.getConfigFileDirectory();
          if (configPath != null) {
            filename = configPath + "/" + filename.substring(2);
          } else {
            filename = filename.substring(2);
          }
        }
        dataValue = FileLoader.loadFile(filename);
      } catch (IOException e) {
        throw new ParseException("Could not read file contents into repository from file: "
            + filename, e);
      }
    }

    RepositoryData data;
    if ("XMLDocument".equalsIgnoreCase(dataType)) {
      try {
        // getBytes() encodes with the platform default charset before the XML data is built. The
        // file name is passed along for context.
        data =
            manager.getRepositoryHandler()
                .createRepositoryXmlData(dataValue.getBytes(), filename);
      } catch (Exception e) {
        throw new ParseException("Got exception while creating XML data for file:" + filename, e);
      }
      data.setOriginalData(originalData);
    } else {
      try {
        data = createRepositoryStringData(originalData, dataValue, dataType);
      } catch (Exception e) {
        throw new ParseException("Cannot set: " + dataValue + " " + e.getMessage(), e);
      }
    }
    return data;
  }

  /**
   * getDataType returns null when the name matches no Repository.DataType. The raw datatype string
   * is still recorded on the data.
   */
  private static RepositoryStringData createRepositoryStringData(String originalData,
      String dataValue, String dataType) throws ParseException {
    RepositoryStringData data =
        manager.getRepositoryHandler().createRepositoryData(dataValue, getDataType(dataType));
    data.setDataType(dataType);
    data.setOriginalData(originalData);
    return data;
  }

  /**
   * variable and src are required, pattern is optional. The result is stored on the request under
   * its src.
   */
  private static void processItemOutputVariable(Node node, TrafficItem request) {
    final NamedNodeMap attributes = node.getAttributes();

    String variable = getAttribute(KEY_ITEM_OUT_VARIABLE, attributes);
    if (variable == null) {
      throw new IllegalArgumentException("Out tag is missing 'variable'.");
    }

    String src = getAttribute(KEY_ITEM_OUT_SRC, attributes);
    if (src == null) {
      throw new IllegalArgumentException("Out tag is missing 'src'.");
    }

    String pattern = getAttribute(KEY_ITEM_OUT_PATTERN, attributes);

    // The list is split on commas without trimming, so "a, b" looks up " b" with its leading
    // space. Each name is resolved to an ID, and lazy loading is tried before the Out tag is
    // rejected.
    String[] variables = variable.split(",");
    List<Long> moduleids = new LinkedList<Long>();
    for (String v : variables) {
      Long moduleid = manager.getRepositoryHandler().lookupId(v);
      if (moduleid == null) {
        // Not defined yet, let the repository create it lazily.
        moduleid = manager.getRepositoryHandler().lazyLoading(v);
      }
      if (moduleid == null) {
        throw new RuntimeException(
            "Variable: '"
                + v
                + "' is not defined, but is wanted in Out tag.");
      }
      moduleids.add(moduleid);
    }

    OutputVariable outputVariable = new OutputVariable(src, moduleids, pattern);
    request.addOutputVariable(src, outputVariable);
  }

  /**
   * expected is required. datatype defaults to "String" and type to "plain". Because the expected
   * value goes through createRepositoryData, a FileContent or XMLDocument datatype loads it from a
   * file.
   */
  private static void processItemAssert(Node node, TrafficItem request) throws ParseException {
    final NamedNodeMap attributes = node.getAttributes();

    String expected = getAttribute(KEY_ITEM_ASSERT_EXPECTED, attributes);
    if (expected == null) {
      throw new RuntimeException("Nested 'expected' not supported yet!");
    }

    String datatype =
        getAttribute(KEY_ITEM_ASSERT_DATATYPE, attributes, "String");

    String type = getAttribute(KEY_ITEM_ASSERT_TYPE, attributes, "plain");
    // All attributes, including expected, datatype and type, are handed to the factory. This lets
    // assertion types read their own extra attributes.
    Map<String, String> attributesMap = getAttributesAsMap(attributes);
    
    RepositoryData expectedData = createRepositoryData(expected, datatype);
    ResultAssert resultAssert = AssertFactory.createAssert(type, expectedData, attributesMap);
    // A null from the factory means no assertion matched the type. It is reported with the three
    // values that drove the choice.
    if (resultAssert == null) {
      throw new ParseException("Unable to create assertion based on: " + "type='" + type
          + "' datatype='" + datatype + "' expected='" + expected + "'");
    }

    request.addAssert(resultAssert);

  }

  private static Map<String, String> getAttributesAsMap(NamedNodeMap attributes) {
    Map<String, String> map = new HashMap<String, String>();
    // NamedNodeMap is not a java.util.Map, so copy the entries over
    for (int i = 0; i < attributes.getLength(); i++) {
      final Node item = attributes.item(i);
      final String nodeName = item.getNodeName();
      final String nodeValue = item.getNodeValue();
      map.put(nodeName, nodeValue);
    }

    return map;
  }

  /**
   * Returns the default when the element has no attributes at all or lacks this one. A present but
   * empty attribute returns "", not the default.
   */
  private static String getAttribute(String key, Node node, String defaultValue) {
    if (node.hasAttributes()) {
      return getAttribute(key, node.getAttributes(), defaultValue);
    }
    return defaultValue;
  }

  private static String getAttribute(String key, NamedNodeMap attributes) {
    return getAttribute(key, attributes, null);
  }

  private static String getAttribute(String key, NamedNodeMap attributes, String defaultValue) {
    Node node = attributes.getNamedItem(key);
    if (node == null) {
      return defaultValue;
    }
    // Any named item that is not an Attr is rejected rather than converted to text.
    if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
      Attr attr = (Attr) node;
      return attr.getValue();
    } else {
      throw new IllegalArgumentException("node is not a attribute.");
    }
  }

  /**
   * Linear scan with a case-sensitive match on the enum's toString. For example, "integer" matches
   * nothing when the constant prints as "Integer". A null or unknown name yields null.
   */
  private static Repository.DataType getDataType(String datatype) {
    Repository.DataType dataType = null;
    Repository.DataType[] datatypes = Repository.DataType.values();
    for (Repository.DataType theType : datatypes) {
      if (theType.toString().equals(datatype)) {
        dataType = theType;
        break;
      }
    }
    return dataType;
  }

  /***********************************************************************
   * Logging
   **********************************************************************/

  private static void debugModelInfo(Model modelToLog, Level level) {
    // Groups with more than one item are wrapped in GROUP markers and their items indented by two
    // spaces. A single-item group prints only its ITEM block without indentation.
    StringBuilder stringBuilder = new StringBuilder();

    stringBuilder.append("*** MODEL layout\n");
    stringBuilder.append("Name:                ");
    stringBuilder.append(modelToLog.getModelName());
    stringBuilder.append("\n\n");
    for (ItemGroup g : modelToLog.getGroups()) {
      Collection<Item> items = g.getItems();
      String indent = "";
      if (items.size() > 1) {
        stringBuilder.append("-~-~ GROUP begin -~-~\n");
        indent = "  ";
      }
      for (Item item : items) {
        stringBuilder.append(indent);
        stringBuilder.append("-~-~ ITEM begin -~-~\n");

        stringBuilder.append(indent);
        stringBuilder.append("ID:                  ");
        stringBuilder.append(item.getID());
        stringBuilder.append("\n");

        stringBuilder.append(indent);
        stringBuilder.append("Type:                ");
        stringBuilder.append(item.getRequestType());
        stringBuilder.append("\n");

        stringBuilder.append(indent);
        stringBuilder.append("Repeat (times):      ");
        stringBuilder.append(item.getRepeats());
        stringBuilder.append("\n");

        stringBuilder.append(indent);
        stringBuilder.append("Delay (ms):          ");
        stringBuilder.append(item.getDelayData());
        stringBuilder.append("\n");

        stringBuilder.append(indent);
        stringBuilder.append("Timeout (ms):        ");
        stringBuilder.append(item.getTimeout());
        stringBuilder.append("\n");

        stringBuilder.append(indent);
        stringBuilder.append("Parent Request (ID): ");
        stringBuilder.append(item.getParentRequestID());
        stringBuilder.append("\n");

        stringBuilder.append(indent);
        stringBuilder.append("Parent Condition:    ");
        stringBuilder.append(item.getParentCondition());
        stringBuilder.append("\n");

        stringBuilder.append(indent);
        stringBuilder.append("-~-~ ITEM end -~-~\n\n");
      }
      if (items.size() > 1) {
        stringBuilder.append("-~-~ GROUP end -~-~\n");
      }

    }
    logger.log(level, stringBuilder.toString());
  }

  /**
   * Enforces three rules for an item with a parent: the parent's group must not repeat more than
   * once, the parent itself must not repeat more than once, and the parent must not be OUT_ASYNC.
   * Only parent IDs greater than zero are checked.
   */
  private static void checkParentAndConditions() throws ParseException {
    Set<Model> models = manager.getModelHandler().getAllModels();
    for (Model model : models) {
      // Item IDs are numbered from 0 in each model, so the lookup lists start anew per model.
      List<Item> requestTempIds = new LinkedList<Item>();
      List<ItemGroup> requestsGroup = new LinkedList<ItemGroup>();
      int id = 0;
      for (ItemGroup group : model.getGroups()) {
        for (Item item : group.getItems()) {
          // Position in these lists equals the item's running index across all groups of the
          // model. They hold only the items seen so far, so a parent must come before its child; a
          // later parent makes get throw IndexOutOfBoundsException.
          requestTempIds.add(id, item);
          requestsGroup.add(id++, group);

          if (item.getParentRequestID() > 0) {
            // Look up the parent request and the group it belongs to.
            Item parentRequest = requestTempIds.get(item.getParentRequestID());
            ItemGroup parentsGroup = requestsGroup.get(item.getParentRequestID());

            if (parentsGroup.getRepeat() > 1) {
              throw new ParseException("Request with ID '" + item.getID()
                  + "' has a parent with ID '" + item.getParentRequestID()
                  + "' which belongs to a Group "
                  + "that has repeat > 1, not allowed when using parent conditions.");
            }

            // If the parrent request has a repeat value larger then 1, that
            // operation is not allowed.
            if (parentRequest.isRepeatGreaterThenOne()) {
              throw new ParseException("Request with ID '" + item.getID()
                  + "' has a parent with ID '" + item.getParentRequestID()
                  + "' which has repeat > 1, not allowed when using parent conditions.");
            }
            // The constant is the receiver of equals, so a null request type on the parent fails
            // the comparison instead of throwing.
            if (Item.ITEM_TYPE.OUT_ASYNC.equals(parentRequest.getRequestType())) {
              throw new ParseException("Request with ID '" + item.getID()
                  + "' has a parent with ID '" + item.getParentRequestID()
                  + "' which is asynchronous, not allowed when using parent conditions.");
            }
          }
        }
      }
    }
  }


}
