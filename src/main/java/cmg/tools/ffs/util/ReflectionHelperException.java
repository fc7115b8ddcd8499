/*
 * Unchecked exception thrown by ReflectionHelper, carrying a message and the reflective exception
 * that caused it.
 */
package cmg.tools.ffs.util;

public class ReflectionHelperException extends RuntimeException {

	private static final long serialVersionUID = -5280677508972286172L;

	public ReflectionHelperException(String message, Throwable e) {
		super(message, e);
	}

}
