package cmg.tools.ffs.engine.repository.module;

import cmg.tools.ffs.engine.repository.Repository;

/**
 * The step repository module for longs.
 *
 */
public class RepositoryStepLong
        extends AbstractRepositoryStep<Long>
        implements RepositoryModule, Cloneable {

    /**
     * Creates a new RepositoryStepLong from the parsed values.
     *
     * @param start   First value of the step
     * @param step    Increase this value for each set
     * @param max     Maximum value for the step
     * @param id      The id of the Module
     * @param name    Name of the Module
     * @param scope   The scope of the Module
     */
    public RepositoryStepLong(String start,
                              String step,
                              String max,
                              long id,
                              String name,
                              Repository.ScopeType scope) {
        super(start, step, max, id, name, scope);
    }

    /**
     * Creates a new RepositoryStepLong from the given values.
     */
    public RepositoryStepLong(Long start,
                              Long step,
                              Long max,
                              long id,
                              String name,
                              Repository.ScopeType scope) {
        super(start, step, max, id, name, scope);
    }

    /**
     * @return StepLong ModuleType
     */
    public ModuleType getModuleType() {
        return ModuleType.LONG;
    }

    @Override
    protected long toLongValue(Long value) {
        // Unboxing a null value throws NullPointerException.
        return value;
    }

    @Override
    protected Long fromLongValue(long value) {
        return (Long)value;
    }

    @Override
    protected Long add(Long first, Long second) {
        // Long addition wraps on overflow without error, so Long.MAX_VALUE plus 1 gives
        // Long.MIN_VALUE.
        return first + second;
    }

    @Override
    protected int compare(Long value, Long otherValue) {
        if (otherValue == null) {
            // A null bound compares as Long.MAX_VALUE, meaning no upper limit.
            otherValue = Long.MAX_VALUE;
        }
        return value.compareTo(otherValue);
    }

    @Override
    protected Long parseString(String stringValue) throws NumberFormatException {
        // Null stays null. Text that is not a whole number, such as "1.5", throws
        // NumberFormatException.
        if (stringValue == null) {
            return null;
        }
        return Long.parseLong(stringValue);
    }
}
