package cmg.tools.ffs.engine.repository.module;

import cmg.tools.ffs.engine.repository.Repository;
import cmg.tools.ffs.engine.repository.RepositoryVariableStringData;

import java.util.List;

/**
 * A function is used to calculate a value.
 * The value is updated by calling invoke.
 */
public abstract class AbstractRepositoryFunction extends AbstractRepositoryModule {
	/**
	 * This is an inner, non-static class, so creating one needs an enclosing function instance.
	 */
	public final class FunctionException extends Exception  {

		private static final long serialVersionUID = -6277764723742890604L;

		public FunctionException(String string, Throwable e) {
			super(string, e);
		}

	}
	
	/**
	 * @param arguments - The argument to the function. The argument could be a fixed
	 * value or a reference to a variable.   
	 * @param id The id for the module created from this configuration.
	 * @param name The name for the module created from this configuration.
	 */
	public AbstractRepositoryFunction(List<RepositoryVariableStringData> arguments, Long id, String name) {
		// A function is always created with local scope. The arguments list is not stored by this
		// class.
		super(id, name, Repository.ScopeType.LOCAL);
	}

	/**
	 * @return Always null.
	 */
	@Override
	public Object getCurrentValue() {
		// The value, current value and module type are always null here, because a function keeps
		// no value of its own in this class.
		return null;
	}

	/**
	 * @return Always null.
	 */
	@Override
	public ModuleType getModuleType() {
		return null;
	}

	/**
	 * @return Always null.
	 */
	@Override
	public Object getValue() {
		return null;
	}

	/**
	 * Not possible to change the value of a function.
	 * @param value the new value
	 * @throws Exception
	 */
	@Override
	public void setValue(String value) throws Exception {
		// Not possible to change the value of a function.
	}

	/**
	 * @return The type of this function.
	 */
	@Override
	public RepositoryModule.Type getType() {
		return RepositoryModule.Type.FUNCTION;
	}

	/* (non-Javadoc)
	 * @see cmg.tools.ffs.engine.repository.module.RepositoryModule#getConfigurationArguments()
	 */
	@Override
	public String getConfigurationArguments() {
		// No configuration arguments are written for a function; callers always get null.
		return null;
	}
	
	/**
	 * Invoke must be implemented so that the function can be called to update
	 * the value.
	 * 
	 * @param module The module that is the owner of this function.
	 * @param repos The repository where the variables used by this function are stored.
	 * @throws FunctionException
	 */
	public abstract void invoke(RepositoryModule module, Repository repos) throws FunctionException;
	
}
