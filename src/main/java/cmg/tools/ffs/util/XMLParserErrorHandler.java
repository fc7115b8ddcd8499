/*
 * SAX error handler: fatal errors are always rethrown, while errors and warnings are rethrown only
 * when ffs.whinyxmlparser is true, and are otherwise logged at SEVERE or WARNING so parsing goes
 * on.
 */
package cmg.tools.ffs.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public final class XMLParserErrorHandler implements ErrorHandler {

	Logger logger = Logger.getLogger("ffs.logfile");
	public XMLParserErrorHandler(){

	}

	public void fatalError(SAXParseException exception) throws SAXException {
		throw exception;
	}

	public void error(SAXParseException e) throws SAXParseException {
		// readAsBoolean returns the cached value, so a change made via setValue or the MBean
		// applies to the next error reported.
		if(SystemProperties.WHINY_XML_PARSER.readAsBoolean()){
			throw e;
		}else{
			logger.log(Level.SEVERE,"Got ParseException, but continuing. ", e);
		}
	}

	public void warning(SAXParseException err) throws SAXParseException {
		if(SystemProperties.WHINY_XML_PARSER.readAsBoolean()){
			throw err;
		}else{
			logger.log(Level.WARNING,"Got ParseException, but continuing. ", err);
		}
	}


}
