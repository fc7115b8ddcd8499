/*
 * Reads every /FFS/Plugin element of a parsed configuration, creates the class named in its class
 * attribute by reflection, names the instance and registers it with the manager together with its
 * arguments. For each plugin the Argument child elements are walked recursively. The walk records
 * name and value attributes in static fields and fills a map of repository string data. Once a
 * plugin's arguments are collected, each stored value is resolved against the LOCAL repository
 * into an Arguments object that is passed to addPlugin. The static fields are reset for each
 * plugin but shared by all calls, so process must not run on two threads at once.
 */
package cmg.tools.ffs.configuration.v3;

import cmg.tools.ffs.Framework;
import cmg.tools.ffs.engine.ManagerV3;
import cmg.tools.ffs.engine.repository.Repository;
import cmg.tools.ffs.engine.repository.RepositoryStringData;
import cmg.tools.ffs.util.Arguments;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ParserPlugin
{
	/**
	 * Kept static so the recursive helpers can reach the repository handler without passing it
	 * down; it is assigned at the start of each process call.
	 */
	private static ManagerV3 manager = null;
	
	//Constants
	private static final String NAME = "name";
	private static final String VALUE = "value";
	private static final String FFS_PLUGIN = "/FFS/Plugin";
	private static final String FFS_PLUGIN_class = "class";
	private static final String FFS_PLUGIN_name = "name";
	private static final String FFS_PLUGIN_ARGUMENT = "Argument";		
	//Constants end
	
	public static final String FFS_DEFAULT_PLUGIN = "default";
	
	// Tempory plugin parsing data.
	private static String name = null;	
	/**
	 * name and value hold the most recent name and value attributes met during the walk, and
	 * argumentMap collects the arguments of the plugin being parsed; process replaces all three
	 * before each plugin's Argument list.
	 */
	private static String value = null;
	private static Map<String,RepositoryStringData> argumentMap = null;	
	// End of tempory plugin parsing data.

	public static void process(ManagerV3 theManager, Document document, Logger theLogger) throws Exception
	{
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		manager = theManager;
		
		NodeList plugins = (NodeList)xpath.evaluate(FFS_PLUGIN, document, XPathConstants.NODESET);		
		
		for(int plugini = 0; plugini < plugins.getLength(); plugini++)
		{
			Node pluginNode = plugins.item(plugini);
			NamedNodeMap attributes = pluginNode.getAttributes();
			
            // getNodeValue returns its third argument when the attribute is absent, so a plugin
            // without a class attribute gets that text as its class name, and Class.forName below
            // throws, ending process; a plugin without a name attribute is named "default".
            String className = getNodeValue(FFS_PLUGIN_class, attributes, "class attribute is missing");
            String pluginName = getNodeValue(FFS_PLUGIN_name, attributes, FFS_DEFAULT_PLUGIN);            
            theLogger.log(Level.INFO, "Creating " + pluginName +" plugin. (" + className + ")");
            
        	// The cast is unchecked, so a loaded class that is not a Framework only fails, with a
        	// ClassCastException, when the new instance is assigned; the class also needs a
        	// no-argument constructor.
        	@SuppressWarnings("unchecked")
			Class<Framework> myClass = (Class<Framework>)Class.forName(className);
            Framework framework = myClass.newInstance();
            framework.setName(pluginName);
            
            // Fresh state for this plugin, so arguments and a leftover name from the previous
            // plugin are not carried over.
            argumentMap = new HashMap<String,RepositoryStringData>();
            name = null;
            value = null;
            // The relative path selects only the Argument elements directly under this Plugin
            // element.
            NodeList nodelist = (NodeList)xpath.evaluate(FFS_PLUGIN_ARGUMENT, pluginNode, XPathConstants.NODESET);
    		
    		if(null != nodelist)
    		{
    			for(int i = 0; i < nodelist.getLength(); i++)
    			{
    				// An argument is stored when its value attribute is reached, under the name
    				// seen most recently. A value visited before its name is therefore stored
    				// under the previous name. An Argument without a value stores nothing.
    				value = null;
    				// The walk visits the element itself (ignored), then its attributes, then its
    				// children, so name and value attributes on nested elements are picked up too.
    				processNode(nodelist.item(i), FFS_PLUGIN_ARGUMENT);
    			}
    			
           		// After the loop, value is non-null only if the last Argument had a value
           		// attribute; it is then stored again under the final name, so the last argument
           		// ends up keyed by its own name even if its value was visited before its name.
           		if(name != null && name.length() > 0 && value != null)
        		{	
        			RepositoryStringData data = manager.getRepositoryHandler().createRepositoryData(value, Repository.DataType.String);
        			data.setOriginalData(value);
        			argumentMap.put(name, data);
        		}
    		}
    		            
            // The arguments are resolved only now, after every Argument of this plugin has been
            // collected.
            theManager.addPlugin(framework, getPluginArguments(argumentMap));            
		}
	}
	
	/**
	 * Returns the attribute's text, or defaultValue when the map has no attribute with that key;
	 * for example, key "name" on <Plugin class="x"/> returns defaultValue.
	 */
	public static String getNodeValue(String key, NamedNodeMap node, String defaultValue)
	{
		Node attribute = node.getNamedItem(key);
		if(attribute != null)
		{
			return attribute.getNodeValue();
		}		
		return defaultValue;
		
	}
	
	/**
	 * Recursive step: an attribute node may update name or value, then the node's own attributes
	 * and child nodes are walked; elements and text nodes change no state.
	 */
	private static void processNode(Node node, String notation) throws Exception
	{
		if(null != node)
		{
			String nodeName = node.getNodeName();
			String nodeValue = node.getNodeValue();
			
			switch(node.getNodeType())
			{			
				case Node.ATTRIBUTE_NODE:
				{					
					// A value attribute is stored at once under the current name, so two Arguments
					// a/1 and b/2, each visited name first, leave the map as a→1 and b→2.
					if(nodeName.equals(NAME))
					{
						name = nodeValue;
					}
					else
					if(nodeName.equals(VALUE))
					{
						value = nodeValue;
						
						RepositoryStringData data = manager.getRepositoryHandler().createRepositoryData(value, Repository.DataType.String);
						data.setOriginalData(value);
						argumentMap.put(name, data);
					}
				}
				break;
				default:
				break;
			}
			
			//Attributes (parent first)
			processAttributes(node.getAttributes(), notation);
			//Child elements
			processNodeList(node.getChildNodes(), notation);			
		}
	}
	
	private static void processAttributes(NamedNodeMap attributes, String notation) throws Exception
	{
		if(null != attributes)
		{
			for(int i = 0; i < attributes.getLength(); i++)
			{
				processNode(attributes.item(i), notation);
			}
		}
	}
	
	private static void processNodeList(NodeList nodelist, String notation) throws Exception
	{
		if(null != nodelist)
		{
			for(int i = 0; i < nodelist.getLength(); i++)
			{
				Node node = nodelist.item(i);
								
				StringBuilder keyName = new StringBuilder(notation);
				
				if(node.getNodeType() == Node.ELEMENT_NODE)
				{
					keyName.append("/").append(node.getNodeName());					
				}
				
				processNode(node,keyName.toString());
			}
		}
	}
	
	/**
	 * Converts each stored entry with getData against the LOCAL repository, so the plugin receives
	 * resolved strings rather than repository data objects.
	 */
	private static Arguments getPluginArguments(Map<String,RepositoryStringData> pluginArguments) throws Exception
	{
		Arguments newData = new Arguments();
		Repository repository = manager.getRepositoryHandler().getRepository(Repository.ScopeType.LOCAL);
		
		for(Map.Entry<String, RepositoryStringData> entry : pluginArguments.entrySet()) 
		{
			newData.put(entry.getKey(), entry.getValue().getData(repository));	    	
		}
		
		return newData;
	}
}
