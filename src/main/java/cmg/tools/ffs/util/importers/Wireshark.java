/*
 * Streams a PDML export through a SAX parser and forwards each SAX callback to a
 * WiresharkXMLHandler bound to the file's path. That handler therefore sees the document start,
 * each element with its attributes, its text and its end, in parse order. A parse or I/O failure
 * is only logged as severe, so load returns normally and the caller gets no exception.
 */
package cmg.tools.ffs.util.importers;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a Wireshark XML (PDML) export and hands its elements to a WiresharkXMLHandler, which
 * writes one request file for each Diameter packet next to the export.
 */
public class Wireshark {

	private final Logger logger = Logger.getLogger("ffs.logfile");

	public Wireshark() {
	}

	public void load(File file, boolean printComments) {
		final WiresharkXMLHandler handler = new WiresharkXMLHandler(file.getPath());
		handler.setPrintComments(printComments);
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(file, new DefaultHandler() {
				@Override
				public void startDocument() {
					handler.startDocument();
				}

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) {
					// The attributes are copied by qualified name into a fresh map for each
					// element, because a SAX Attributes object is valid only during this callback.
					final Map<String, String> map = new HashMap<String, String>();
					for (int i = 0; i < attributes.getLength(); i++) {
						map.put(attributes.getQName(i), attributes.getValue(i));
					}
					handler.startElement(qName, map);
				}

				@Override
				public void characters(char[] ch, int start, int length) {
					// SAX may split one element's text into several chunks, and each chunk is
					// passed on separately.
					handler.text(new String(ch, start, length));
				}

				@Override
				public void endElement(String uri, String localName, String qName) {
					handler.endElement(qName);
				}

				@Override
				public void endDocument() {
					handler.endDocument();
				}
			});
		} catch (Exception e) {
			logger.severe("Unable to import the Wireshark file " + file.getPath() + ": " + e);
		}
	}
}
