package cmg.tools.ffs.util;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * FormatterDataContent is used to for split up the information that is written into the
 * logfile.
 *
 */
public class FormatterDataContent extends Formatter {

    public String format(LogRecord logRecord) {
        StringBuilder theReturnString = new StringBuilder();

        // separation: "time-stamp" ; "tag-elements"
        // time-stamp: format yyyy-MM-dd HH:mm:ss.SSS
        theReturnString.append(DateUtil.getDate(logRecord.getMillis()));
        theReturnString.append(";");

        // message: 
        String theMessage = logRecord.getMessage();
        StringBuilder replaceText = new StringBuilder("threadID=\"");
        replaceText.append(logRecord.getThreadID());
        replaceText.append("\"");
        theMessage = theMessage.replaceAll("threadID=\"\"", replaceText.toString());
        theReturnString.append(theMessage);
        theReturnString.append("\n");
        return theReturnString.toString();
    }
}
