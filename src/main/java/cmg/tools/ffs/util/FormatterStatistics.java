package cmg.tools.ffs.util;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * FormatterStatistics is used to format the logrecord into an statistics-output.
 *
 */
public class FormatterStatistics extends Formatter {

	public String format(LogRecord logRecord) {
		StringBuilder theReturnString = new StringBuilder();
		
		// time-stamp: format yyyy-MM-dd HH:mm:ss.S
		theReturnString.append(DateUtil.getDate(logRecord.getMillis()));
		theReturnString.append(";");
		
		// logged thread id: example: 3 or 9878978979
		theReturnString.append(logRecord.getThreadID());
		theReturnString.append(";");
		
		// statistic elements
		theReturnString.append(logRecord.getMessage());

		theReturnString.append("\n");
		return theReturnString.toString();
	}
	

}
