/*
 * Reads a version-2 FFS XML configuration and rebuilds it on a ManagerV2 as one TS holding one TC
 * holding one TG. The constructor parses the manager's config file once, and prepareLogging and
 * load then query that document with XPath. load fills a global repository and a local child of
 * it, and turns plugin arguments into string repository data. It also gives each request
 * MigrationRepositoryData that keep each Data element's raw value and type. Recursive walkers
 * first gather the attributes of an element and of its descendants into a flat map, which is then
 * interpreted.
 */
package cmg.tools.ffs.configuration.v2;

import cmg.tools.ffs.configuration.ConfigurationParser;
import cmg.tools.ffs.engine.ManagerWithConfigFile;
import cmg.tools.ffs.engine.archaic.ManagerV2;
import cmg.tools.ffs.engine.archaic.MigrationRequest;
import cmg.tools.ffs.engine.archaic.TC;
import cmg.tools.ffs.engine.archaic.TG;
import cmg.tools.ffs.engine.archaic.TS;
import cmg.tools.ffs.engine.repository.Repository;
import cmg.tools.ffs.engine.repository.RepositoryData;
import cmg.tools.ffs.engine.repository.RepositoryNode;
import cmg.tools.ffs.engine.repository.RepositoryStringData;
import cmg.tools.ffs.engine.repository.module.AbstractRepositoryModule;
import cmg.tools.ffs.engine.request.RequestData;
import cmg.tools.ffs.util.FileLoader;
import cmg.tools.ffs.util.XMLParser;

