/*
 * Holds one scope's variables as modules keyed by numeric id, builds those modules from typed
 * strings or from a legacy XML file, and registers each stored module with a handler that it holds
 * only weakly. The factory methods give each module a new id from the handler and this
 * repository's scope, but they do not store it; addVariable stores the module and registers its
 * symbol mapping. Key names take the form ${Prefix.name}, with the prefix chosen by setScopeType.
 * A repository made from another keeps it as parent: a lookup that misses here walks up the
 * parents, clones any non-global module it finds and caches the clone, while global modules are
 * shared as they are.
 */
package cmg.tools.ffs.engine.repository;

import cmg.tools.ffs.configuration.v3.ParseException;
import cmg.tools.ffs.engine.repository.module.AbstractRepositoryModule;
import cmg.tools.ffs.engine.repository.module.RepositoryConst;
import cmg.tools.ffs.engine.repository.module.RepositoryDate;
import cmg.tools.ffs.engine.repository.module.RepositoryFixedDouble;
import cmg.tools.ffs.engine.repository.module.RepositoryFixedInitRepositoryData;
import cmg.tools.ffs.engine.repository.module.RepositoryFixedLong;
import cmg.tools.ffs.engine.repository.module.RepositoryFixedString;
import cmg.tools.ffs.engine.repository.module.RepositoryRandomRange;
import cmg.tools.ffs.engine.repository.module.RepositoryStepDouble;
import cmg.tools.ffs.engine.repository.module.RepositoryStepLong;
import cmg.tools.ffs.util.FileLoader;
import cmg.tools.ffs.util.SystemProperties;
import cmg.tools.ffs.util.XMLParser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The format of the repository file is raw XML.
 * 
 */
public class Repository {
    
    /**
     * Scope of a repository and of the modules it builds; getLocalVariable shares GLOBAL modules
     * found in a parent and clones modules of any other scope.
     */
    public static enum ScopeType{ GLOBAL {
         public String toString() {
              return "Global";
            }
        },
        
        LOCAL{
            public String toString() {
                return "Local";   
            }            
        }
    };

    /**
     * Type names are compared with attribute text by their constant names, case-sensitively, and
     * Integer is handled as Long wherever a module is built from a type. This nested enum hides
     * the package's own DataType inside this class.
     */
    public static enum DataType {String, Integer, Double, Long};
        
    /**
     * Modules of this repository by id; it also caches clones fetched from the parent.
     */
    private Map<Long, AbstractRepositoryModule> variables;
    private Logger loggerFramework;
    
    /**
     * Assigned only by setScopeType, so it follows scopeType; getKeyName inserts it into key
     * names.
     */
    private String PREFIX;               //Prefix + RepositoryModule name
    public static final String PREFIX_GLOBAL = "Global.";
    public static final String PREFIX_LOCAL = "Local.";
    
    private ScopeType scopeType;

    /**
     * Delimiters around every key that getKeyName builds, e.g. ${Global.name}.
     */
    public static final String prefixStart = "${"; //$NON-NLS-1$
    public static final String prefixEnd = "}"; //$NON-NLS-1$

    /**
     * Set by load; stays null for a repository that was never loaded from a file.
     */
    private String filename;
    /**
     * Set to false at the start of load and to true only after load finishes without an exception.
     */
    private boolean loaded = false;
    /**
     * Lookups that miss in this repository continue here; null ends the chain.
     */
    private Repository parent = null;
    
    /**
     * The reference is weak, so this repository does not keep its handler alive; once the handler
     * is collected, getRepositoryHandler returns null and methods that ask it for an id or a
     * mapping throw NullPointerException.
     */
    private WeakReference<RepositoryHandler> weakReposHandler;
    
    public Repository(final RepositoryHandler handler, final ScopeType scopeType){
        this(handler, scopeType, true);
    }
    
