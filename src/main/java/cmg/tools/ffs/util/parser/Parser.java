/*
 * Contract for a version-specific PDML parser: the handler forwards events, the parser collects
 * AVPs per packet, and calls back through setHandler's handler.
 */
package cmg.tools.ffs.util.parser;

import cmg.tools.ffs.util.importers.AVP;
import cmg.tools.ffs.util.importers.WiresharkXMLHandler;

import java.util.List;
import java.util.Map;

public interface Parser {

	public void startElement(String localName, Map<String, String> attributes);

	public void text(String text);

	public void endElement(String localName);

	public List<AVP> getAvpList();
	
	public void setHandler(WiresharkXMLHandler handler);
	
}
