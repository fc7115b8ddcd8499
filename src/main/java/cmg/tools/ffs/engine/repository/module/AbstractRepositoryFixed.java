package cmg.tools.ffs.engine.repository.module;

import cmg.tools.ffs.engine.repository.Repository;

/**
 * Base for modules that hold one fixed value. Subclasses supply the text that is written back into
 * the configuration.
 */
public abstract class AbstractRepositoryFixed extends AbstractRepositoryModule {

	/**
	 * The contructor sets the configuration properties.
	 * 
	 * @param id The id for the module created from this configuration.
	 * @param name The name for the module created from this configuration.
	 * @param scope The scope for the module created from this configuration.
	 */
	public AbstractRepositoryFixed(long id, String name, Repository.ScopeType scope) {
		super(id, name, scope);
	}

	/**
	 * @return The type of this module.
	 */
	@Override
	public RepositoryModule.Type getType() {
		return RepositoryModule.Type.FIXED;
	}

	/* (non-Javadoc)
	 * @see cmg.tools.ffs.engine.repository.module.RepositoryModule#getConfigurationArguments()
	 */
	@Override
	public String getConfigurationArguments() {
		// Produces value="..." with the subclass text inserted as is. For example, a long of 42
		// gives value="42".
		StringBuilder sb = new StringBuilder();
		sb.append("value=\"");
		sb.append(valueString());
		sb.append("\"");
		return sb.toString();
	}
	
	/**
	 * @return Convert the fixed value to a string.
	 */
	public abstract String valueString();

}
