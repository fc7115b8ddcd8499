/*
 * Turns text templates made of "${name}" keys, ".func(args)" calls after a key and backslash
 * escapes into repository data. Names are resolved through a two-way symbol map and a list of
 * scoped repositories. createRepositoryData scans the string from left to right and appends module
 * ids to an order list: constants for literal text, looked-up or lazily created variables for
 * keys, and a function module just before the key it applies to. If every id is a constant, the
 * result collapses into one constant; otherwise it becomes a RepositoryVariableStringData that
 * renders the list later. The LOCAL-scope overloads find a repository only after one of that scope
 * has been registered with add.
 */
package cmg.tools.ffs.engine.repository;

import cmg.tools.ffs.configuration.v3.ParseException;
import cmg.tools.ffs.engine.repository.module.AbstractRepositoryFunction;
import cmg.tools.ffs.engine.repository.module.AbstractRepositoryModule;
import cmg.tools.ffs.engine.repository.module.RepositoryConst;
import cmg.tools.ffs.util.ReflectionHelper;
import cmg.tools.ffs.util.ReflectionHelperException;
import cmg.tools.ffs.util.SystemProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RepositoryHandler {

	private final Logger loggerFramework;
	private int fixedNumber = 0;
	/**
	 * Source of ids for function modules built in functionCheck; getAndIncrement means the first
	 * id handed out is 0.
	 */
	private AtomicLong uniqueId = new AtomicLong();
	/**
	 * addSymbolMapping keeps this map in step with symbolsName2Id, so a key can be resolved to an
	 * id and back.
	 */
	private ConcurrentHashMap<Long, String> symbolsId2Name = new ConcurrentHashMap<Long, String>(); 
	private ConcurrentHashMap<String, Long> symbolsName2Id = new ConcurrentHashMap<String, Long>(); 
	
	public final String prefixStart = "${";
	public final String prefixEnd = "}";
	public final String prefixEscape = "\\";
	private static final String ARGUMENT_END = ")";
	private static final String ARGUMENT_START = "(";
	private static final String FUNCTION_START= ".";
	/**
	 * Filled by addVariable and read by the deprecated removeVariable, getKeys and get; it is
	 * separate from the repositories in repositoryList.
	 */
	private Map<String, AbstractRepositoryModule> repositoryKeys = new HashMap<String, AbstractRepositoryModule> ();
	/**
	 * getRepository searches this list in insertion order, so with two repositories of the same
	 * scope the first one added wins.
	 */
	private final List<Repository> repositoryList = new ArrayList<Repository>(2);
	private static final String XML_DOCUMENT_KEY = "XMLDocument";

	public RepositoryHandler() {
		loggerFramework = Logger.getLogger("ffs.logfile");
	}

	/**
	 * Only applies when the string starts with theObjectName directly followed by ".name(args)".
	 * For "${a}.upper(x)" it instantiates RepositoryFunctionUpper, adds its id to orderList and
	 * returns the text after the last ")". Otherwise the input comes back unchanged, which callers
	 * detect with equals. Throws a ParseException if the class cannot be loaded.
	 */
	private String functionCheck(String theString, String theObjectName, List<Long> orderList, Repository repository) throws ParseException {
		// lastIndexOf makes the argument text run up to the final ")" of the remaining string, so
		// for "${a}.f(x)tail" the argument is "x" and "tail" is returned.
		int endPosition = theString.lastIndexOf(ARGUMENT_END);
		if (-1 == endPosition) {
			return theString;
		}
		int startPosition = theString.indexOf(theObjectName);
		// Both callers pass a string already cut so that the key sits at index 0; any other
		// position is treated as a broken precondition, not a ParseException.
		if (0 != startPosition) {
			throw new RuntimeException("Start pos should be 0!");
		}
		int functionStart = theString.indexOf(FUNCTION_START, theObjectName.length());
		if (-1 == functionStart) {
			return theString;
		} 
		// A dot found further on, as in "${a} .f(x)", is not a call on this key, so the string
		// comes back unchanged.
		if (functionStart != theObjectName.length()) {
			return theString;
		}
		int argumentsStart = theString.indexOf(ARGUMENT_START, functionStart);
		if (-1 == argumentsStart) {
			throw new RuntimeException("Arguments do not exists!");
		}
		String functionName = theString.substring(functionStart + 1, argumentsStart);
		String repData = theString.substring(argumentsStart + 1, endPosition);
		// Every comma splits, and each piece is parsed recursively with createRepositoryData, so
		// an argument may itself hold keys or calls; in "f(a,${b})" the piece "a" becomes constant
		// data.
		String[] args = repData.split(",");
		List<RepositoryStringData> functionArgs = new ArrayList<RepositoryStringData>(args.length);
		for (String arg : args) {
			RepositoryStringData functionData = createRepositoryData(arg, repository);
			functionArgs.add(functionData);
		}
		AbstractRepositoryFunction function = null;
		// Only the first letter is upper-cased and the rest lower-cased, so "upper", "UPPER" and
		// "uPpEr" all name the same class.
		String functionClassName = "cmg.tools.ffs.engine.repository.module.RepositoryFunction" + functionName.substring(0, 1).toUpperCase()
				+ functionName.substring(1).toLowerCase();
		// The constructor gets the parsed argument data, a fresh unique id and the call text from
		// the dot through the last ")", e.g. ".upper(x)".
		Object[] arguments = new Object[] { functionArgs, getUniqueId(), theString.substring(functionStart, endPosition + 1) };
		Class<?>[] params = new Class[] { List.class, Long.class, String.class };
		try {
			function = (AbstractRepositoryFunction) ReflectionHelper.instantiate(functionClassName, arguments, params);
		} catch (ReflectionHelperException e) {
			loggerFramework.log(Level.SEVERE, "Can't load function.", e);
			throw new ParseException("Can't load function '" + functionName + "'.", e);
		}
		// The function id enters orderList before the caller appends the key's own id;
		// RepositoryVariableStringData relies on this order, pushing the function and applying it
		// to the next non-function module.
		orderList.add(repository.addVariable(function).getId());
		theString = theString.substring(endPosition + 1);
		return theString;
	}

	public long getUniqueId() {
		// Returns the value before incrementing, so ids start at 0 and this handler never hands
		// the same id out twice, even across threads.
		return uniqueId.getAndIncrement();
	}

	public long getCurrentUniqueId() {
		// Reports the next id getUniqueId will hand out, without consuming it.
		return uniqueId.get();
	}


	public void addSymbolMapping(Long id, String name) {
		// Re-mapping an id drops its old name from symbolsName2Id; the two-argument remove deletes
		// that entry only if the old name still points at this id.
		if (symbolsId2Name.containsKey(id)) {
			loggerFramework.log(Level.INFO, "Id: " + id + " does already have a mapping '" + symbolsId2Name.get(id) + "' new value:"+name);
			symbolsName2Id.remove(symbolsId2Name.get(id), id);
		}
		symbolsId2Name.put(id, name);
		symbolsName2Id.put(name, id);
		
	}

	public void addSymbolMapping(AbstractRepositoryModule mod) {
		addSymbolMapping(mod.getId(),mod.getName());
	}

	public Long lookupId (String key) {
		// Keys are full references such as "${Local.x}", the form that createRepositoryData and
		// lazyLoading look up; an unknown key gives null.
		Long r = symbolsName2Id.get(key);
		return r;
	}

    /**
     * Adds a repository to the list
     * @param repository
     */
	public void add (Repository repository) {
		repositoryList.add(repository);
	}

    /**
     * Adds or Replaces the key
     * @param key
     * @param module
     * @param silent
     */
    public void addVariable (String key, AbstractRepositoryModule module,boolean silent) {
        if (silent) {
            addVariable(key, module, Level.FINEST);
        } else {
            addVariable(key, module, Level.FINE);
        }
    }
    /**
     * Adds or Replaces the key
     * @param key
     * @param module
     * @param loglvl
     */
    public void addVariable (String key, AbstractRepositoryModule module, Level loglvl) {
        // The containsKey check and the message are built only when the level is enabled; the put
        // below runs regardless and replaces any existing module.
        if (this.loggerFramework.isLoggable(loglvl)) {
        	if (repositoryKeys.containsKey(key)) {
        		loggerFramework.log(loglvl, "*** Added the key: " + key + " (already existed, overwriting with new value)");
        	} else {
        		loggerFramework.log(loglvl, "*** Added the key: " + key);	
        	}
        }
        repositoryKeys.put(key, module);
    }
    /**
     * Removes the repository from List.
     * @param repository
     */
	public void remove(Repository repository) {
		repositoryList.remove(repository);
	}

    /**
     * Removes all repositories from the list.
     */
    public void unload() {
        loggerFramework.fine("*** Removing keys from the repository");
        // Only the repository list is cleared; repositoryKeys and both symbol maps keep their
        // entries.
        repositoryList.clear();
    }
    
    /**
     * Removes a key from the repository.
     * @param variableName
     */
    @Deprecated
    public void removeVariable(String variableName) {
        repositoryKeys.remove(variableName);
    }

    /**
     * Gets all the keys in the repository
     */
    @Deprecated
    public Set<String> getKeys() {
        // Returns the HashMap's live key view, so later puts and removes show through it.
        return repositoryKeys.keySet();
    }
    
    /**
     * Get a specific key from the repository
     * @deprecated
     */
    @Deprecated
    public AbstractRepositoryModule get(String key) {
        return repositoryKeys.get(key);
    }

    public RepositoryStringData createRepositoryData(String string, Repository.DataType datatype)throws ParseException {
    	// Always resolves against the first registered repository of LOCAL scope.
    	Repository.ScopeType scopeType = Repository.ScopeType.LOCAL;
    	Repository repository = getRepository(scopeType);
    	return createRepositoryData(string, repository);
    }

    public RepositoryStringData createRepositoryData(String string, Repository repository) throws ParseException {
    	List<Long> orderList = new ArrayList<Long>();
		AbstractRepositoryModule module;
		int startPosition;
		int endPosition;
		String checkedString;

		repository.getScopeType();
		// Each pass consumes a leading piece of the string and appends ids to orderList; the loop
		// ends once a pass finds neither "${" nor a backslash, because the inner escape loop
		// always exits with startPosition at -1.
		do {
			startPosition = string.indexOf(prefixStart);
			if (-1 != startPosition) {
				// A startPosition below 1 means the string begins with "${"; otherwise the else
				// branch first handles the text before it.
				if (startPosition < 1) {
					// Takes the first "}" in the string, so the key runs from "${" up to it with
					// both delimiters included, e.g. "${x}" out of "${x}.f(y)".
					endPosition =  string.indexOf(prefixEnd);
					if (-1 != endPosition) {
						String theKey = string.substring(startPosition, endPosition + 1);
						Long id = lookupId(theKey);
						if (id==null) {
							// Unknown keys fall back to the Local then Global lookup and optional
							// lazy creation.
							id = lazyLoading(theKey,repository);
						}
						
						module = repository.getVariable(id);
						if (null == module) {
							StringBuilder theErrorMessage = new StringBuilder();
							theErrorMessage.append("The key ");
							theErrorMessage.append(theKey);
							theErrorMessage.append(" is missing in the repository.");
							throw new ParseException(theErrorMessage.toString());
						}
						checkedString = functionCheck(string, theKey, orderList, repository);
						/* Add the element to the order list. */
						orderList.add(module.getId());
						// Unchanged text means no call followed the key, so only the key is cut
						// off; otherwise functionCheck has already consumed the call and returned
						// what follows the last ")".
						if (checkedString.equals(string)) {
							if (endPosition + 1 <= string.length()) {
								string = string.substring(endPosition + 1);
							}
						} else {
							string = checkedString;
						}
					} else {
						// With no closing "}" anywhere, the two characters "${" become literal
						// text and scanning resumes after them.
						module = repository.createConstModule(string.substring(0, prefixStart.length()));
						/* Add the element to the order list. */
						orderList.add(module.getId());
						string = string.substring(prefixStart.length());
					}
				} else {
					int indexEscape = string.indexOf(prefixEscape);
					// An escape character directly before the prefix makes it literal text
					if (startPosition - indexEscape - prefixEscape.length() == 0) {
						// Example "a\${b}": startPosition is 2 and the first backslash is at 1, so
						// the constant "a$" is stored; the rest, "{b}", has no "${" and becomes a
						// constant too, giving "a${b}".
						StringBuilder cutText = new StringBuilder(string.substring(0, (startPosition - prefixEscape.length())));
						cutText.append(string.substring(startPosition, (startPosition + prefixEscape.length())));
						orderList.add(createConstIfNeeded(cutText.toString(),repository));
						string = string.substring(startPosition + prefixEscape.length());
					} else {
						// Text before an unescaped "${" becomes a constant; the string is then cut
						// so the key starts at 0, as functionCheck requires.
						StringBuilder cutText = new StringBuilder(string.substring(0, startPosition));
						orderList.add(createConstIfNeeded(cutText.toString(),repository));
						string = string.substring(startPosition);
						startPosition = 0;
						endPosition = string.indexOf(prefixEnd);
						if (-1 != endPosition) {
							String theKey = string.substring(startPosition, endPosition + 1);

							Long id = lookupId(theKey);
							if (id==null) {
								id = lazyLoading(theKey,repository);
							}
							
							module = repository.getVariable(id);
							if (null == module) {
								StringBuilder theErrorMessage = new StringBuilder("The key ");
								theErrorMessage.append(theKey);
								theErrorMessage.append(" is missing in the repository.");
								throw new ParseException(theErrorMessage.toString());
							}
							checkedString = functionCheck(string, theKey, orderList, repository);
							/* Add the element to the order list. */
							orderList.add(module.getId());
							if (checkedString.equals(string)) {
								string = string.substring(endPosition + 1);
							} else {
								string = checkedString;
							}
						} else {
							orderList.add(createConstIfNeeded(string.substring(0, prefixStart.length()),repository));
							string = string.substring(prefixStart.length());
						}
					}
				}
			} else {
				// Reached only when no "${" remains; this loop strips backslashes and keeps the
				// character after each one as literal text.
				do {
					startPosition = string.indexOf(prefixEscape);
					if (-1 != startPosition) {
						if (startPosition < 1) {
							// Backslash at index 0: the one character after it becomes a constant,
							// so a backslash followed by x gives "x"; a lone backslash adds a
							// constant with no text.
							endPosition = startPosition + prefixEscape.length() + 1;
							if (endPosition <= string.length()) {
								orderList.add(createConstIfNeeded(string.substring(prefixEscape.length(), endPosition),repository));
								string = string.substring(endPosition);
							} else {
								orderList.add(createConstIfNeeded(string.substring(prefixEscape.length()),repository));
								string = string.substring(prefixEscape.length());
							}
						} else {
							// A backslash at the very end is dropped, and only the text before it
							// is kept.
							if (startPosition + prefixEscape.length() >= string.length()) {
								orderList.add(createConstIfNeeded(string.substring(0, startPosition),repository));
								string = string.substring(startPosition + prefixEscape.length());
							} else {
								// The text before the backslash plus the one escaped character
								// form a single constant: "a", a backslash, then "bc" stores "ab"
								// and leaves "c" for the next pass.
								StringBuilder strBuffer = new StringBuilder(string.substring(0, startPosition));
								endPosition = startPosition + prefixEscape.length() + 1;
								if (endPosition <= string.length()) {
									strBuffer.append(string.substring(startPosition + prefixEscape.length(), endPosition));
								}
								orderList.add(createConstIfNeeded(strBuffer.toString(),repository));
								string = string.substring(endPosition);
							}
						}
					} else {
						// The remaining plain text becomes one constant; an empty remainder adds
						// nothing.
						if (0 != string.length()) {
							orderList.add(createConstIfNeeded(string,repository));
						}
					}
				} while (-1 != startPosition);
			}
		} while (-1 != startPosition);
		// When every id is a RepositoryConst, the parts are joined once here, so "abc" yields a
		// RepositoryConstStringData holding "abc"; an empty input also ends up as a constant.
		String constValue = getConstantValue(repository, orderList);
		if (constValue!=null) {
			return new RepositoryConstStringData	(constValue);
		}
		return new RepositoryVariableStringData(orderList);
	}
    
	/**
	 * Returns null as soon as one module is not a RepositoryConst, which tells the caller to keep
	 * the order list.
	 */
	private String getConstantValue(Repository repository, List<Long> orderList) {
		StringBuilder sb = new StringBuilder();
		for (Long id : orderList) {
			AbstractRepositoryModule variable = repository.getVariable(id);
			if (variable instanceof RepositoryConst) {
				sb.append(variable.getCurrentValue());				
			} else {
				return null;
			}
		}
		return sb.toString();
	}

	public RepositoryXmlData createRepositoryXmlData(byte[] fileContents,String filename) throws Exception {
		Repository.ScopeType scopeType = Repository.ScopeType.LOCAL;
    	Repository repository = getRepository(scopeType);
		return createRepositoryXmlData(fileContents, repository, filename);
	}
	
	public RepositoryXmlData createRepositoryXmlData(byte[] fileContents, Repository repository, String filename) throws Exception {
		RepositoryXmlData r = new RepositoryXmlData(fileContents, repository, filename);
		return r;
	}
	/**
	 * This function will create a String Data if no variable or function with the same name exists.
	 * @param value Data to be evaluated
	 * @param repository
	 * @return
	 */
	public Long createConstIfNeeded(String value, Repository repository) {
		// Literal text that equals a registered symbol key reuses that symbol's id instead of
		// creating a new constant.
		Long id = lookupId(value);
		if (id==null){
			id = repository.addVariable( repository.createConstModule(value) ).getId();
		}
		return id;
	} 
	/**
	 * Resolves the symbol using the local scoped repository.
	 * @param value
	 * @return
	 */
	public Long lazyLoading(String value) {
		Repository repository = getRepository(Repository.ScopeType.LOCAL);
    	return lazyLoading(value,repository);
	}
	
	/**
	 * It will create the symbol if it doesn't exist and lazy initialization is enabled.
	 * 
	 * @param value
	 * @param repository
	 * @return
	 */
	public Long lazyLoading(String value,Repository repository) {
		// Strips the delimiters when both are present, so "${foo}" and "foo" both give the name
		// foo; the Local key is tried before the Global one.
		int start = value.indexOf(prefixStart);
		int stop = value.indexOf(prefixEnd);
		String name;
		if (start>=0 && stop>=0 ) {
			name = value.substring(start+prefixStart.length(), stop);
		} else {
			name = value;
		}
		String localkey = new StringBuilder()
			.append(prefixStart)
			.append("Local.")
			.append(name)
			.append(prefixEnd)
			.toString();
		Long id = lookupId(localkey);
		if (id==null) {
			String globalkey = new StringBuilder()
				.append(prefixStart)
				.append("Global.")
				.append(name)
				.append(prefixEnd)
				.toString();
			id = lookupId(globalkey);
			if ( id == null ) {
				// Only when the lazy-initialization system property is set is a fixed String
				// module keyed "${Local.foo}" created in the given repository; otherwise null is
				// returned.
				if (SystemProperties.LAZY_INITIALIZATION.readAsBoolean()) {
					AbstractRepositoryModule mod = repository.createFixedModule("", localkey, Repository.DataType.String); 
					id = repository.addVariable( mod ).getId();
					this.loggerFramework.log(Level.WARNING, "Lazy creation of: "+localkey+","+id+","+value);				
				}
			}
		}
		return id;
	}

    /**
     * Get the repositories used by the repositoryHandler
     * @return
     */
    public List<Repository> getRepositories() {
    	return repositoryList;
    }

    /**
     * Get the a specific scoped repository
     * @param scope
     * @return
     */
    public Repository getRepository(Repository.ScopeType scope) {
    	// Linear search in insertion order; returns null when no repository has that scope.
    	Repository r = null;
    	for (Repository repo : repositoryList) {
    		if (repo.getScopeType()==scope) {
    			r = repo;
    			break;
    		}
    	}
    	return r;
    }
    
    public Logger getLoggerFramework() {
		return this.loggerFramework;
	}

    /**
     * This function checks if the string uses repository variables or functions
     * @param str string to be check
     * @return TRUE if it uses repository variables or functions, FALSE if not.
     */
	public static boolean lookForRepositoryUsage(String str) {
		// Checks for the literal "${" and ignores escapes, so an escaped "\${x}" also counts as
		// usage; createRepositoryData later turns it into plain text.
		int startPosition = str.indexOf("${");
		if (-1 != startPosition) {
			return true;
		} else {
			return false;
		}
	}
}
