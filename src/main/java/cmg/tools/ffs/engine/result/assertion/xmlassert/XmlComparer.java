package cmg.tools.ffs.engine.result.assertion.xmlassert;

import cmg.tools.ffs.util.ReflectionHelper;

import org.w3c.dom.Node;

/**
 * Base class for the special tags in an assert section that compare an expected node with an actual node.
 * <p>
 * The comparer class is looked up by the local name of the tag, with its first character in upper case,
 * in the package of this class, e.g. the tag <tt>regexp</tt> is handled by {@link Regexp}.
 */
public abstract class XmlComparer {
	private final Node expectedNode;

    /**
	 * Constructor
	 * @param expectedNode
	 */
	public XmlComparer(final Node expectedNode) {
		this.expectedNode = expectedNode;
	}

	/**
	 * Get comparer
	 * @param expectedNode
	 * @return
	 */
	public static XmlComparer getComparer(Node expectedNode) {
		// The comparer class name comes from the tag's local name with only the first character
		// upper-cased, e.g. "regexp" gives "Regexp" and "x" gives "X".
		String nodeName = expectedNode.getLocalName();
		if (nodeName.length()<= 0) {
			throw new IllegalArgumentException("Assert special tag name must be atleast 1 character long");
		}
		String firstChar = nodeName.substring(0, 1);
		String rest = "";
		// A one-character name leaves rest empty.
		if (nodeName.length() > 1) {
			rest = nodeName.substring(1);
		}
		String className = firstChar.toUpperCase() + rest;
		// Every comparer in this package needs a public constructor taking exactly one Node.
		return (XmlComparer)ReflectionHelper.instantiate(XmlComparer.class.getPackage().getName()+"."+ className, new Object[] {expectedNode}, new Class[] {Node.class});
	}

	/**
	 * @return the expectedNode
	 */
	public Node getExpectedNode() {
		return expectedNode;
	}

	/**
	 * @param currentNode 
	 * @return success
	 */
	public abstract boolean compare(Node currentNode);
	
	/**
	 * @return hasChildren
	 */
	public abstract boolean hasChildren();

	/**
	 * describe this node
	 * @return
	 */
	public abstract String describe();
}
