/*
 * Holds a fixed double value that can be replaced from text and is reported as a DOUBLE module.
 * Global instances are shared on clone and guard their writes with a lock, while local ones are
 * cloned into independent copies.
 */
package cmg.tools.ffs.engine.repository.module;

import cmg.tools.ffs.engine.repository.Repository;

import java.util.Map;

public class RepositoryFixedDouble extends AbstractRepositoryFixed implements RepositoryModule, Cloneable
{
	Double currentValue;
	private final Object mutex = new Object();
	
	public RepositoryFixedDouble(double theValue, Repository.ScopeType scopeType, Long id, String theName) {
		super(id, theName, scopeType);
		setValue(Double.valueOf(theValue));
	}

	@Override
	public RepositoryModule.ModuleType getModuleType() {
		return RepositoryModule.ModuleType.DOUBLE;
	}
	
	private void setValue(Double theValue) {
		// Only global instances are shared between users, so only they take the lock; reads are
		// never locked.
		if (scopeType == Repository.ScopeType.GLOBAL) {
			synchronized (mutex) {
				currentValue = theValue;
			}
		} else {
			currentValue = theValue;
		}
	}
	
	@Override
	public void setValue(String theValue) throws NumberFormatException {
		try {
			// Text such as "1.5" parses to 1.5; malformed text throws NumberFormatException and
			// leaves the old value in place.
			setValue(Double.valueOf(Double.parseDouble(theValue)));
		} catch (NumberFormatException e) {
			throw e;
		}		
	}

	public void setValues(Map<String, Object> newValues) {

	}

	@Override
	public Double getCurrentValue() {
		return getValue();
	}

	@Override
	public Double getValue() {
		return currentValue;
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
			RepositoryFixedDouble copy = (RepositoryFixedDouble) super.clone();
			// The copy gets its own boxed value, so the two modules stay separate.
			copy.currentValue = new Double(currentValue.doubleValue());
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
		return currentValue.toString();
	}

}
