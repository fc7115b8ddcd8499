package cmg.tools.ffs.util;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogHelper {

  public static final Level DEBUG = Level.FINER;
  private final Logger logger;

  /**
   * Shared instance that writes to the "ffs.logfile" logger.
   */
  public static final LogHelper std = new LogHelper();

  public LogHelper() {
    this(Logger.getLogger("ffs.logfile")); //$NON-NLS-1$
  }

  public LogHelper(Logger logger) {
    this.logger = logger;
  }

  public Logger getLogger() {
    return logger;
  }

  public void log(Level level, Object... messages) {
    // Checked first so messages are not assembled when the level is off.
    if (logger.isLoggable(level)) {
      Throwable t = null;
      if (messages.length > 0) {
        // if last object is exception or throwable take it out
        Object objectEx = messages[messages.length - 1];
        // Only the last argument counts as the throwable: log(level, "x", e) hands e to the
        // logger. A throwable in any other position is printed as text with its stack trace.
        if (objectEx instanceof Throwable) {
          t = (Throwable) objectEx;
          // same as Arrays.copyOfRange(messages, 0, message.length - 1);
          messages = Arrays.copyOf(messages, messages.length - 1);
        }
      }
      logger.log(level, assemble(messages), t);
    }
  }

  /**
   * Appends all messages to one big String instance.
   * Uses the fancy {@link StringUtil#appendObjectToBuilder(StringBuilder, Object, String, int)} for printing details.
   */
  public static String assemble(Object[] messages) {
    StringBuilder sb = new StringBuilder();
    for (Object m : messages) {
      if( m instanceof Object[]) {
        m = assemble((Object[]) m); // Nested arrays are assembled into a single string first
      }
      StringUtil.appendObjectToBuilder(sb, m, "", 0); //$NON-NLS-1$
    }
    return sb.toString();
  }
}
