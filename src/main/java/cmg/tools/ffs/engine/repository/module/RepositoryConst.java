/*
 * Holds a constant string that also serves as the module name, reported as a fixed STRING module
 * that refuses any change; cloning hands back the same instance.
 */
package cmg.tools.ffs.engine.repository.module;

import cmg.tools.ffs.engine.repository.Repository;

/**
 * A fixed const value.
 */
public class RepositoryConst extends AbstractRepositoryModule {
	
	private String value;

	public RepositoryConst(Long id, Repository.ScopeType scope, String value) {
		// The value doubles as the name, so getName returns the constant text itself.
		super(id, value, scope);
		this.value = value;
	}
	
	@Override
	public Object getCurrentValue() {
		return value;
	}
	
	@Override
	public ModuleType getModuleType() {
		return RepositoryModule.ModuleType.STRING;
	}
	
	/* (non-Javadoc)
	 * @see cmg.tools.ffs.engine.repository.module.AbstractRepositoryModule#clone()
	 */
	@Override
	public AbstractRepositoryModule clone() throws CloneNotSupportedException {
		// No copy is made: every clone shares this one instance, which works because the value can
		// never change.
		return this;
	}	

	@Override
	public RepositoryModule.Type getType() {
		return RepositoryModule.Type.FIXED;
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public void setValue(String value) throws Exception {
		throw new RuntimeException("Setting the value of a const is not allowed.");
	}
	/* (non-Javadoc)
	 * @see cmg.tools.ffs.engine.repository.module.RepositoryModule#getConfigurationArguments()
	 */
	@Override
	public String getConfigurationArguments() {
		return null;
	}

}
