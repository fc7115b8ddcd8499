/*
 * Checked exception that carries only a message, thrown when a configuration file is missing,
 * unreadable, invalid or of an unaccepted version.
 */
package cmg.tools.ffs.configuration;

/**
 * Exception for invalid configuration.
 *
 */
public class InvalidConfigurationException extends Exception {
	
	private static final long serialVersionUID = -6325624652904779926L;

	public InvalidConfigurationException (String message) {
		super (message);
	}
}
