/*
 * Reads an XML configuration file named by the manager and turns it into logging settings and a
 * tree of test objects built through the manager. The constructor parses that file once.
 * prepareLogging reads its single Logging element into fields that the getters expose. load
 * registers the global repositories, then reads each TestSequence entry, which names a second XML
 * file parsed with its own XMLParser. The process methods each go one level deeper (test case,
 * thread group, plugin and thread, request) and pass along the owning TS, whose repository handler
 * every child shares, plus a growing prefix for log lines.
 */
package cmg.tools.ffs.configuration.v1;

import cmg.tools.ffs.configuration.ConfigurationParser;
import cmg.tools.ffs.configuration.v2.MigrationRepositoryData;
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
import cmg.tools.ffs.engine.request.RequestData;
import cmg.tools.ffs.util.FileLoader;
import cmg.tools.ffs.util.XMLParser;

import com.sun.org.apache.xerces.internal.dom.CoreDocumentImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The settings fields keep their defaults until prepareLogging runs; load never reads them.
 */
public class ParserV1 implements ConfigurationParser {

	// Public methods
	public ParserV1(Logger logger, ManagerWithConfigFile manager) throws Exception {
		this.logger = logger;
		// The cast means the manager must be a ManagerV2, or the constructor ends in
		// ClassCastException; the process methods rely on its createTS and getRepository.
		this.manager = (ManagerV2) manager;
		// The whole configuration is loaded and parsed here, once; prepareLogging and load both
		// query this same parser.
		xmlParser = new XMLParser(FileLoader.loadFile(manager.getConfigFile()).getBytes());
	}

	@Override
	public void prepareLogging() throws Exception {
		List<NodeList> rootArrayList = xmlParser.getNodes(null, "Framework");
		// Only the first Framework element is used; a null result throws, while an empty list
		// would fail at get(0).
		if (null != rootArrayList) {
			NodeList rootNodeList = rootArrayList.get(0);
			processLogging(xmlParser.getNodes(rootNodeList, "Logging"));
		} else {
			throw new Exception("To few <Framework>.");
		}
	}

	@Override
	public void load() throws Exception {
		List<NodeList> rootArrayList = xmlParser.getNodes(null, "Framework");
		if (null != rootArrayList) {
			NodeList rootNodeList = rootArrayList.get(0);
			// Load all global reposistory
			List<NodeList> repositoryList = xmlParser.getNodes(rootNodeList, "Repository");
			// Each Repository element's file attribute is registered in document order as a GLOBAL
			// repository; a load failure propagates and stops load, unlike local repositories in
			// processThread.
			for (NodeList repositoryNodeList : repositoryList) {
				final Node node = (Node) repositoryNodeList;
				repositoryPath = xmlParser.getAttributeValue("file", node);
				logger.fine("Loading repository (Global)...");
				manager.setRepository(repositoryPath, Repository.ScopeType.GLOBAL);
			}	
			// Load all sequence
			logger.fine("Loading testsequence(s)...");
			// Global repositories are registered before any sequence is read, so processPlugin can
			// resolve arguments against manager.getRepository().
			processTestsequence(xmlParser.getNodes(rootNodeList, "TestSequence"));
		} else {
			throw new Exception("To few <Framework>.");
		}
	}
	
	private void processLogging(List<NodeList> elementList) throws Exception {
		// Exactly one Logging element is accepted; zero or several both throw.
		if (null != elementList && 1 == elementList.size()) {
			final Node node = (Node) elementList.get(0);
			final NodeList nodelist = elementList.get(0);
			NamedNodeMap attributes = node.getAttributes();
			for (int i=0; i<attributes.getLength(); i++) {
				// The attribute name is lower-cased first, so Path or PATH also matches; if
				// several match, the last one wins.
				if (attributes.item(i).getNodeName().toLowerCase().equals("path")) {
					logPath = attributes.item(i).getNodeValue();
				}
			}		
			// Integer.parseInt throws NumberFormatException on a missing or non-numeric value,
			// which aborts prepareLogging.
			snapshotTime = Integer.parseInt(xmlParser.getNodeValue(nodelist, "SnapshotTime"));
			// These flags compare case-sensitively with the literal true, so True or TRUE reads as
			// false.
			logDebug = xmlParser.getNodeValue(nodelist, "DebugLogging").equals("true");
			logStatistics = xmlParser.getNodeValue(nodelist, "Statistics").equals("true");
			logRequestResponse = xmlParser.getNodeValue(nodelist, "LogDataInOut").equals("true");
		} else {
			throw new Exception("To few/many <Logging>.");
		}
	}

