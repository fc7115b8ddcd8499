package cmg.tools.ffs.engine.repository.module;

import cmg.tools.ffs.engine.repository.Repository;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counter that advances by the step on each getValue and wraps to the start value after passing
 * the maximum. It is held as a long so updates can be atomic.
 */
public abstract class AbstractRepositoryStep<E extends Number> extends AbstractRepositoryModule {

	/** The next value. This value is incremented by Step or just overridden with setValue. */
	private AtomicLong currentValue = new AtomicLong();
	
	/** The maximum value. */
	private E maxValue = null;
	
	/** The start value. */
	private E startValue = null;
	
	/** The step value that is added on each step. */
	private E stepValue = null;
	
	/** The receiver was just set. */ 
	private AtomicBoolean wasJustSet = new AtomicBoolean();
	
	/**
	 * Constructor with all values set.
	 * 
	 * @param start The start value.
	 * @param step The step value.
	 * @param max The maximum value.
	 * @param id The id of the module.
	 * @param name The name of the module.
	 * @param scope The scope of the module.
	 */
	public AbstractRepositoryStep(E start, E step, E max, long id, String name, Repository.ScopeType scope) {
		super(id, name, scope);
		this.startValue = start;
		this.stepValue = step;
		this.maxValue = max;
		setValue(startValue);
	}

	/**
	 * Constructor with all values set.
	 * 
	 * @param start The start value.
	 * @param step The step value.
	 * @param max The maximum value.
	 * @param id The id of the module.
	 * @param name The name of the module.
	 * @param scope The scope of the module.
	 */
	public AbstractRepositoryStep(String start, String step, String max, long id, String name, Repository.ScopeType scope) {
		super(id, name, scope);
		this.startValue = parseString(start);
		this.stepValue = parseString(step);
		this.maxValue = parseString(max);
		setValue(startValue);
	}

	/* (non-Javadoc)
	 * @see cmg.tools.ffs.engine.repository.module.AbstractRepositoryModule#clone()
	 */
	@Override
	public AbstractRepositoryModule clone() throws CloneNotSupportedException {
		try {
			// Global modules are shared: clone returns the same instance, so every user steps one
			// counter.
			if (scopeType == Repository.ScopeType.GLOBAL) {
				return this;
			}
			@SuppressWarnings("unchecked")
			AbstractRepositoryStep<E> copy = (AbstractRepositoryStep<E>) super.clone();
			// Fresh atomics let the copy step independently; super.clone alone would share them
			// with the original.
			copy.currentValue = new AtomicLong(currentValue.get());
			copy.wasJustSet = new AtomicBoolean(wasJustSet.get());
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new Error("This should not occur since we implement Cloneable");
		}		
	}

