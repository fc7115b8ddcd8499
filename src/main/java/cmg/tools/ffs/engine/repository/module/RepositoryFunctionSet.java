/*
 * Copies a value into the module it is invoked on. The first constructor argument is kept as the
 * data source. invoke resolves that source against the given repository and passes the resulting
 * string to the target module's setValue. The function holds no value of its own: getCurrentValue
 * returns null, getValue throws, setValue ignores its input, and unload releases the data source.
 */
package cmg.tools.ffs.engine.repository.module;

import cmg.tools.ffs.engine.repository.Repository;
import cmg.tools.ffs.engine.repository.RepositoryStringData;
import cmg.tools.ffs.engine.repository.RepositoryVariableStringData;

import java.util.List;

/**
 * Function that sets the value of the {@link RepositoryModule} it is invoked on
 * to its first argument.
 *
 */
public class RepositoryFunctionSet
        extends AbstractRepositoryFunction {

    private RepositoryStringData dataToSet;

    public RepositoryFunctionSet(List<RepositoryVariableStringData> arguments, Long id, String name) {
        super(arguments, id, name);
        // Removing index 0 takes the first argument out of the list that was just handed to the
        // superclass constructor. An empty list makes remove throw IndexOutOfBoundsException.
        this.dataToSet = arguments.remove(0);
    }

    @Override
    public ModuleType getModuleType() {
        return ModuleType.FUNCTION_SET;
    }

    public RepositoryStringData getDataToSet() {
        return dataToSet;
    }

    @Override
    public Object getCurrentValue() {
        return null;
    }

    @Override
    public Object getValue() {
        throw new RuntimeException("Can't getValue from a set function with out knowing the repository.");
    }

    @Override
    public void invoke(RepositoryModule module, Repository repository) throws FunctionException {
        String data;
        try {
            // Because of the cast, a result that is not a String fails with ClassCastException.
            // That exception is caught below and wrapped in a FunctionException, the same as a
            // failed lookup.
            data = (String) this.dataToSet.getData(repository);
        } catch (Exception e) {
            throw new FunctionException("Can not get data from '" + this.dataToSet + "'.", e);
        }

        try {
            module.setValue(data);
        } catch (Exception e) {
            throw new FunctionException("Can not set '" + module + "' to '" + data + "'.", e);
        }

    }

    @Override
    public void setValue(String theValue) throws Exception {
    }

    @Override
    public Repository getParent() {
        return null;
    }

    @Override
    public AbstractRepositoryModule clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public void unload() {
        if (null != this.dataToSet) {
            this.dataToSet.unload();
            this.dataToSet = null;
        }
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "=" + dataToSet.toString();
    }
}
