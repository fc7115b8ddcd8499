package cmg.tools.ffs.engine.repository.module;

import cmg.tools.ffs.engine.repository.Repository;

import java.lang.ref.WeakReference;

/**
 * Common state for repository modules: id, name, scope and a weakly held parent repository.
 */
public abstract class AbstractRepositoryModule implements RepositoryModule {

	/** The id for this module */
	protected long id;
	
	/** The name of the module */
	protected String theName;
	
	/** The scope of the module */
	protected Repository.ScopeType scopeType;
	
	/** A weak reference to the parent. */
	protected WeakReference<Repository> parent;
	
	/**
	 * @param id The id for the module
	 * @param name The name of the module
	 * @param scope The scope of the module
	 */
	public AbstractRepositoryModule(long id, String name, Repository.ScopeType scope) {
		this.id = id;
		theName = name;
		scopeType = scope;
	}
	
	/**
	 * Set the parent for this module.
	 * This method will create a weak reference.
	 * 
	 * @param parent the new parent that is the repository.
	 */
	@Override
	public void setParent(Repository parent) {
		// A weak reference, so a module never keeps its repository alive on its own.
		this.parent = new WeakReference<Repository>(parent);
	}
	
	/**
	 * Get the parent from the weak reference. 
	 * @return the parent repository.
	 */
	@Override
	public Repository getParent() {
		// Throws NullPointerException if setParent was never called. Returns null once the
		// repository has been collected.
		return parent.get();
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public String createName(final String name, Repository.ScopeType scopeType) {
		// An empty name is returned unchanged, and a null name throws NullPointerException.
		// Otherwise "x" with GLOBAL becomes "${Global.x}", and scopes other than GLOBAL or LOCAL
		// give "${x}".
		if (name.length() > 0) {
			String returnString = "${";

			switch(scopeType) {
			case GLOBAL:
				returnString += "Global.";
				break;
			case LOCAL:
				returnString += "Local.";
				break;
			default:
				break;
			}
	
			returnString += name;
			returnString += "}";
	
			return returnString;
		}
		return name;
	}

	/**
	 * Set the name for the module. Should only be used during the creation phase.
	 * @param name the name for the module
	 */
	@Override
	public void setName(String name) {
		theName = name;
	}

	/**
	 * @return The full name for the module.
	 */
	@Override
	public String getName() {
		// Returns the stored name exactly as it was set, with or without the ${...} form.
		return getName(false);
	}

	/**
	 * @param withOutPrefix should the name be without the prefix?
	 * @return the full name ({Global. or {Local.) or name without prefix.
	 */
	@Override
	public String getName(boolean withOutPrefix) {
		if (!withOutPrefix) {
			return theName;
		}
		return returnModuleName(theName);
	}

	/**
	 * @return the scope type.
	 */
	@Override
	public Repository.ScopeType getScopeType() {
		return scopeType;
	}
	
	public void setScopeType(Repository.ScopeType scopeType) {
		this.scopeType = scopeType;
	}
	
	/**
	 * @param repos the repository 
	 * @return The current value of the module.
	 * @deprecated Should instead use getValue. All variables are using the parent.
	 */
	@Deprecated
	public Object getValue(Repository repos) {
		return getValue();
	}
	
	/**
	 * @param repos The repository 
	 * @return the current value of the module.
	 * @deprecated Should instead use getCurrentValue. All variables are using the parent.
	 */
	@Deprecated
	public Object getCurrentValue(Repository repos) {
		return getCurrentValue();
	}

	/**
	 * Clone a module.
	 */
	@Override
	public AbstractRepositoryModule clone() throws CloneNotSupportedException {
		// Shallow copy: the parent reference and every other field are shared with the original.
		return (AbstractRepositoryModule)super.clone();
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Reads getCurrentValue rather than getValue, so printing a step module does not advance
		// it.
		return getName(false) + "=" + getCurrentValue();
	}

	/**
	 * Remove all references to reset the module.
	 */
	public void unload() {
		// Nothing is the default case.
	}
	
	/**
	 * Get the name without the prefix of ${Local. or ${Global.
	 * @param moduleName The name of the variable.
	 * @return The name without the prefixes.
	 */
	public String returnModuleName(final String moduleName) {
		String returnString = moduleName;

		// Expects the form "${Local.x}" or "${Global.x}", which yields "x". Prefixes are cut by
		// length from the front, so they must start the string.
		if (-1 != returnString.indexOf("${")) {
			returnString = returnString.substring("${".length());
			if (-1 != returnString.indexOf("}")) {
				returnString = returnString.substring(0,returnString.length() - "}".length());
			}
			int x = returnString.indexOf("Global.");
			if (-1 != x) {
				returnString = returnString.substring("Global.".length());
			}
			x = returnString.indexOf("Local.");
			if (-1 != x) {
				returnString = returnString.substring("Local.".length());
			}
		}
		
		return returnString;
	}
	
	/**
	 * Get the configuration arguments in a valid XML string.
	 * @return the arguments for the receiver.
	 */
	public abstract String getConfigurationArguments();
}
