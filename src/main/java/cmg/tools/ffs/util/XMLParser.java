package cmg.tools.ffs.util;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses a configuration file into a DOM at construction and offers the lookups the configuration
 * parsers use: direct child elements by name, child text and attribute values.
 */
public class XMLParser {

	private final Document document;

	public XMLParser(final byte fileContent[]) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(false);
		// do not resolve external entities or load external DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setErrorHandler(new XMLParserErrorHandler());
		this.document = builder.parse(new ByteArrayInputStream(fileContent));
	}

	public Document getDocument() {
		return document;
	}

	public XPath getXPath() {
		return XPathFactory.newInstance().newXPath();
	}

	/**
	 * The direct child elements of parent named exactly name, in document order. A null parent
	 * means the document's top level. Each entry is an element, so it is a Node and a NodeList.
	 */
	public List<NodeList> getNodes(NodeList parent, String name) {
		final NodeList children = null == parent ? document.getChildNodes() : parent;
		final List<NodeList> nodes = new ArrayList<NodeList>();
		for (int i = 0; i < children.getLength(); i++) {
			final Node child = children.item(i);
			if (Node.ELEMENT_NODE == child.getNodeType() && name.equals(child.getNodeName())) {
				nodes.add((NodeList) child);
			}
		}
		return nodes;
	}

	/**
	 * The text of the first direct child element named childName, or "" when there is none.
	 */
	public String getNodeValue(NodeList parent, String childName) {
		final List<NodeList> nodes = getNodes(parent, childName);
		return nodes.isEmpty() ? "" : ((Node) nodes.get(0)).getTextContent();
	}

	/**
	 * The value of the attribute, or null when the node has no such attribute.
	 */
	public String getAttributeValue(String attributeName, Node node) {
		final Node attribute = node.getAttributes().getNamedItem(attributeName);
		return null == attribute ? null : attribute.getNodeValue();
	}

	public Map<String, String> getAttributes(NamedNodeMap attributes) {
		final Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; null != attributes && i < attributes.getLength(); i++) {
			map.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}
		return map;
	}
}