	private void processTestsequence(List<NodeList> elementList) throws Exception {
		// A null list throws, but an empty list simply creates no sequences.
		if (null != elementList) {
			for (NodeList nodelist : elementList) {
				final TS ts = manager.createTS();
				String tsName = "> TS" + ts.getID();
				logger.fine(tsName + " Created (" + ts.getName() + ")");
				// File and Name come from the main configuration; the named file is then read and
				// parsed on its own, and its TestSequence root holds the test cases.
				ts.setFilename(xmlParser.getNodeValue(nodelist, "File"));
				ts.setName(xmlParser.getNodeValue(nodelist, "Name"));
				XMLParser xmlParserTS = new XMLParser(FileLoader.loadFile(ts.getFilename()).getBytes());
				// Load ts node
				logger.fine(tsName + " Loading...");
				List<NodeList> rootArrayList = xmlParserTS.getNodes(null, "TestSequence");
				if (null != rootArrayList && rootArrayList.size() > 0) {
					final NodeList rootNodeList = rootArrayList.get(0);
					// Load testcases
					logger.fine(tsName + " Loading testcase(s)...");
					// The log prefix grows by one segment per level; with IDs 1, 2, 3 and 4 a
					// request logs as "> TS1 > TC2 > TG3 > R4".
					processTC(xmlParserTS.getNodes(rootNodeList, "TestCase"), xmlParserTS, tsName + ' ', ts);
					logger.fine(tsName + " Loaded and added!");
				} else {
					throw new Exception("To few <TestSequence>.");
				}
			}
		}  else {
			throw new Exception("To few <Testsequence>.");
		}
	}

	private void processTC(List<NodeList> listTestCase, XMLParser xmlParserTS, String parentName, TS ts) throws Exception {
		// Every sequence needs at least one TestCase.
		if (null != listTestCase && listTestCase.size() > 0) {
			for (NodeList tcNodeList : listTestCase) {
				final TC tc = ts.createTC();
				tc.setName(xmlParserTS.getNodeValue(tcNodeList, "Name"));
				tc.setDescription(xmlParserTS.getNodeValue(tcNodeList, "Description"));
				// Test cases share their sequence's result manager and repository handler instead
				// of getting their own.
				tc.setResultManager(ts.getResultManager());
				tc.setRepositoryHandler(ts.getRepositoryHandler());
				String childName = "> TC" + tc.getID();
				logger.fine(parentName + childName + " Created (" + tc.getName() + " - " + tc.getDescription() + ")");
				logger.fine(parentName + childName + " Loading...");
				processTG(xmlParserTS.getNodes(tcNodeList, "ThreadGroup"), xmlParserTS, parentName + childName + ' ', ts, tc);
				logger.fine(parentName + childName + " Loaded and added!");
			}
		} else {
			throw new Exception("To few <TestCase>.");
		}
	}

	private void processTG(List<NodeList> listThreadGroup, XMLParser xmlParserTS, String parentName, TS ts, TC tc) throws Exception {
		// Every test case needs at least one ThreadGroup.
		if (null != listThreadGroup && listThreadGroup.size() > 0) {
			for (final NodeList tgNodeList : listThreadGroup) {
				final TG tg = tc.createTG();
				String childName = "> TG" + tg.getID();
				logger.fine(parentName + childName + " Created");
				tg.setRepositoryHandler(ts.getRepositoryHandler());
				
				final Node threadNode = (Node) tgNodeList;
				final Map<String, String> attributes = xmlParserTS.getAttributes(threadNode.getAttributes());
				// threads, repeat and delay are optional; a value the TG setter rejects with
				// NumberFormatException is logged at info level and loading goes on.
				if (attributes.containsKey("threads")) {
					try {
						tg.setThreads(attributes.get("threads"));
					} catch (NumberFormatException e) {
						logger.info(parentName + childName + " ERROR: Cannot assign threads property a value.");
					}
				}
				if (attributes.containsKey("repeat")) {
					try {
						tg.setRepeats(attributes.get("repeat"));
					} catch (NumberFormatException e) {
						logger.info(parentName + childName + " ERROR: Cannot assign repeat property a value.");
					}
				}
				if (attributes.containsKey("delay")) {
					try {
						tg.setDelay(attributes.get("delay"));
					} catch (NumberFormatException e) {
						logger.info(parentName + childName + " ERROR: Cannot assign delay property a value.");
					}
				}

				logger.fine(parentName + childName + " Loading arguments...");
				// Plugin arguments are read before the Thread element, where local repositories
				// are registered, so at this point only the global repository is there for
				// arguments to resolve against.
				processPlugin(xmlParserTS.getNodes(tgNodeList, "SimulatorPlugin"), xmlParserTS, ts, tg);

				logger.fine(parentName + childName + " Loading threads...");
				processThread(xmlParserTS.getNodes(tgNodeList, "Thread"), xmlParserTS, parentName + childName + ' ', ts, tg);
				logger.fine(parentName + childName + " Loaded and added!");
			}
		} else {
			throw new Exception("To few <ThreadGroup>.");
		}
	}

