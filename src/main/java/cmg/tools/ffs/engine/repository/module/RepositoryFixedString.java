/*
 * Holds a fixed string value that can be replaced through setValue and is reported as a STRING
 * module; global instances are shared on clone, and local ones are copied.
 */
package cmg.tools.ffs.engine.repository.module;

import cmg.tools.ffs.engine.repository.Repository;

public class RepositoryFixedString extends AbstractRepositoryFixed implements RepositoryModule, Cloneable {

	String fixedValue;
	private final Object mutex = new Object();
	
    public RepositoryFixedString(String value, Repository.ScopeType scopeType, Long id, String theName) {
    	super(id, theName, scopeType);
		setValue(value);    	
    }

	@Override
	public RepositoryModule.ModuleType getModuleType() {
		return RepositoryModule.ModuleType.STRING;
	}

	@Override
	public RepositoryModule.Type getType() {
		return RepositoryModule.Type.FIXED;
	}
	
	@Override
	public String toString() {
		// Shows only the quoted value, so abc prints as "abc" rather than in the name=value form
		// of the base class.
		return "\"" + fixedValue + "\"";
	}


	@Override
	public void setValue(String theValue) {
		// Writes go through the mutex, while reads take no lock.
		synchronized (mutex) {
			fixedValue = theValue;
		}
	}

	@Override
	public String getCurrentValue() {
		return getValue();
	}

	@Override
	public String getValue() {
		return fixedValue;
	}

	/* (non-Javadoc)
	 * @see cmg.tools.ffs.engine.repository.module.AbstractRepositoryModule#clone()
	 */
	@Override
	public AbstractRepositoryModule clone() throws CloneNotSupportedException {
		try {
			if (scopeType == Repository.ScopeType.GLOBAL) {
				return this;
			}
			RepositoryFixedString copy = (RepositoryFixedString) super.clone();
			// Strings are immutable, so sharing the reference with the copy is enough.
			copy.fixedValue = fixedValue;
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new Error("This should not occur since we implement Cloneable");
		}		
	}
	
	@Override
	public void unload() {
	}
	
	@Override
	public String valueString() {
		// The value is returned raw, so a null value reaches the configuration as the text null.
		return fixedValue;
	}


}