    /**
     * Uses a plain HashMap only when the debug system property reads true; otherwise it uses a
     * ConcurrentHashMap, which rejects null ids and null modules.
     */
    public Repository(final RepositoryHandler handler, final ScopeType scopeType, final boolean registerWithHandler){
        this.weakReposHandler = new WeakReference<RepositoryHandler>(handler);
        loggerFramework = Logger.getLogger("ffs.logfile"); //$NON-NLS-1$

        if (SystemProperties.DEBUG_REPOSNOCONMAP.readAsBoolean()) {
            this.variables = new HashMap<Long, AbstractRepositoryModule>();
        } else {
            this.variables = new ConcurrentHashMap<Long, AbstractRepositoryModule>();
        }

        // Must run before any key name is built, since it sets PREFIX.
        setScopeType(scopeType);
        if (registerWithHandler) {
            handler.add(this);
        }
    }
    
    /**
     * Builds a child repository with the same handler and scope; it is not registered with the
     * handler, starts empty and resolves missing ids through old.
     */
    public Repository(final Repository old) {
        this(old.getRepositoryHandler(), old.scopeType, false);
        this.parent = old;
    }

    
    /**
     * Dispatches each child element of an Item by its lower-cased name to the step, fixed or
     * random range builder; any other element is ignored.
     */
    @Deprecated
    private void analyseVariable(String variableKey, NodeList modelNodeList) {
        for (int i = 0; i < modelNodeList.getLength(); i++) {
            if ("step".equals(modelNodeList.item(i).getNodeName().toLowerCase())) {
                createStepItem(variableKey, modelNodeList.item(i).getAttributes());                
            }
            else if ("fixed".equals(modelNodeList.item(i).getNodeName().toLowerCase())) {
                createFixedItem(variableKey, modelNodeList.item(i).getAttributes());
            }
            else if ("randomrange".equals(modelNodeList.item(i).getNodeName().toLowerCase())) {
                createRandomRange(variableKey,modelNodeList.item(i).getAttributes());                
            }
        }
    }
    
    public Repository getParent() {
        return parent;
    }

    /**
     * Replacing the parent changes only where later misses are resolved; clones already cached
     * here stay in the map.
     */
    public void setParent(Repository parent) {
        this.parent = parent;
    }

    /**
     * Reads the value and datatype attributes case-insensitively, and both default to empty; an
     * empty or unknown type yields a string module. A Double or Long value that does not parse is
     * logged and no variable is added: datatype Integer with value 1.5 is mapped to Long, fails to
     * parse and is skipped.
     */
    private void createFixedItem(String variableKey, NamedNodeMap attributes) {
        String value="";
        String datatype="";
        String keyname = getKeyName(variableKey);
        
        for (int j = 0; j < attributes.getLength(); j++) {
            if (attributes.item(j).getNodeName().toLowerCase().equals("value")) { //$NON-NLS-1$
                value = attributes.item(j).getNodeValue();
            } else if (attributes.item(j).getNodeName().toLowerCase().equals("datatype")) { //$NON-NLS-1$
                datatype = attributes.item(j).getNodeValue();
            }
        }
        
        try{
            if (datatype.equals(DataType.Integer.toString())) {
                datatype = DataType.Long.toString();
            }
            if (datatype.equals(DataType.Double.toString())) {
                try {
                    addVariable(new RepositoryFixedDouble(Double.parseDouble(value), scopeType, getRepositoryHandler().getUniqueId(), keyname));
                } catch (Exception e) {
                    loggerFramework.warning("Cannot create a fixed Double with the value: " + value);
                }
            } else if (datatype.equals(DataType.Long.toString())) {
                try {
                    addVariable(new RepositoryFixedLong(Long.parseLong(value), scopeType, getRepositoryHandler().getUniqueId(), keyname));
                } catch (Exception e) {
                    loggerFramework.warning("Cannot create a fixed Long with the value: " + value);
                }
            } else {
                    addVariable(new RepositoryFixedString(value, scopeType, getRepositoryHandler().getUniqueId(), keyname));
            }
        } catch (Exception exception) {
            // Any other failure, for instance from the handler, only logs the error and drops this
            // one variable, so loading continues.
            loggerFramework.log(Level.SEVERE, "Error: " + exception.getMessage() + " . Ignoring the variable: " +variableKey, exception); //$NON-NLS-1$ //$NON-NLS-2$
        }        
    }