	private void processPlugin(List<NodeList> listSimulatorPlugin, XMLParser xmlParserTS, TS ts, TG tg) throws Exception {
		// Every thread group needs at least one SimulatorPlugin.
		if (null != listSimulatorPlugin && listSimulatorPlugin.size() > 0) {
			for (final NodeList spNodeList : listSimulatorPlugin) {
				// With several SimulatorPlugin elements each call overwrites the class name, so
				// the last Class is kept.
				tg.setClassName(xmlParserTS.getNodeValue(spNodeList, "Class"));
				// Arguments that share a Name overwrite one another in the map, leaving the last
				// value.
				Map<String, RepositoryData> argumentMap = new HashMap<String, RepositoryData>();
				List<NodeList> argList = xmlParserTS.getNodes(spNodeList, "Argument");
				// setPluginArguments runs only when the plugin has Argument elements, so a plugin
				// without any leaves the TG's arguments as they were.
				if (null != argList && argList.size() > 0) {
					for (NodeList argumentNodeList : argList) {
						String argName = xmlParserTS.getNodeValue(argumentNodeList, "Name");
						String argValue = xmlParserTS.getNodeValue(argumentNodeList, "Value");
						try {
							if (logger.isLoggable(Level.FINE)) {
								logger.fine("*** Processing argument: " + argName);
							}
							// No LOCAL repository exists yet (the Thread's is read later), so the
							// arguments are resolved against the global one.
							RepositoryStringData data = ts.getRepositoryHandler().createRepositoryData(argValue, manager.getRepository());
							// The unresolved text is stored next to whatever createRepositoryData
							// built from it.
							data.setOriginalData(argValue);
							argumentMap.put(argName, data);
						} catch (Exception e) {
							// Any failure is rethrown as a plain Exception with the argument's
							// name and value in front of the message, which aborts the whole load;
							// the cause is not chained.
							throw new Exception("Cannot set " + argName + ": " + argValue + " " + e.getMessage());
						}
					}
					tg.setPluginArguments(argumentMap);
				}
			}
		} else {
			throw new Exception("To few <SimulatorPlugin>.");
		}
	}

	private void processThread(List<NodeList> listSequence, XMLParser xmlParser, String parentName, TS ts, TG tg) throws Exception {
		if (null != listSequence && listSequence.size() > 0) {
			// Only the first Thread element of a thread group is read; any further ones are
			// ignored.
			NodeList sequenceNodeList = listSequence.get(0);
			// Load all local repository 
			List<NodeList> repositoryList = xmlParser.getNodes(sequenceNodeList, "Repository");
			for (NodeList repositoryNodeList : repositoryList) {
				final Node node = (Node) repositoryNodeList;
				String repositoryPath = xmlParser.getAttributeValue("file", node);
				logger.fine(parentName + "> Loading repository (Local)...");
				// A local repository that fails to load is only logged as a warning, so the
				// requests below are still created.
				try {
					tg.setRepository(repositoryPath, Repository.ScopeType.LOCAL);
				} catch(Exception e) {
					logger.warning("Cannot load the repository: " + e.getMessage());
				}
			}	
			long asumedRequestsToBeExecuted = 0;
			List<NodeList> requestList = xmlParser.getNodes(sequenceNodeList, "Request");
			// Every Thread element needs at least one Request.
			if (null != requestList && requestList.size() > 0) {
				for (NodeList requestNodeList : requestList) {
					final MigrationRequest request = tg.createRequest();
					String childName = "> R" + request.getID();
					logger.fine(parentName + childName + " Created");
					
					final Node requestNode = (Node) requestNodeList;
					final Map<String, String> attributes = xmlParser.getAttributes(requestNode.getAttributes());
					// Request attributes are optional and tested by null value; a rejected value
					// is logged and the request keeps its default, which for timeout is shown via
					// getTimeout().
					if (null != attributes.get("repeat")) {
						try {
							request.setRepeats(attributes.get("repeat"));
						} catch (NumberFormatException e) {
							logger.info(parentName + childName + " ERROR: Cannot assign the repeat property a value.");
						}
					}
					if (null != attributes.get("delay")) {
						String value = attributes.get("delay");
						try {
							// Here every Exception is caught, not only NumberFormatException as
							// for the other attributes, so any failure in setDelay is just logged.
							request.setDelay(value);
						} catch (Exception e) {
							logger.info(parentName + childName + " ERROR: Cannot assign the delay property a value.");
						}
					}
					if (null != attributes.get("parent_request")) {
						try {
							request.setParentRequestID(attributes.get("parent_request"));
						} catch (NumberFormatException e) {
							logger.info(parentName + childName + " ERROR: Cannot assign the parent_request property a value. Will use default value: 0");
						}
					}
					if (null != attributes.get("parent_condition")) {
						try {
							request.setParentCondition(attributes.get("parent_condition"));
						} catch (NumberFormatException e) {
							logger.info(parentName + childName + " ERROR: Cannot assign the parent_condition property a value. Will use default value: 0");
						}
					}
					if (null != attributes.get("timeout")) {
						try {
							request.setTimeout(attributes.get("timeout"));
						} catch (NumberFormatException e) {
							logger.info(parentName + childName + " ERROR: Cannot assign the timeout property a value. Will use default value: " + request.getTimeout());
						}
					}													
					List<NodeList> dataList = xmlParser.getNodes(requestNodeList, "Data");
					if (null != dataList && dataList.size() > 0) {
						// All Data children of one request go into a single RequestData; a request
						// without Data aborts the load.
						RequestData requestdata = new RequestData();
						for (final NodeList dataNodeList : dataList) {
							String datatype = xmlParser.getNodeValue(dataNodeList, "Datatype");
							String dataname = xmlParser.getNodeValue(dataNodeList, "Name");
							String datavalue = xmlParser.getNodeValue(dataNodeList, "Value");
							// Unlike plugin arguments, request values are not resolved against a
							// repository here; only the type and the raw value are stored under
							// the Data element's Name.
							RepositoryData data = new MigrationRepositoryData();
							data.setDataType(datatype);
							data.setOriginalData(datavalue);
							requestdata.add(dataname, data);
						}
						request.setData(requestdata);
						logger.fine(parentName + childName + " Added");
					} else {
						throw new Exception("To few <Data>.");
					}
					asumedRequestsToBeExecuted += (tg.getThreads() * request.getRepeats());
				}
			} else {
				throw new Exception("To few <Request>.");
			}
		} else {
			throw new Exception("To few <Sequence>.");
		}
	}