	/* (non-Javadoc)
	 * @see cmg.tools.ffs.engine.repository.module.AbstractRepositoryModule#getConfigurationArguments()
	 */
	@Override
	public String getConfigurationArguments() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("start=\"").append(startValue).append("\"");
		stringBuilder.append(" stepsize=\"").append(stepValue).append("\"");
		// max is optional in the written configuration, while start and stepsize are always
		// written.
		if (maxValue != null) {
			stringBuilder.append(" max=\"").append(maxValue).append("\"");
		}
		return stringBuilder.toString();
	}

	/* (non-Javadoc)
	 * @see cmg.tools.ffs.engine.repository.module.AbstractRepositoryModule#getCurrentValue()
	 */
	@Override
	public E getCurrentValue() {
		// Reads without advancing.
		return fromLongValue(currentValue.get());
	}

	/**
	 * @return The maximum value.
	 */
	public E getMaxValue() {
		return maxValue;
	}
	
	/**
	 * @return The start value.
	 */
	public E getStartValue() {
		return startValue;
	}
	
	/**
	 * @return The step value.
	 */
	public E getStep() {
		return stepValue;
	}

	/* (non-Javadoc)
	 * @see cmg.tools.ffs.engine.repository.module.AbstractRepositoryModule#getType()
	 */
	@Override
	public Type getType() {
		return RepositoryModule.Type.STEP;
	}

	/* (non-Javadoc)
	 * @see cmg.tools.ffs.engine.repository.module.AbstractRepositoryModule#getValue()
	 */
	@Override
	public final E getValue() {
		// Each read advances and returns the value before the step. For example, start 1, step 2,
		// max 5 gives 1, 3, 5, 1, ...
		return getAndStep();
	}
	
	/**
	 * Set the maximum value for the module.
	 * @param maxValue the new maximum value.
	 */
	public void setMaxValue(E maxValue) {
		this.maxValue = maxValue;
	}
	
	public void setMaxValue(String maxString) {
		setMaxValue(parseString(maxString));
	}

	/**
	 * Set the start or minimum value for the module.
	 * @param startValue the new start value.
	 */
	public void setStartValue(E startValue) {
		this.startValue = startValue;
	}

	public void setStartValue(String startString) {
		setStartValue(parseString(startString));
	}

	/**
	 * Set the step value for the module.
	 * @param step the new step value.
	 */
	public void setStep(E step) {
		stepValue = step;
	}

	public void setStep(String theValue) throws NumberFormatException {
		setStep(parseString(theValue));
	}

	/**
	 * Set the current value for the module.
	 * @param theValue The new value for the module.
	 */
	public void setValue(E theValue) {
		// A null old value means an unconditional set. The wrap rule still applies, so a value
		// above max becomes the start value.
		atomicSet(theValue, null);
		wasJustSet.set(true);
	}

	/**
	 * Set the current value for the module.
	 * @param stringValue the new string value for the module.
	 * @throws NumberFormatException
	 */
	public void setValue(String stringValue) throws NumberFormatException {
		setValue(parseString(stringValue));
	}
	
	/**
	 * @param s The string value to convert to this class.
	 * @return The string value converted to type E.
	 * @throws NumberFormatException If the string could not be converted.
	 */
	protected abstract E parseString(String s) throws NumberFormatException;
	
	/**
	 * Addition the addend value to the augend value which together will type E.
	 * @param augend The augend value
	 * @param addend The addend value
	 * @return The value of  augend + addend of type E
	 */
	protected abstract E add(E augend, E addend);
	
	/**
	 * Compare the first value against the second. The result will be an int with the possible values:
	 *    0, if first == second
	 *    1, if first > second
	 *    -1 if first < second
	 * 
	 * @param first the first value.
	 * @param second the second value.
	 * @return 0 if equal, 1 if larger and -1 if smaller.
	 */
	protected abstract int compare(E first, E second);
	
	/**
	 * Convert a value of type long to the value object of this.
	 * @param value The long value.
	 * @return the value converted to a value.
	 */
	protected abstract E fromLongValue(long value);

	/**
	 * Convert a value object of this class to the representing long value.
	 * @param value The value to convert to long.
	 * @return The value represented as a long value.
	 */
	protected abstract long toLongValue(E value);

	/**
	 * With old given, compares and sets against old's long value. Returns null when another thread
	 * changed the value first.
	 */
	private E atomicSet(E newValue, E old) {
		// Only values strictly greater than max wrap to start; a value equal to max is kept.
		if (compare(newValue, maxValue) > 0) {
			newValue = startValue;
		}
		if (old != null) {
			if (!currentValue.compareAndSet(toLongValue(old), toLongValue(newValue))) {
				return null;
			}
		} else {
			currentValue.set(toLongValue(newValue));
		}
		return newValue;
	}
	
	private E getAndStep() {
		E old = null;
		E newValue = null;
		// Retries until the compare-and-set succeeds, so concurrent getValue calls each get a
		// distinct step.
		do {
			old = getCurrentValue();
			newValue = add(old, stepValue);
			newValue = atomicSet(newValue, old);
		} while (newValue == null);
		return old;
	}

}
