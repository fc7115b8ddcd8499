/*
 * Static factories overloaded on argument type, each wrapping a NodeList, an attribute map or a
 * node in the matching single-pass iterator.
 */
package cmg.tools.ffs.util.xmlhelper;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlIterators {
	public static NodeListIterator it(NodeList nodeList) {
		return new NodeListIterator(nodeList);
	}
	public static AttributeIterator it(NamedNodeMap namedNodeMap) {
		return new AttributeIterator(namedNodeMap);
	}
	public static NodeIterator it(Node node) {
		return new NodeIterator(node);
	}
}
