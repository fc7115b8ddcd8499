/*
 * A checked exception, so each caller must catch or declare it; its constructors take a message, a
 * wrapped cause, or both.
 */
package cmg.tools.ffs.engine.result.assertion;

/**
 * Thrown when an assertion cannot be evaluated.
 */
public class AssertException extends Exception {

	private static final long serialVersionUID = 1L;

	public AssertException(String message) {
		super(message);
	}

	public AssertException(String message, Throwable cause) {
		super(message, cause);
	}

	public AssertException(Throwable cause) {
		super(cause);
	}
}
