package cmg.tools.ffs.util;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * FormatterSingleLine is used to format the logrecord such that the complete content is
 * written in single line.
 *
 */
public class FormatterSingleLine extends Formatter {

    public String format(LogRecord logRecord) {
        StringBuilder theReturnString = new StringBuilder();

        // 1st column: time-stamp
        theReturnString.append("[");
        theReturnString.append(DateUtil.getDate(logRecord.getMillis()));
        theReturnString.append("]");

        theReturnString.append(fillUpWithSpaces(theReturnString, 26));

        // 2nd column: log level
        theReturnString.append(logRecord.getLevel());
        theReturnString.append(" : ");

        // 3rd column: thread ID
        theReturnString.append(logRecord.getThreadID());

        theReturnString.append(fillUpWithSpaces(theReturnString, 37));

        // 4th column: logged message
        theReturnString.append(" : ");
        theReturnString.append(logRecord.getMessage());
        theReturnString.append("\n");
        return theReturnString.toString();
    }

    /**
     * This method is used to fill up the "column" with white spaces, so that the log could be used
     * as a table.
     * 
     * @param string the string buffer which contains the chars used to fillup
     * @param length the maximal length of this row
     * @return a string of spaces with as much characters as needed to fill upt to given length.
     */
    private StringBuilder fillUpWithSpaces(StringBuilder string, int length) {
        StringBuilder tmpString = new StringBuilder();
        while ( ( tmpString.length() + string.length() ) < length ) {
            tmpString.append(" ");
        }
        return tmpString;
    }

}
