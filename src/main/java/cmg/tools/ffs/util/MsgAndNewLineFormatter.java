/*
 * Formats each log record as its raw message text followed by a newline, with no level, time or
 * source.
 */
package cmg.tools.ffs.util;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

//  tag::formatterClass[]
public class MsgAndNewLineFormatter extends Formatter {
 
	@Override
	public String format(LogRecord record) {
		return record.getMessage() + "\n"; //$NON-NLS-1$   
	}
 
}
//  end::formatterClass[]
