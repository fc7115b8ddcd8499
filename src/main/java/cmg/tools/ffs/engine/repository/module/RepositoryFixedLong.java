/*
 * Holds a fixed long value in an AtomicLong that can be replaced from decimal text and is reported
 * as a LONG module. Global instances are shared on clone, and local ones get their own copy.
 */
package cmg.tools.ffs.engine.repository.module;

import cmg.tools.ffs.engine.repository.Repository;

import java.util.concurrent.atomic.AtomicLong;

public class RepositoryFixedLong extends AbstractRepositoryFixed implements RepositoryModule, Cloneable
{
	private AtomicLong value = new AtomicLong();
	
	public RepositoryFixedLong(long value, Repository.ScopeType scopeType, Long id, String theName) {
		super(id, theName, scopeType);
		setValue(value);
	}

	private void setValue(long theValue) {
		// AtomicLong makes the write visible to other threads without a lock.
		this.value.set(theValue);
	}
	
	@Override
	public void setValue(String theValue) throws NumberFormatException {
		try {
			// Text "42" gives 42; text like "4.2", or a number outside the long range, throws
			// NumberFormatException and keeps the old value.
			setValue(Long.parseLong(theValue));
		} catch (NumberFormatException e) {
			throw e;
		}		
	}


	@Override
	public Long getCurrentValue() {
		return getValue();
	}

	@Override
	public Long getValue() {
		return value.get();
	}
	
	@Override
	public Repository.ScopeType getScopeType() {
		return scopeType;
	}

	@Override
	public ModuleType getModuleType() {
		return RepositoryModule.ModuleType.LONG;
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
			RepositoryFixedLong copy = (RepositoryFixedLong) super.clone();
			// A fresh AtomicLong keeps the copy from sharing later updates with the original.
			copy.value = new AtomicLong(value.get());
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
		return String.valueOf(value.get());
	}

}