	/**
	 * Visits every child by index; together with processNode and processAttributes this walks a
	 * DOM subtree depth-first.
	 */
	private void processNodeList(NodeList nodelist, TS ts) {
		if (null != nodelist) {
			for (int i=0; i<nodelist.getLength(); i++) {
				processNode(nodelist.item(i), ts);
			}

		}
	}

	/**
	 * Replaces each text node in the subtree, including text inside attribute values, with a
	 * RepositoryNode tied to the sequence's repository handler.
	 */
	private void processNode(Node node, TS ts) {
		if (null != node) {
			if (node.getNodeType() == Node.TEXT_NODE) {
				// Replace the text node with a repository-aware node carrying the same text
				CoreDocumentImpl ownerDocument = (CoreDocumentImpl) node.getOwnerDocument(); 
				Node newNode = new RepositoryNode(ownerDocument, ts.getRepositoryHandler());
				String nodeValue = node.getNodeValue();
				newNode.setTextContent(nodeValue);
				Node parent = node.getParentNode();
				// replaceChild puts the new node at the same index, so the index loop in
				// processNodeList carries on over the remaining siblings.
				parent.replaceChild(newNode, node);
			}
			// Attributes are visited before children; for an element this reaches each attribute's
			// text child, while the replaced text node itself has neither.
			processAttributes(node.getAttributes(), ts);
			processNodeList(node.getChildNodes(), ts);
		}
	}

	private void processAttributes(NamedNodeMap attributes, TS ts) {
		if (null != attributes) {
			for (int i=0; i<attributes.getLength(); i++) {
				processNode(attributes.item(i), ts);
			}
		}
	}
	/**
	 * Linear search of the enum constants by exact, case-sensitive toString match; returns null
	 * when nothing matches, e.g. for null or an unknown name.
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
		return logPath;
	}

	@Override
	public int getSnapshotTime() {
		return snapshotTime;
	}

	@Override
	public boolean isLogDebug() {
		return logDebug;
	}
	@Override
	public boolean isLogStatistics() {
		return logStatistics;
	}
	@Override
	public boolean isLogRequestResponse() {
		return logRequestResponse;
	}

	@Override
	public boolean useConsoleForSnapshot() {
		return true;
	}

	// Members
	private Logger logger;

	/**
	 * These are filled by processLogging; the initial values apply only before prepareLogging.
	 */
	private String logPath = "";
	private int snapshotTime = 0;
	private boolean logDebug = false;
	private boolean logStatistics = false;
	private boolean logRequestResponse = false;

	/**
	 * Left holding the file attribute of the last global Repository element load read.
	 */
	private String repositoryPath = "";
	private ManagerV2 manager;

	/**
	 * Parser of the main configuration file only; sequence files get their own parsers in
	 * processTestsequence.
	 */
	private XMLParser xmlParser;
}
