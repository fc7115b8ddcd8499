/*
 * Walks a DOM attribute map by index from zero up to getLength(). The object is both the Iterable
 * and its own Iterator, so it supports only one pass.
 */
package cmg.tools.ffs.util.xmlhelper;

import java.util.Iterator;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class AttributeIterator implements Iterable<Node>, Iterator<Node> {
	private final NamedNodeMap nodeMap;
	private int next = 0;

	public AttributeIterator(NamedNodeMap attributes) {
		this.nodeMap = attributes;
	}
	@Override
	public Iterator<Node> iterator() {
		return this;
	}
	@Override
	public boolean hasNext() {
		return next < nodeMap.getLength();
	}
	@Override
	public Node next() {
		// There is no bounds check; calling past the end returns whatever item() gives for an
		// out-of-range index.
		return nodeMap.item(next++); 
	}
	@Override
	public void remove() {
		throw new RuntimeException("Remove not supported");
	}
	
}
