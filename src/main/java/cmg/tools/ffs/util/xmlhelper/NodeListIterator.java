/*
 * Iterates a DOM NodeList in index order and skips nodes whose type is in an optional ignore list.
 * hasNext and next share a one-node lookahead that stepNext fills, so calling hasNext can advance
 * the index. The object is its own Iterable, so it supports only one pass.
 */
package cmg.tools.ffs.util.xmlhelper;

import java.util.Arrays;
import java.util.Iterator;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NodeListIterator implements Iterable<Node>, Iterator<Node>  {
	private final NodeList nodeList;
	private int i = 0;
	private final short[] typesToIgnore;
	private Node  next = null;

	public NodeListIterator(NodeList nodeList) {
		this(nodeList, (short[]) null);
	}

	public NodeListIterator(NodeList nodeList, short... typesToIgnore) {
		this.nodeList = nodeList;
		this.typesToIgnore = typesToIgnore;
		// sorted so that isIgnored can use a binary search
		if (this.typesToIgnore != null) {
			// When the caller passes an array directly, that array is sorted in place.
			Arrays.sort(this.typesToIgnore);
		}
	}

	@Override
	public boolean hasNext() {
		if (next != null) {
			return true;
		}
		if (stepNext()) {
			return true;
		}
		return false;
	}

	private boolean stepNext() {
		// Clearing the lookahead first keeps next null once the list is exhausted. After that,
		// next() returns null instead of throwing.
		next = null;
		while (i < nodeList.getLength()) {
			Node n = nodeList.item(i++);
			if (!isIgnored(n)) {
				next = n;
				return true;
			}
		}
		return false;
	}

	private boolean isIgnored(Node item) {
		if (typesToIgnore == null) {
			return false;
		}
		short nodeType = item.getNodeType();
		if (Arrays.binarySearch(typesToIgnore, nodeType) >= 0 ) {
			return true;
		}
		return false;
	}

	@Override
	public Node next() {
		if (next != null) {
			Node n = next;
			next = null;
			return n;
		}
		if (stepNext()) {
			return next();
		}
		return null;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException("Remove not supported");
	}

	@Override
	public Iterator<Node> iterator() {
		return this;
	}

}
