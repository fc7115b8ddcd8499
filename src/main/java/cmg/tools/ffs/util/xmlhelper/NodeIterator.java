package cmg.tools.ffs.util.xmlhelper;

import java.util.Iterator;

import org.w3c.dom.Node;

// Iterates over the siblings that follow the start node; the start node itself is not returned.
public class NodeIterator  implements Iterable<Node>, Iterator<Node> {
	private final Node startNode;
	private Node node;

	public NodeIterator(Node startNode) {
		this.startNode = startNode;
		this.node = startNode;
	}
	@Override
	public Iterator<Node> iterator() {
		// Returns this, so an instance can be walked only once.
		return this;

	}

	@Override
	public boolean hasNext() {
		return node.getNextSibling() != null;
	}

	@Override
	public Node next() {
		// Moves the cursor itself, so hasNext always checks the sibling after the last node
		// returned.
		node = node.getNextSibling();
		return node;
	}

	@Override
	public void remove() {
		throw new RuntimeException("Remove not supported");

	}

}
