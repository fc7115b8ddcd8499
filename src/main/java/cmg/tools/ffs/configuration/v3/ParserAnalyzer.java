/*
 * Builds analyzers from the /FFS/Analyzer elements of a parsed configuration document and
 * registers each one with the manager's analyze handler under its name. For each element, process
 * loads the class named by the class attribute through reflection and calls its no-argument
 * constructor. It then collects the element's Argument children into a name-to-value map through
 * processArgument and getFormattedData, and passes that map to loadArguments. The manager and the
 * current analyzer are kept in static fields, so process must set the manager before
 * getFormattedData resolves relative paths, and every caller shares these fields.
 */
package cmg.tools.ffs.configuration.v3;

import cmg.tools.ffs.engine.ManagerV3;
import cmg.tools.ffs.engine.analyze.Analyzer;
import cmg.tools.ffs.util.FileLoader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ParserAnalyzer
{
	private static final String NAME = "name";
	private static final String VALUE = "value";
	private static final String DATATYPE = "datatype";

	private static final String FFS_ANALYZER = "/FFS/Analyzer";
	private static final String FFS_ANALYZER_class = "class";
	private static final String FFS_ANALYZER_name = "name";
	private static final String FFS_ANALYZER_ARGUMENT = "Argument";

	public static final String FFS_DEFAULT_ANALYZER = "default";
	/**
	 * Set by process and read by getFormattedData to resolve file paths that start with "./".
	 */
	private static ManagerV3 manager = null;
	private static Analyzer analyzer = null;

	public static void process(ManagerV3 theManager, Document document, Logger theLogger) throws Exception
	{
		manager = theManager;

		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		// Retrieve the Analyzer nodes from the file
		NodeList analyzers = (NodeList) xpath.evaluate(FFS_ANALYZER, document, XPathConstants.NODESET);
		// A failure for one analyzer is logged and rethrown, which ends the loop, so later
		// analyzers are not registered.
		for (int j = 0; j < analyzers.getLength(); j++)
		{
			Node aNode = analyzers.item(j);
			NamedNodeMap attributes = aNode.getAttributes();

			// A missing class attribute yields the message text as the class name, so
			// Class.forName fails and the load is reported as failed.
			String className = getNodeValue(FFS_ANALYZER_class,attributes,FFS_ANALYZER_class+" attribute is missing");
			// Analyzers without a name are registered under "default".
			String analyzerName = getNodeValue(FFS_ANALYZER_name,attributes,FFS_DEFAULT_ANALYZER);
			theLogger.info("Creating " + analyzerName + " analyzer. (" + className + ")");

			try
			{
				@SuppressWarnings("unchecked")
				Class<Analyzer> myClass = (Class<Analyzer>) Class.forName(className);
				analyzer = myClass.getDeclaredConstructor().newInstance();
				analyzer.setName(analyzerName);

				HashMap<String, Object> arguments = new HashMap<String, Object>();
				// The relative expression selects only the direct Argument children of this
				// Analyzer element.
				NodeList nodelist = (NodeList) xpath.evaluate(FFS_ANALYZER_ARGUMENT, aNode, XPathConstants.NODESET);
				if(null != nodelist)
				{
					for (int i=0;i<nodelist.getLength();i++)
					{
						processArgument(nodelist.item(i), arguments);
					}
				}

				// A false result is turned into an exception so that it goes through the same
				// logging and rethrow as reflection errors.
				if(analyzer.loadArguments(arguments))
				{
					manager.getAnalyzeHandler().addAnalyzer(analyzerName, analyzer);
				}
				else
				{
					throw new IllegalArgumentException("Could not load arguments for Analyzer: "+className);
				}
			}
			catch(Exception e)
			{
				theLogger.severe("Failed to load Analyzer: "+analyzerName+" ("+className+")");
				throw e;
			}
		}
	}

	private static void processArgument(Node node, Map<String, Object> arguments)
		throws ParseException
	{
		NamedNodeMap attributes = node.getAttributes();
		String name = getNodeValue(NAME, attributes,null);
		String value = getNodeValue(VALUE, attributes,null);
		String datatype = getNodeValue(DATATYPE, attributes,null);

		// Name and value are required, but datatype may be null. A repeated name overwrites the
		// earlier entry in the map.
		if(name != null && value != null)
		{
			arguments.put(name, getFormattedData(value, datatype));
		}
		else
		{
			throw new ParseException("Invalid argument format!");
		}
	}

	private static Object getFormattedData(String value, String datatype)
		throws ParseException
	{
		String filename = value;
		// Only values ending in .xml or .txt are treated as file paths; any other value is
		// returned unchanged as a string.
		if(filename.endsWith(".xml") || filename.endsWith(".txt"))
		{
			// With a configuration directory of /etc/ffs, "./rules.xml" becomes
			// "/etc/ffs/rules.xml"; without a directory it becomes "rules.xml", which is relative
			// to the working directory.
			if(filename.startsWith("./"))
			{
				String configPath = manager.getConfigFileDirectory();
				if(configPath != null)
				{
					filename = configPath+"/"+filename.substring(2);
				}
				else
				{
					filename = filename.substring(2);
				}
			}

			// The FileContent datatype, matched in any case, replaces the path with the file's
			// text; an IOException is wrapped in a ParseException that names the path.
			if("FileContent".equalsIgnoreCase(datatype))
			{
				try
				{
					return FileLoader.loadFile(filename);
				}
				catch(IOException e)
				{
					throw new ParseException("Could not read file contents into repository from file: "+filename, e);
				}
			}
			else
			{
				return filename;
			}
		}
		else
		{
			return value;
		}
	}

	/**
	 * Returns defaultValue when the attribute is absent; the attribute map itself must not be
	 * null.
	 */
	private static String getNodeValue(String key, NamedNodeMap node, String defaultValue)
	{
		Node attribute = node.getNamedItem(key);
		if(attribute != null)
		{
			return attribute.getNodeValue();
		}
		else
		{
			return defaultValue;
		}
	}
}
