/*
 * Formats a log record as its raw message, with no parameter substitution, followed by the thrown
 * exception's full stack trace if there is one, and a newline.
 */
package cmg.tools.ffs.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Creates a self contained stacktrace in the log record.
 */
public class FormatterConsole extends Formatter {

	@Override
	public String format(LogRecord logRecord) {
		StringBuilder str = new StringBuilder();
		str.append(logRecord.getMessage());
		Throwable t = logRecord.getThrown();
        if (t != null) {
        	formatCause(str, t);
        }
        str.append("\n");
		return str.toString();
	}

	private void formatCause(StringBuilder str, Throwable t) {
		if (t == null) {
			return;
		}
		str.append(" - Cause:\n");
		StringWriter sw = new StringWriter(2000);
		PrintWriter pw = new PrintWriter(sw);
		// Prints the whole stack trace, including chained causes, into an in-memory buffer that is
		// then appended after the "Cause" marker.
		t.printStackTrace(pw);
		str.append(sw.getBuffer());
	}
}
