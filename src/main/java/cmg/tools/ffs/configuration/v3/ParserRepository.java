/*
 * Loads repository variables from a parsed configuration into two repositories. First comes the
 * manager's global one, from /FFS/Repository/Global, then a newly built local one from
 * /FFS/Repository/Local, whose parent is the global one. For each section an import attribute may
 * name a further XML file. That file's /Repository/Variable elements are loaded first, and it may
 * itself import another file. Every Variable element is flattened into a map from attribute path
 * to value, and that map decides which kind of repository module is created and added. A failed
 * import or a bad variable is logged as a warning and parsing continues with the rest.
 */
package cmg.tools.ffs.configuration.v3;

import cmg.tools.ffs.engine.ManagerV3Interface;
import cmg.tools.ffs.engine.repository.Repository;
import cmg.tools.ffs.engine.repository.module.AbstractRepositoryModule;
import cmg.tools.ffs.util.FileLoader;
import cmg.tools.ffs.util.SystemProperties;
import cmg.tools.ffs.util.XMLParser;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ParserRepository
{
    //Static final constants
    private static final String TIMEZONE = "timezone";
    private static final String PARSEFORMAT = "parseformat";
    private static final String FORMAT = "format";
    private static final String DATE = "date";
    private static final String TO = "to";
    private static final String FROM = "from";
    private static final String RANDOMRANGE = "randomrange";
    private static final String START = "start";
    private static final String STEP = "step";
    private static final String VALUE = "value";
    private static final String LONG = "long";
    private static final String DOUBLE = "double";
    private static final String INTEGER = "integer";
    private static final String DATATYPE = "datatype";
    private static final String NAME = "name";
    private static final String FIXED = "fixed";
    private static final String TYPE = "type";
    private static final String FFS_REPOSITORY_GLOBAL_import = "/FFS/Repository/Global/@import";
    private static final String FFS_REPOSITORY_GLOBAL_VARIABLE = "/FFS/Repository/Global/Variable";
    private static final String FFS_REPOSITORY_LOCAL_import = "/FFS/Repository/Local/@import";
    private static final String FFS_REPOSITORY_LOCAL_VARIABLE = "/FFS/Repository/Local/Variable";
    private static final String REPOSITORY_VARIABLE = "/Repository/Variable";
    private static final String REPOSITORY_VARIABLE_import = "/Repository/@import";
    /**
     * Set by process and read by processRepositoryMap to apply overridden values; being static, it
     * is shared by any process calls that overlap.
     */
    private static ManagerV3Interface currentManager;
    
    
    public static void process(ManagerV3Interface manager, Document document, Logger logger) throws Exception
    {
        XPathFactory factory = XPathFactory.newInstance();
        XPath xpath = factory.newXPath();
        
        logger.fine("*** Loading GLOBAL repository...");
        currentManager = manager;
        // The global section is loaded in full before the local repository is created and linked
        // to it as parent.
        Repository globalRepository = currentManager.getGlobalRepository();
        parseRepository(document, xpath, logger, FFS_REPOSITORY_GLOBAL_import, FFS_REPOSITORY_GLOBAL_VARIABLE, globalRepository);            
        logger.fine("*** GLOBAL repository loaded!");
        
        logger.fine("*** Loading LOCAL repository...");
        Repository localRepository = new Repository(manager.getRepositoryHandler(), Repository.ScopeType.LOCAL,true);
        localRepository.setParent(globalRepository);
        parseRepository(document, xpath, logger, FFS_REPOSITORY_LOCAL_import, FFS_REPOSITORY_LOCAL_VARIABLE, localRepository);            
        logger.fine("*** LOCAL repository loaded!");
    }
 
    // Gets Repository elements using Xpath
    private static void parseRepository(Document document, XPath xpath, Logger logger, String importXpath, String variableXpath, Repository repository) throws XPathExpressionException
    {
        // The string value of an XPath over a missing attribute is empty, so a section without an
        // import attribute skips the import block.
        String importPath = xpath.evaluate(importXpath, document);
        if(importPath.length() > 0)
        {
            logger.fine("*** Importing variables from file...");
            try
            {
                // Load XML
                XMLParser xmlParser = new XMLParser(FileLoader.loadFile(importPath).getBytes());
                // Read Document data to DOM Document
                Document importDocument = xmlParser.getDocument();                       
                // Recursing with the standalone /Repository paths loads the imported file's
                // variables into the same repository, and lets that file import another one in
                // turn.
                parseRepository(importDocument, xpath, logger, REPOSITORY_VARIABLE_import, REPOSITORY_VARIABLE, repository);
                logger.fine("*** Import success!");
            }
            catch(Exception e)
            {
                // Any failure to load, parse or read the imported file is only logged; the
                // section's own Variable elements are still loaded below.
                logger.warning("Failed to import variables from file: " + importPath + " due: " + e.getMessage());
            }
        }

        NodeList nodelist = (NodeList)xpath.evaluate(variableXpath, document, XPathConstants.NODESET);
            
        if(null != nodelist)
        {
            for(int i = 0; i < nodelist.getLength(); i++)
            {
                // A fresh map for each Variable, so the attributes of one variable never leak into
                // the next.
                Map<String,String> nodeMap = new HashMap<String,String>();
                // Keys are built from variableXpath; for example, name="count" under the global
                // section becomes /FFS/Repository/Global/Variable/@name → count.
                processNode(nodelist.item(i), nodeMap, variableXpath);
                try
                {
                    // Passing the same path lets processRepositoryMap rebuild exactly the keys
                    // processNode wrote; a variable that throws, such as one without a name, is
                    // logged and skipped.
                    processRepositoryMap(nodeMap, repository, variableXpath);
                } 
                catch(Exception e)
                {
                    logger.log(Level.WARNING, "Got exception when parsing repository entrys", e);
                }
            }
        }         
    }
    
    // Add repository elements to the selected repository.
    private static void processRepositoryMap(Map<String,String> nodeMap, Repository repository, String notation) throws Exception
    {
        // Every lookup below uses notation + "/@" + attribute name, so only attributes written
        // directly on the Variable element are read; attributes on nested elements carry longer
        // keys and are ignored.
        String notationKey = notation + "/" + "@";
        // Variable type
        String type = nodeMap.get(notationKey + TYPE);
        // No type attribute means a fixed variable; a given type is lowercased, so "Step" and
        // "STEP" both match step.
        if(type == null)
        {
            type = FIXED;
        }
        else
        {
            type = type.toLowerCase();
        }
        // Variable name
        String name = nodeMap.get(notationKey + NAME);
        String datatype = nodeMap.get(notationKey + DATATYPE);
        
        if(datatype != null)
        {
            datatype = datatype.toLowerCase();
        }
        
        if(name == null)
        {
            throw new Exception("Repository variable is missing a name.");
        }
        // The name is passed through the repository's getKeyName before any module is built, and
        // the result is the name modules are created under.
        name = repository.getKeyName(name);
        AbstractRepositoryModule repositoryModule = null;
        //Determinate datatype
        Repository.DataType theDatatype = Repository.DataType.String;
        
        if(INTEGER.equals(datatype))
        {
            theDatatype = Repository.DataType.Long;
        }
        else
        if(DOUBLE.equals(datatype))
        {
            theDatatype = Repository.DataType.Double;
        }
        else
        if(LONG.equals(datatype))
        {
            theDatatype = Repository.DataType.Long;
        }     
        
        if(FIXED.equals(type))
        {
            String nodeValue = nodeMap.get(notationKey + VALUE);
            // The manager may replace the configured value for this name; this override is applied
            // only to fixed variables.
            nodeValue = currentManager.getOverriddenValue(name, nodeValue);
            
            // The ALLOWVARIABLEFIXED system property chooses between the variable-fixed and the
            // plain fixed module; both receive the same value, name and datatype.
            if(SystemProperties.ALLOWVARIABLEFIXED.readAsBoolean())
            {
                repositoryModule = repository.createVariableFixedModule(nodeValue, name,  theDatatype);
            }
            else
            {
                repositoryModule = repository.createFixedModule(nodeValue, name,  theDatatype);
            }
        }
        else
        if(STEP.equals(type))
        {
            // Example: <Variable name="count" type="Step" start="1" stepsize="2" max="9"
            // datatype="long"/> calls createStepModule with "1", "2", "9" and Long; a missing
            // attribute arrives as null.
            repositoryModule = repository.createStepModule(name, nodeMap.get(notationKey + START), nodeMap.get(notationKey + "stepsize"), nodeMap.get(notationKey + "max"), theDatatype);
        }
        else
        if(RANDOMRANGE.equals(type))
        {
            String rangeFrom = nodeMap.get(notationKey + FROM);
            String rangeTo = nodeMap.get(notationKey + TO);
            // Random range modules receive no datatype; only from and to are read.
            repositoryModule = repository.createRandomRangeModule(name, rangeFrom, rangeTo);
        }
        else
        if(DATE.equals(type))
        {
            String format = nodeMap.get(notationKey + FORMAT);
            String parseformat = nodeMap.get(notationKey + PARSEFORMAT);
            String timezone = nodeMap.get(notationKey + TIMEZONE);
            String value = nodeMap.get(notationKey + VALUE);
            // Date modules also ignore datatype and receive any missing attribute as null.
            repositoryModule = repository.createDateModule(name, format, parseformat, timezone, value);
        }
        
        // An unknown type leaves repositoryModule null, so that variable is dropped without a
        // warning.
        if(null != repositoryModule)
        {
            repository.addVariable(repositoryModule);
        }
    } 
   
    // Collects the attributes of a variable node into the map, keyed by their path.
    private static void processNode(Node node, Map<String,String> nodeMap, String notation)
    {
        if(null != node)
        {
            if (node.getNodeType() == Node.ATTRIBUTE_NODE) 
            {
                // Attribute nodes arrive through processAttributes with their owner element's
                // notation, so the key is the element path plus /@ and the attribute name; a
                // repeated key, from two same-named nested elements, keeps the last value.
                String keyName = notation + "/" + "@" + node.getNodeName();
                nodeMap.put(keyName, node.getNodeValue());
            }
            
            //Attributes
            processAttributes(node.getAttributes(), nodeMap, notation);
            //Child elements
            processNodeList(node.getChildNodes(), nodeMap, notation);            
        }
    }
    
    private static void processAttributes(NamedNodeMap attributes, Map<String,String> nodeMap, String notation)
    {
        if(null != attributes)
        {
            for(int i = 0; i < attributes.getLength(); i++)
            {
                processNode(attributes.item(i), nodeMap, notation);
            }
        }
    }
 
    private static void processNodeList(NodeList nodelist, Map<String,String> nodeMap, String notation)
    {
        if(null != nodelist)
        {
            for(int i = 0; i < nodelist.getLength(); i++)
            {
                Node node = nodelist.item(i);                             
                String keyName = notation;
                
                // Only element children extend the path; text and other nodes keep the parent's
                // notation, and since they carry no attributes they add nothing to the map.
                if(node.getNodeType() == Node.ELEMENT_NODE)
                {
                    keyName = keyName + "/" + node.getNodeName();
                }
                processNode(node, nodeMap, keyName);
            }
        }
    }
}
