package cmg.tools.ffs.configuration.v3;

/**
 * Thrown when a version-3 configuration, or a repository read for one, cannot be parsed.
 */
public class ParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParseException(String message) {
		super(message);
	}

	public ParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
