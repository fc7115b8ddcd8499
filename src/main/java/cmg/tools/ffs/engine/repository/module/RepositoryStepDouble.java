/*
 * Specializes the generic step module for doubles. It supplies the hooks the step base class
 * relies on: parsing strings, adding a step, comparing against the maximum, and converting values
 * to and from a long.
 */
package cmg.tools.ffs.engine.repository.module;

import cmg.tools.ffs.engine.repository.Repository;

/**
 * The step repository module for doubles.
 *
 */
public class RepositoryStepDouble
        extends AbstractRepositoryStep<Double>
        implements RepositoryModule, Cloneable {
    public RepositoryStepDouble(String start,
                                String step,
                                String max,
                                long id,
                                String name,
                                Repository.ScopeType scope) {
        super(start, step, max, id, name, scope);
    }

    public RepositoryStepDouble(Double start,
                                Double step,
                                Double max,
                                long id,
                                String name,
                                Repository.ScopeType scope) {
        super(start, step, max, id, name, scope);
    }

    /**
     * @return StepDouble ModuleType
     */
    public ModuleType getModuleType() {
        return ModuleType.DOUBLE;
    }

    @Override
    protected long toLongValue(Double value) {
        // Stores the raw IEEE 754 bit pattern instead of a rounded number, so fromLongValue
        // restores exactly the same double. For example, 1.5 maps to its bit pattern, not to 1 or
        // 2.
        return Double.doubleToLongBits(value);
    }

    @Override
    protected Double fromLongValue(long value) {
        return Double.longBitsToDouble(value);
    }

    @Override
    protected Double add(Double first, Double second) {
        return first + second;
    }

    @Override
    protected int compare(Double value, Double otherValue) {
        // A null bound is treated as Double.MAX_VALUE, so any finite value other than MAX_VALUE
        // itself compares lower.
        if (otherValue == null) {
            otherValue = Double.MAX_VALUE;
        }
        return Double.compare(value, otherValue);
    }

    @Override
    protected Double parseString(String stringValue)
            throws NumberFormatException {
        if (stringValue == null) {
            return null;
        }
        // Malformed text throws NumberFormatException to the caller.
        return Double.parseDouble(stringValue);
    }
}