import com.sun.org.apache.xerces.internal.dom.CoreDocumentImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ParserV2 implements ConfigurationParser {

    private Logger logger;
    private ManagerV2 manager;
    private XMLParser xmlParser;
    private XPath xpath;
    /**
     * Logging settings stay empty or false until prepareLogging runs, and snapshotTime stays 0
     * until load runs.
     */
    private String logPath = "";
    private int snapshotTime = 0;
    private boolean logDebug = false;
    private boolean logStatistics = false;
    private boolean logRequestResponse = false;

    /**
     * Set in load to "TS", "TC" or "TG" followed by the object's ID, before requests are read, so
     * each request log line shows the full path.
     */
    private String tsName = "";
    private String tcName = "";
    private String tgName = "";

    public ParserV2(Logger logger, ManagerWithConfigFile manager) throws Exception {

        this.logger = logger;
        // Throws ClassCastException unless the manager is a ManagerV2. The config file is then
        // read and parsed once, and every later XPath query runs on that one document.
        this.manager = (ManagerV2) manager;

        xmlParser = new XMLParser(FileLoader.loadFile(manager.getConfigFile()).getBytes());
        this.xpath = xmlParser.getXPath();
    }

    /**
     * A missing attribute evaluates to an empty string, so the path becomes "" in that case. Each
     * flag is true only for the exact text "true"; "TRUE" or "1" leave it false.
     */
    @Override
    public void prepareLogging() throws Exception {

        Document document = xmlParser.getDocument();

        this.logPath = xpath.evaluate("/FFS/Logging/@path", document);
        this.logDebug = xpath.evaluate("/FFS/Logging/@debugLogging", document).equals("true");
        this.logStatistics = xpath.evaluate("/FFS/Logging/@statistics", document).equals("true");
        this.logRequestResponse = xpath.evaluate("/FFS/Logging/@logDataInOut", document).equals("true");
    }

    /**
     * Steps run in a fixed order: repositories, then TS, TC and TG with their names, then plugin
     * and requests. Requests need those names and the TG's thread count to be set first.
     */
    @Override
    public void load() throws Exception {

        Document document = xmlParser.getDocument();

        // Required: when the attribute is absent XPath yields "", so Integer.parseInt throws
        // NumberFormatException and load stops before anything is built.
        this.snapshotTime = Integer.parseInt(xpath.evaluate("/FFS/Logging/@snapshotTime", document));

        processRepositories(document);

        TS ts = manager.createTS();
        this.tsName = "TS" + ts.getID();
        logger.fine("*** " + this.tsName + " Created");

        TC tc = ts.createTC();
        this.tcName = "TC" + tc.getID();
        logger.fine("*** " + this.tsName + " > " + this.tcName + " Created");

        TG tg = tc.createTG();
        this.tgName = "TG" + tg.getID();
        logger.fine("*** " + this.tsName + " > " + this.tcName + " > " + this.tgName + " Created");

        String tgThreads = xpath.evaluate("/FFS/Plugin/ThreadGroup/@threads", document);
        String tgRepeat = xpath.evaluate("/FFS/Plugin/ThreadGroup/@repeat", document);
        String tgDelay = xpath.evaluate("/FFS/Plugin/ThreadGroup/@delay", document);
        // An empty string means the attribute is absent, so the TG keeps its current value;
        // present values are handed over as text.
        if (tgThreads.length() > 0) {
            tg.setThreads(tgThreads);
        }
        if (tgRepeat.length() > 0) {
            tg.setRepeats(tgRepeat);
        }
        if (tgDelay.length() > 0) {
            tg.setDelay(tgDelay);
        }

        processPlugin(document, ts, tg);

        processRequests(document, ts, tg);

    }

    /**
     * Builds GLOBAL and then LOCAL, each from an optional import file followed by inline Variable
     * elements. A failed import is logged and the inline variables still load; a bad variable is
     * logged and skipped.
     */
    private void processRepositories(Document document) throws Exception {

        logger.fine("*** Loading GLOBAL repository...");
        Repository repositoryGlobal = new Repository(manager.getRepository().getRepositoryHandler(), Repository.ScopeType.GLOBAL);
        String repositoryGlobalImportPath = xpath.evaluate("/FFS/Repository/Global/@import", document);
        if (repositoryGlobalImportPath.length() > 0) {
            logger.fine("*** Importing variables from file...");
            try {
                repositoryGlobal.load(repositoryGlobalImportPath, Repository.ScopeType.GLOBAL);
                logger.fine("*** Import success!");
            } catch (Exception e) {
                logger.warning("Failed to import variables from file: " + repositoryGlobalImportPath + " due: " + e.getMessage());
            }
        }
        NodeList nodelist = (NodeList) xpath.evaluate("/FFS/Repository/Global/Variable", document, XPathConstants.NODESET);
        if (null != nodelist) {
            for (int i = 0; i < nodelist.getLength(); i++) {
                // A fresh map for each Variable keeps entries from different elements from mixing.
                Map<String, String> nodeMap = new HashMap<>();
                processNode(nodelist.item(i), nodeMap);
                try {
                    processRepositoryMap(nodeMap, Repository.ScopeType.GLOBAL, repositoryGlobal);
                } catch (Exception e) {
                    logger.warning(e.getMessage());
                }
            }
        }
        logger.fine("*** GLOBAL repository loaded!");

        logger.fine("*** Loading LOCAL repository...");
        Repository repositoryLocal = new Repository(manager.getRepository().getRepositoryHandler(), Repository.ScopeType.LOCAL);
        // LOCAL gets GLOBAL as its parent before anything is loaded into it, so GLOBAL has to be
        // built first.
        repositoryLocal.setParent(repositoryGlobal);
        String repositoryLocalImportPath = xpath.evaluate("/FFS/Repository/Local/@import", document);
        if (repositoryLocalImportPath.length() > 0) {
            logger.fine("*** Importing variables from file...");
            try {
                repositoryLocal.load(repositoryLocalImportPath, Repository.ScopeType.LOCAL);
                logger.fine("*** Import success!");
            } catch (Exception e) {
                logger.warning("Failed to import variables due: " + e.getMessage());
            }
        }
        nodelist = (NodeList) xpath.evaluate("/FFS/Repository/Local/Variable", document, XPathConstants.NODESET);
        if (null != nodelist) {
            for (int i = 0; i < nodelist.getLength(); i++) {
                Map<String, String> nodeMap = new HashMap<>();
                processNode(nodelist.item(i), nodeMap);
                try {
                    processRepositoryMap(nodeMap, Repository.ScopeType.LOCAL, repositoryLocal);
                } catch (Exception e) {
                    logger.warning(e.getMessage());
                }
            }
        }
        logger.fine("*** LOCAL repository loaded!");
    }

    /**
     * Entries lacking type or name are ignored without a warning. type is lowercased, so "Step"
     * matches, but datatype is case-sensitive: "Double" maps to Double, "Long" or "Integer" to
     * Long, and anything else to String. Step and fixed modules are built only when datatype is
     * present, while randomrange ignores it. For example, type="Step" with datatype="Integer"
     * gives a Long step module from start, stepsize and max. Unknown types add nothing.
     */
    private void processRepositoryMap(Map<String, String> nodeMap, Repository.ScopeType scopeType, Repository repository) throws Exception {

        String type = nodeMap.get("type");
        String name = nodeMap.get("name");
        String datatype = nodeMap.get("datatype");

        if (type != null && name != null) {

            type = type.toLowerCase();
            name = repository.getKeyName(name);

            AbstractRepositoryModule repositoryModule = null;
            if (null != datatype) {

                Repository.DataType theDatatype = Repository.DataType.String;
                if ("Double".equals(datatype)) {
                    theDatatype = Repository.DataType.Double;
                } else if ("Long".equals(datatype) || "Integer".equals(datatype)) {
                    theDatatype = Repository.DataType.Long;
                }

                if ("step".equals(type)) {
                    repositoryModule = repository.createStepModule(name, nodeMap.get("start"), nodeMap.get("stepsize"), nodeMap.get("max"), theDatatype);

                } else if ("fixed".equals(type)) {
                    repositoryModule = repository.createFixedModule(nodeMap.get("value"), name, theDatatype);

                }
            }

            if ("randomrange".equals(type)) {
                String rangeFrom = nodeMap.get("from");
                String rangeTo = nodeMap.get("to");
                repositoryModule = repository.createRandomRangeModule(name, rangeFrom, rangeTo);
            }

            if (null != repositoryModule) {
                repository.addVariable(repositoryModule);
            }
        }

    }

    /**
     * The class name is an empty string when the attribute is absent. Arguments go into a map
     * keyed by name, so a later duplicate replaces an earlier one, and a failing argument is
     * logged and skipped.
     */
    private void processPlugin(Document document, TS ts, TG tg) throws Exception {

        String className = xpath.evaluate("/FFS/Plugin/@class", document);
        tg.setClassName(className);

        Map<String, RepositoryData> argumentMap = new HashMap<String, RepositoryData>();
        NodeList nodelist = (NodeList) xpath.evaluate("/FFS/Plugin/Argument", document, XPathConstants.NODESET);
        if (null != nodelist) {
            for (int i = 0; i < nodelist.getLength(); i++) {
                Map<String, String> nodeMap = new HashMap<>();
                processNode(nodelist.item(i), nodeMap);
                try {
                    processPluginArgumentMap(nodeMap, argumentMap, ts);
                } catch (Exception e) {
                    logger.warning(e.getMessage());
                }
            }
        }
        tg.setPluginArguments(argumentMap);
    }

    /**
     * The data object is created through the TS's repository handler as String data. Failures are
     * rethrown with the argument's name and value, so processPlugin's warning identifies the bad
     * entry.
     */
    private void processPluginArgumentMap(Map<String, String> nodeMap, Map<String, RepositoryData> argumentMap, TS ts) throws Exception {

        String name = nodeMap.get("name");
        String value = nodeMap.get("value");

        try {
            // create a string repository data object that keeps the original value
            RepositoryStringData data = ts.getRepositoryHandler().createRepositoryData(value, Repository.DataType.String);
            data.setOriginalData(value);

            argumentMap.put(name, data);
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("*** Added argument \"" + name + "\" to the plug-in.");
            }
        } catch (Exception e) {
            throw new Exception("Cannot set " + name + ": " + value + " " + e.getMessage());
        }

    }

    /**
     * Handles Request elements in document order, passing the running request estimate through
     * each call. When a request throws, the warning is logged and the total keeps its previous
     * value, because the assignment is skipped.
     */
    private void processRequests(Document document, TS ts, TG tg) throws Exception {

		long asumedRequestsToBeExecuted = 0;
        NodeList nodelist = (NodeList) xpath.evaluate("/FFS/Plugin/ThreadGroup/Request", document, XPathConstants.NODESET);
        if (null != nodelist) {
            for (int i = 0; i < nodelist.getLength(); i++) {
                Map<String, String> nodeMap = new HashMap<>();
                processNode(nodelist.item(i), nodeMap);
				try {
					asumedRequestsToBeExecuted = processRequestMap(document, nodelist.item(i), nodeMap, ts, tg, asumedRequestsToBeExecuted);
				} catch (Exception e) {
					logger.warning(e.getMessage());
				}
			}
        }
    }

	/**
	 * repeat and delay are always passed, as null when absent. parent_request, parent_condition
	 * and timeout are set only when present; otherwise the request's own default is logged.
	 * Returns the updated running total.
	 */
	private long processRequestMap(Document document, Node node, Map<String, String> nodeMap, TS ts, TG tg, long asumedRequestsToBeExecuted) throws Exception {

		String loggerPrefix = "*** " + this.tsName + " > " + this.tcName + " > " + this.tgName + " ";
		MigrationRequest request = tg.createRequest();
		String childName = "> R" + request.getID();
		logger.fine(loggerPrefix + childName + " Created");

		request.setRepeats(nodeMap.get("repeat"));
		logger.fine(loggerPrefix + childName + " Setting the repeat to: " + nodeMap.get("repeat"));

		request.setDelay(nodeMap.get("delay"));
		logger.fine(loggerPrefix + childName + " Setting the delay to: " + nodeMap.get("delay"));

		if (nodeMap.containsKey("parent_request")) {
			request.setParentRequestID(nodeMap.get("parent_request"));
			logger.fine(loggerPrefix + childName + " Setting the parent_request to: " + nodeMap.get("parent_request"));
		} else {
			logger.fine(loggerPrefix + childName + " Attribute \"parent_request\" not set, using default value: " + request.getParentRequestID());
		}
		if (nodeMap.containsKey("parent_condition")) {
			request.setParentCondition(nodeMap.get("parent_condition"));
			logger.fine(loggerPrefix + childName + " Setting the parent_condition to: " + nodeMap.get("parent_condition"));
		} else {
			logger.fine(loggerPrefix + childName + " Attribute \"parent_condition\" not set, using default value: " + request.getParentCondition());

		}
		if (nodeMap.containsKey("timeout")) {
			request.setTimeout(nodeMap.get("timeout"));
			logger.fine(loggerPrefix + childName + " Setting the timeout to: " + nodeMap.get("timeout"));
		} else {
			logger.fine(loggerPrefix + childName + " Attribute \"timeout\" not set, using default value: " + request.getTimeout());

		}

		RequestData requestdata = new RequestData();
		// process the request data
		NodeList nodelist = (NodeList) xpath.evaluate("/FFS/Plugin/ThreadGroup/Request/Data", document, XPathConstants.NODESET);
		// The Data list holds the Data elements of every request, so the parent check keeps only
		// this request's own, and each request rescans all of them. A failing entry is logged
		// without stopping the rest.
		if (null != nodelist) {
			for (int i = 0; i < nodelist.getLength(); i++) {

				// only process nodes that are the direct child of this request entity.
				Node dataNode = nodelist.item(i);
				if (node.equals(dataNode.getParentNode())) {

					Map<String, String> nodeDataMap = new HashMap<>();
					processNode(dataNode, nodeDataMap);
					try {
						processRequestDataMap(nodeDataMap, requestdata, ts);
					} catch (Exception e) {
						logger.warning(e.getMessage());
					}
				}
			}
		}
		request.setData(requestdata);

		// Adds threads times repeats: a TG of 10 threads and a request with repeat 5 add 50 to the
		// total.
		asumedRequestsToBeExecuted += tg.getThreads() * request.getRepeats();

		return asumedRequestsToBeExecuted;
	}

    /**
     * Stores the Data value unchanged in MigrationRepositoryData, converting only the data type,
     * and files it under the element's name in the request data. Such data throws if it is ever
     * resolved.
     */
    private void processRequestDataMap(Map<String, String> nodeMap, RequestData requestdata, TS ts) throws Exception {

        String datatype = nodeMap.get("datatype");
        String dataname = nodeMap.get("name");
        String datavalue = nodeMap.get("value");

        RepositoryData data = new MigrationRepositoryData();
        data.setDataType(datatype);
        // The raw data is kept unchanged.
        data.setOriginalData(datavalue);

        requestdata.add(dataname, data);
    }

    private void processNodeList(NodeList nodelist, Map<String, String> nodeMap) {
        if (null != nodelist) {
            for (int i = 0; i < nodelist.getLength(); i++) {
                processNode(nodelist.item(i), nodeMap);
            }
        }
    }

    private void processNodeList(NodeList nodelist, TS ts) {
        if (null != nodelist) {
            for (int i = 0; i < nodelist.getLength(); i++) {
                processNode(nodelist.item(i), ts);
            }
        }
    }

    /**
     * Collects depth-first: an attribute node adds its name and value, and an element adds its own
     * attributes before its children's. A descendant attribute with the same name therefore
     * overwrites the earlier one. Other nodes add nothing themselves but are still descended into.
     */
    private void processNode(Node node, Map<String, String> nodeMap) {
        if (null != node) {
            if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
                nodeMap.put(node.getNodeName(), node.getNodeValue());
            }
            processAttributes(node.getAttributes(), nodeMap);
            processNodeList(node.getChildNodes(), nodeMap);
        }
    }

    /**
     * Replaces each text node in the subtree with a RepositoryNode bound to the TS's repository
     * handler, copying its text. The owner document must be a Xerces CoreDocumentImpl, or the cast
     * throws.
     */
    private void processNode(Node node, TS ts) {
        if (null != node) {

            if (node.getNodeType() == Node.TEXT_NODE) {

                CoreDocumentImpl ownerDocument = (CoreDocumentImpl) node.getOwnerDocument();
                Node newNode = new RepositoryNode(ownerDocument, ts.getRepositoryHandler());

                String nodeValue = node.getNodeValue();
                newNode.setTextContent(nodeValue);

                Node parent = node.getParentNode();
                // replaceChild puts the new node at the same index, so an index-based loop over
                // the live child list goes on with the next sibling.
                parent.replaceChild(newNode, node);
            }

            processAttributes(node.getAttributes(), ts);
            processNodeList(node.getChildNodes(), ts);
        }
    }

    private void processAttributes(NamedNodeMap attributes, Map<String, String> nodeMap) {
        if (null != attributes) {
            for (int i = 0; i < attributes.getLength(); i++) {
                processNode(attributes.item(i), nodeMap);
            }
        }
    }

    private void processAttributes(NamedNodeMap attributes, TS ts) {
        if (null != attributes) {
            for (int i = 0; i < attributes.getLength(); i++) {
                processNode(attributes.item(i), ts);
            }
        }
    }

    /**
     * Matches exactly on toString and returns null when nothing matches, including for a null
     * argument.
     */
    private Repository.DataType getDataType(String datatype) {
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

    @Override
    public String getLogPath() {
        return this.logPath;
    }

    @Override
    public int getSnapshotTime() {
        return this.snapshotTime;
    }

    @Override
    public boolean isLogDebug() {
        return this.logDebug;
    }

    @Override
    public boolean isLogRequestResponse() {
        return this.logRequestResponse;
    }

    @Override
    public boolean isLogStatistics() {
        return this.logStatistics;
    }

    /**
     * Always true for this configuration format.
     */
    @Override
    public boolean useConsoleForSnapshot() {
        return true;
    }

}