    /**
     * Attributes are looked up by exact name, so a missing start, stepsize or max reaches the step
     * module as null. Only Double and Long, or Integer mapped to Long, produce a module; any other
     * type is logged and skipped.
     */
    private void createStepItem(String variableKey, final NamedNodeMap attributes) {
        final String keyname = getKeyName(variableKey);
        
        final String startString = getNameFromAttributes(attributes, "start");
        final String stepsizeString = getNameFromAttributes(attributes, "stepsize");
        final String maxString = getNameFromAttributes(attributes, "max");
        String typeString = getNameFromAttributes(attributes, "type");

        if (typeString.equals(DataType.Integer.toString())){
            typeString = DataType.Long.toString();
        }
        
        AbstractRepositoryModule stepModule;
        if (typeString.equals(DataType.Double.toString())) {
            stepModule = new RepositoryStepDouble(startString, stepsizeString, maxString, getRepositoryHandler().getUniqueId(), keyname, scopeType);
        } else  if (typeString.equals(DataType.Long.toString())){
            stepModule = new RepositoryStepLong(startString, stepsizeString, maxString, getRepositoryHandler().getUniqueId(), keyname, scopeType);
        } else{
            stepModule=null;
            loggerFramework.warning("Error: The step module can only have the datatype Integer, Double or Long. Ignoring the variable: " + keyname); //$NON-NLS-1$
        }

        if (null != stepModule) {
            addVariable(stepModule);
        }
    }

    /**
     * Returns the attribute's value, or null when the attribute is absent.
     */
    private String getNameFromAttributes(final NamedNodeMap attributes, final String name) {
        Node namedItem = attributes.getNamedItem(name);
        if (namedItem == null) {
            return null;
        }
        return namedItem.getNodeValue();
    }
    
    /**
     * The from and to attributes are matched case-insensitively and default to empty strings;
     * their raw text is passed to the random range factory, and the result is stored.
     */
    private void createRandomRange(String variableKey, NamedNodeMap attributes) {
        String keyname = getKeyName(variableKey);

        String rangeFrom = "";
        String rangeTo = "";

        for (int j = 0; j < attributes.getLength(); j++) {
            String value = attributes.item(j).getNodeValue();

            if (attributes.item(j).getNodeName().toLowerCase().equals("from")) { //$NON-NLS-1$
                rangeFrom = value;
            } else if (attributes.item(j).getNodeName().toLowerCase().equals("to")) { //$NON-NLS-1$
                rangeTo = value;
            }

        }

        AbstractRepositoryModule randomRangeModule = createRandomRangeModule(keyname, rangeFrom, rangeTo);
        addVariable(randomRangeModule);
    }

    /**
     * Wraps name as ${PREFIX name} and adds the scope prefix only when name does not already
     * contain it somewhere; in LOCAL scope both "x" and "Local.x" give "${Local.x}".
     */
    public String getKeyName(String name) {
        StringBuilder keyName = new StringBuilder();
        keyName.append(prefixStart);
        if (name.indexOf(PREFIX) == -1) {
            keyName.append(PREFIX);
            }
            keyName.append(name);
        keyName.append(prefixEnd);

        return keyName.toString();
    }

    /**
     * Loads the variables from a repository XML file.
     */
    @Deprecated
    public Map<Long, AbstractRepositoryModule> load(String filename, ScopeType scopeType) throws Exception {
        // Clearing first means a reload replaces every module, including cached parent clones; on
        // an exception the map may keep the variables read so far while loaded stays false.
        this.loaded = false;
        variables.clear();

        this.filename = filename;
        setScopeType(scopeType);

        String variableKey = ""; //$NON-NLS-1$

        try {
            // The whole file is loaded and parsed in memory, and only the first Repository element
            // is read.
            XMLParser xmlParser = new XMLParser(FileLoader.loadFile(filename).getBytes());
            List<NodeList> rootArrayList = xmlParser.getNodes(null, "Repository"); //$NON-NLS-1$

            // With no Repository element the map stays empty, yet the repository is still marked
            // loaded.
            if (null != rootArrayList) {
                NodeList rootNodeList = rootArrayList.get(0);
                List<NodeList> variableList = xmlParser.getNodes(rootNodeList, "Variable"); //$NON-NLS-1$

                for (Iterator<NodeList> variableIterator = variableList.iterator(); variableIterator.hasNext();) {
                    NodeList nodeList = variableIterator.next();
                    Node nodeVariable = (Node) nodeList;
                    // Reset for each Variable, so one without a name attribute is skipped instead
                    // of reusing the previous name.
                    variableKey = ""; //$NON-NLS-1$
                    NamedNodeMap attributes = nodeVariable.getAttributes();

                    for (int i = 0; i < attributes.getLength(); i++) {
                        if (attributes.item(i).getNodeName().toLowerCase().equals("name")) { //$NON-NLS-1$
                            variableKey = attributes.item(i).getNodeValue();
                            break;
                        }
                    }

                    // Each Item of a named Variable is dispatched with the same variable key.
                    if (!"".equals(variableKey)) { //$NON-NLS-1$

                        NodeList itemNodeList = nodeList;
                        List<NodeList> itemList = xmlParser.getNodes(itemNodeList, "Item"); //$NON-NLS-1$

                        for (Iterator<NodeList> itemIterator = itemList.iterator(); itemIterator.hasNext();) {
                            NodeList modelNodeList = itemIterator.next();
                            analyseVariable(variableKey, modelNodeList);
                        }
                    }

                }

            }

        } catch (Exception e) {
            throw e;
        }
        this.loaded = true;
        // Returns the live map, so callers see later changes to it.
        return this.variables;
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    public String getFilename() {
        return this.filename;
    }

    @Override
    public String toString() {
        // Shows the scope word from ScopeType.toString and the identity hash code in hex, e.g.
        // Repository (Local)@ followed by that hex value.
        return "Repository (" + scopeType.toString() + ")@" + Integer.toHexString(hashCode());        
    }

    public ScopeType getScopeType() {
        return scopeType;
    }

    /**
     * The new prefix applies only to key names and modules built afterwards; a null scope throws
     * NullPointerException at the switch.
     */
    public void setScopeType(ScopeType scopeType) {
        this.scopeType = scopeType ;        
        switch(scopeType){
            case GLOBAL: PREFIX = PREFIX_GLOBAL; break;
            case LOCAL: PREFIX = PREFIX_LOCAL; break;
        }
                
    }
    
    /**
     * Returns the registered RepositoryHandler for this repository.
     * 
     * @return A RepositoryHandler or null.
     */
    public RepositoryHandler getRepositoryHandler() {
        return this.weakReposHandler.get();
    }
    
    /**
     * Returns the live map, not a copy.
     */
    public Map<Long, AbstractRepositoryModule> getContens() {
        return this.variables;
    }
    
    /**
     * Builds the data through the handler, tied to this repository, and wraps it in a fixed-init
     * module that is not stored here.
     */
    public AbstractRepositoryModule createVariableFixedModule(final String string, final String name, final DataType theDatatype) throws ParseException {
        RepositoryStringData repositoryData = getRepositoryHandler().createRepositoryData(string, this);

        return new RepositoryFixedInitRepositoryData(getRepositoryHandler().getUniqueId(),name, scopeType, repositoryData, this);
    }
    
    /**
     * With a type, the value is parsed as that type, and a string module is used when it does not
     * parse; without a type, the type is guessed from the text. The module is not stored; pass it
     * to addVariable.
     */
    public AbstractRepositoryModule createFixedModule(final String value, final String theName, DataType datatype) {
        AbstractRepositoryModule fixedModule = null;
        if (null != datatype) {
            switch (datatype) {
                // For example, type Double with "abc" gives a string module holding abc.
                case Double:
                    try {
                        double doubleValue = Double.parseDouble(value);
                        fixedModule = new RepositoryFixedDouble(doubleValue, scopeType, getRepositoryHandler().getUniqueId(), theName);
                        break;
                    } catch (NumberFormatException e) {
                        // value is not parseable as double (use string)
                        fixedModule = new RepositoryFixedString(value, scopeType, getRepositoryHandler().getUniqueId(), theName);
                        break;
                    }
                // Falls through into the Long case, so "007" gives a Long module holding 7.
                case Integer:
                    // use Long to remove possible leading zeros
                    datatype = DataType.Long;
                case Long:
                    try {
                        long longValue = Long.parseLong(value);
                        fixedModule = new RepositoryFixedLong(longValue, scopeType, getRepositoryHandler().getUniqueId(), theName);
                    } catch (NumberFormatException e) {
                        // value is not parseable as Long (use string)
                        fixedModule = new RepositoryFixedString(value, scopeType, getRepositoryHandler().getUniqueId(), theName);
                        break;
                    }
                    break;
                default:
                    // other data types are stored as string
                    fixedModule = new RepositoryFixedString(value, scopeType, getRepositoryHandler().getUniqueId(), theName);
                    break;
            }
        } else {
            // When no type is given, any dot leads to a double attempt: "1.5" becomes a Double
            // module and "1.2.3" a string module.
            int pos = value.indexOf(".");
            if (-1 != pos) {
                // may be double
                try {
                    double doubleValue = Double.parseDouble(value);
                    fixedModule = new RepositoryFixedDouble(doubleValue, scopeType, getRepositoryHandler().getUniqueId(), theName);
                } catch (NumberFormatException e) {
                    // value is not parseable as double (use string)
                    fixedModule = new RepositoryFixedString(value, scopeType, getRepositoryHandler().getUniqueId(), theName);
                }
            } else {
                //may be long
                String regexp = "^[1-9][0-9]*|[0]";
                // The whole value must be 0 or digits without a leading zero: "42" becomes a Long,
                // while "042", "-5" and "" stay strings; "99999999999999999999" matches but
                // overflows long, so it also becomes a string.
                if (value.matches(regexp)) {
                    try {
                        long longValue = Long.parseLong(value);
                        fixedModule = new RepositoryFixedLong(longValue, scopeType, getRepositoryHandler().getUniqueId(), theName);
                    } catch (NumberFormatException e) {
                        // value is not parseable as Long (use string)
                        fixedModule = new RepositoryFixedString(value, scopeType, getRepositoryHandler().getUniqueId(), theName);
                    }
                }else{
                    fixedModule = new RepositoryFixedString(value, scopeType, getRepositoryHandler().getUniqueId(), theName);
                }
            }
        }
        return fixedModule;        
    }

    /**
     * Parses value as a Double or a Long for the given type, with Integer parsed as Long. A bad
     * number is rethrown with the name, value and type: start, abc and Long give "The start value
     * (abc) cannot be parsed as a Long". A String type throws the step-module message, and a null
     * type throws an unwrapped NullPointerException.
     */
    private Object parseValue(String name, String value, DataType datatype) throws Exception {
        Object retVal = null;
        try {
            switch (datatype) {
                case Double:
                    double dbl = Double.parseDouble(value);
                    retVal = Double.valueOf(dbl);
                    break;
                case Integer:
                    // Integers are Longs.
                case Long:
                    long longValue = Long.parseLong(value);
                    retVal = Long.valueOf(longValue);
                    break;
                default:
                    throw new Exception("The step module can only have the datatype Integer, Double or Long.");
            }

        } catch (NumberFormatException e) {
            throw new Exception("The " + name + " value (" + value + ") cannot be parsed as a " + datatype.name());
        }
        return retVal;
    }
    
    /**
     * Start, step and max are passed as text to the step module, and Integer falls through to
     * Long. Any exception, including one for an unsupported or null type, is rethrown as an
     * Exception whose message starts with Failed to initialize and the name, with the cause kept.
     * The module is not stored.
     */
    public AbstractRepositoryModule createStepModule(final String theName, final String start, final String step, final String max, DataType datatype)
        throws Exception {                
        AbstractRepositoryModule stepModule = null;

        try {
            switch (datatype) {
            case Double:
                stepModule = new RepositoryStepDouble(start, step, max, getRepositoryHandler().getUniqueId(), theName, scopeType);
                break;
            case Integer:
                //Integers are Longs.
                datatype = DataType.Long;
            case Long:                
                stepModule = new RepositoryStepLong(start, step, max, getRepositoryHandler().getUniqueId(), theName, scopeType);
                break;
            default:
                throw new Exception("The step module can only have the datatype Integer, Double or Long.");
            }
        } catch(Exception e){
            throw new Exception("Failed to initialize " + theName + " :\n" + e.getMessage(), e);
        }
        return stepModule;            
    }

    /**
     * Like the other factories, it takes a new id from the handler and returns the module without
     * storing it.
     */
    public AbstractRepositoryModule createRandomRangeModule(String theName, String from, String to) {       
        return new RepositoryRandomRange(from, to, scopeType, getRepositoryHandler().getUniqueId(), theName);
    }
    
    /**
     * The format, parse format, time zone and value go to the date module, and its
     * java.text.ParseException is passed on to the caller.
     */
    public AbstractRepositoryModule createDateModule(String theName, String format,  String parseformat,  String timezone, String value) throws java.text.ParseException{        
        return new RepositoryDate(format, parseformat, timezone, value, getRepositoryHandler().getUniqueId(), theName, scopeType);        
    }

    public AbstractRepositoryModule createConstModule(String value) {
        return new RepositoryConst(getRepositoryHandler().getUniqueId(), scopeType, value);
    }

    /**
     * Stores the module by its id, replacing any module already stored under that id, then
     * registers its symbol mapping with the handler; it returns the same module, so a factory call
     * can be wrapped directly.
     */
    public AbstractRepositoryModule addVariable(final AbstractRepositoryModule module) {
        Long id = module.getId();
        variables.put(id, module);
        getRepositoryHandler().addSymbolMapping(module);
        return module;
    }
    
    /**
     * A null id returns null before the map is touched; ConcurrentHashMap.get would otherwise
     * throw.
     */
    public AbstractRepositoryModule getVariable(final Long id) {
        if (id == null) {
            return null;
        }
        AbstractRepositoryModule m = _getVariable(id);
        return m;
    }
    
    private AbstractRepositoryModule _getVariable(final Long id) {
        AbstractRepositoryModule r = getLocalVariable(id);
        return r;
    }
    
    /**
     * Resolves missing ids through the parent chain, with each level asking its own parent in
     * turn. A non-global module from a parent is cloned and cached here under the clone's id, so
     * later lookups here find the copy instead of the parent's module. A global module is returned
     * as it is and not cached, so every level shares one instance.
     */
    private AbstractRepositoryModule getLocalVariable(final Long id) {
        AbstractRepositoryModule r = variables.get(id);
        if (r == null && this.parent != null) {
            AbstractRepositoryModule fromParent = parent._getVariable(id);
            if (fromParent != null) {
                if (fromParent.getScopeType() != ScopeType.GLOBAL) {
                    try {
                        r = fromParent.clone();
                        this.variables.put(r.getId(), r);
                    } catch (CloneNotSupportedException e) {
                        // A module that cannot be cloned fails the lookup with an unchecked
                        // exception.
                        throw new RuntimeException("Could not clone repository module.", e);
                    }
                } else {
                    r = fromParent;
                }                
            }
        }
        return r;
    }   
    
    /**
     * Removes every module whose name equals variableName, from this map only; the parent and the
     * handler are not touched.
     */
    public void removeVariable(final String variableName) {
        // The map is keyed by id, so the module is found by its name.
        this.variables.values().removeIf(module -> variableName.equals(module.getName()));
    }
    
    public void renameKey(String oldName, String newName) throws Exception {
        if (!oldName.equals(newName)) {
        }
    }
    
    public void unload() {
    }

    /**
     * Returns a copy sorted by module name with the case-sensitive String.compareTo, so changes to
     * the list do not affect the repository; a null name throws during the sort.
     */
    public List<AbstractRepositoryModule> getChildNodes() {
        List<AbstractRepositoryModule> returnList = new ArrayList<AbstractRepositoryModule>(this.variables.values());
        Collections.sort(returnList, new Comparator<AbstractRepositoryModule>() {
            @Override
            public int compare(final AbstractRepositoryModule o1, final AbstractRepositoryModule o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        return returnList;
    }
}
