/*
 * Compares an actual and an expected XML document by content. Both inputs become DOM documents,
 * and a NodeComparer then walks the expected tree. For each expected child that is neither blank
 * text nor a comment, it looks for a matching node among the actual nodes at the same level and
 * then compares the children of the two. Expected nodes in the assert namespace are matched
 * through an XmlComparer, and the others by type, name, value and attributes. The comparer
 * collects diff messages, the matched actual nodes and the actual nodes it passed over;
 * compareDocuments reads these after the walk.
 */
package cmg.tools.ffs.engine.result.assertion;

import cmg.tools.ffs.AbstractFramework;
import cmg.tools.ffs.engine.repository.RepositoryData;
import cmg.tools.ffs.engine.result.ResultInstance;
import cmg.tools.ffs.engine.result.assertion.xmlassert.XmlComparer;
import cmg.tools.ffs.util.LogHelper;
import cmg.tools.ffs.util.XMLParserV3;
import cmg.tools.ffs.util.xmlhelper.AttributeIterator;
import cmg.tools.ffs.util.xmlhelper.NodeListIterator;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML Assert compare documents based on content and not the referenced nodes.
 * Nodes are matched by namespace URI, local name, value and attributes;
 * xmlns-prefixed attributes are ignored.
 */
public class XmlResultAssert extends ResultAssert {
	
	public static final String XMLNS = "xmlns";
	public static final String NS_ASSERT = "http://www.ericsson.com/ffs/xml/assert";
	private static final String MATCHING = "matching";
	public enum Matching { COMPLETE };
	
	/**
	 * A field initializer runs after the super constructor has stored the attributes, so
	 * getAttributes() is already set here. COMPLETE is passed as the default.
	 */
	private Matching matching = AbstractFramework.getEnumFromKey(MATCHING, getAttributes(), Matching.COMPLETE, Matching.class);
	
	public XmlResultAssert(RepositoryData createRepositoryData,Map<String, String> attributes) {
		super(createRepositoryData,attributes);
	}
	
	@Override
	protected AssertResult validate(Object actualData, Object expectedData, ResultInstance result)
			throws AssertException {
		// A Document input is used as it is, and any other input is parsed from its string form.
		Document actual = getObjectAsDocument(actualData,"actualData");
		Document expected = getObjectAsDocument(expectedData,"expectedData");
		
		return compareDocuments(actual,expected);
	}

	/**
	 * The walk starts at each document's own children, so the root elements are matched like any
	 * other node. Any diff fails the result at once, before the COMPLETE check runs.
	 */
	private AssertResult compareDocuments(Document actual, Document expected) {
		NodeList expectedChilds = expected.getChildNodes();
		NodeList actualChilds = actual.getChildNodes();
		
		NodeComparer comparer = new NodeComparer();
		comparer.compareChilds(actualChilds,expectedChilds);
		
		if ( comparer.getNoFoundDiffs() > 0 )
			return new AssertResult(false,"documents are not equal, diff: " + comparer.getDiffAsString() );
		
		if ( matching == Matching.COMPLETE ) {
			Set<Node> found = comparer.getFound();
			Set<Node> lookedFor = comparer.getLookedFor();
			
			// removeAll changes the comparer's own set. What remains are the actual nodes that a
			// search skipped and that never matched anywhere.
			lookedFor.removeAll(found);
			
			if ( !lookedFor.isEmpty() )
				return new AssertResult(false,"Actual document contained more nodes then expected: " + lookedFor);
		}
	
		return new AssertResult(true);
	}

	/**
	 * Holds the state of one walk, and a new instance is made for each comparison. found gets each
	 * matched actual node that is not blank text, lookedFor gets each such actual node that a
	 * search tried without a match, and diff gets the message that stopped the walk.
	 */
	class NodeComparer {
		private static final String XML_COMPARER = "xmlComparer";
		Set<Node> found = new HashSet<Node>();
		Set<Node> lookedFor = new HashSet<Node>();
		List<String> diff = new LinkedList<>();
		
		public NodeComparer compareChilds(NodeList actualChilds,NodeList expectedChilds) {
			this._compareChilds(actualChilds,expectedChilds);
			return this;
		}
		
		/**
		 * Returns false at the first expected child with no matching actual node, or at the first
		 * failing subtree. The message is added only where the failure occurs, and the callers
		 * above just pass false upward. Blank text and comments in the expected XML never need a
		 * counterpart.
		 */
		private boolean _compareChilds(NodeList actualChilds, NodeList expectedChilds) {
			for(Node expectedNode : new NodeListIterator(expectedChilds) ) {
				
				if ( this.isEmptyTextNode(expectedNode) || expectedNode.getNodeType() == Node.COMMENT_NODE )
					continue;
				
				
				Node actualNode = this.containsNode(expectedNode,actualChilds);
				if ( actualNode != null ) {
					
					boolean compareChildren = true; 
					
					// When a special expected node matched, its XmlComparer is stored on the
					// actual node, and the comparer's hasChildren() decides whether the children
					// are compared.
					Object userData = actualNode.getUserData(XML_COMPARER);
					if ( (userData != null) && (userData instanceof XmlComparer) ) {
						XmlComparer comparer = (XmlComparer)userData;
						compareChildren = comparer.hasChildren();
					}

					// Unless the matching special comparer excludes them, validate the children too.
					if ( compareChildren ) {
						NodeList actualChilds2 = actualNode.getChildNodes();
						NodeList expectedChilds2 = expectedNode.getChildNodes();
						
						boolean areEqual = _compareChilds(actualChilds2, expectedChilds2);
						LogHelper.std.log(Level.FINEST,"Compared child nodes, expected: ",expectedChilds2,", actual: ",actualChilds2,", areEqual: ",areEqual);
						
						if ( areEqual == false )
							return false;
					}
					
					// Blank actual text stays out of found, in the same way that the COMPLETE
					// check below ignores it.
					if ( !this.isEmptyTextNode(actualNode) )
						found.add(actualNode);
					
					continue;
				}
				
				// A special expected node is described by its comparer, and a regular node by its
				// name, value and attributes.
				if (isSpecialNode(expectedNode) ) {
					XmlComparer comparer = XmlComparer.getComparer(expectedNode);
					diff.add( "No match for expected node: " + comparer.describe() );
				} else {
					diff.add( "Node missing in actual document: " + nodeToString(expectedNode) );
				}
				
				return false;
			}
			
			// Under COMPLETE, every actual child at this level but whitespace text must be in
			// found, or the comparison fails.
			if ( XmlResultAssert.this.matching == Matching.COMPLETE ) {
				// This runs only after every expected child at this level has matched. For
				// example, with expected <a/> and actual <a/><b/>, b is not in found, so the
				// comparison fails on it.
				for(Node actualNode : new NodeListIterator(actualChilds) ) {
					if ( found.contains( actualNode ) == false && !this.isEmptyTextNode(actualNode) ) {
						this.diff.add("Node exists only in actual document: " + nodeToString(actualNode));
						return false;
					}
				}
			}
			
			return true;
		}

		private String nodeToString(Node actualNode) {
			StringBuilder sb = new StringBuilder("{");
			sb.append("name=").append(actualNode.getNodeName());
			sb.append(" value=").append(actualNode.getNodeValue());
			if ( actualNode.hasAttributes() ) {
				sb.append(" attributes={ ");
				 AttributeIterator it = new AttributeIterator(actualNode.getAttributes());
				 while ( it.hasNext() ) {
					 Node attr = it.next();
					 sb.append(attr.getNodeName()).append("=").append(attr.getNodeValue());
					 if ( it.hasNext() )
						 sb.append(", ");
				 }
				 sb.append(" }");
			}
			sb.append("}");
			return sb.toString();
		}


		/**
		 * Only TEXT_NODE nodes whose value is null or all whitespace count as blank; nodes of
		 * every other type never do.
		 */
		private boolean isEmptyTextNode(Node actualNode) {
			if ( actualNode.getNodeType() == Node.TEXT_NODE )  {
				String nodeValue = actualNode.getNodeValue();
				if ( nodeValue == null )
					return true;
				
				if ( nodeValue.trim().length() > 0 )
					return false;
				
				return true;
			}
			
			return false;
		}

		private Node containsNode(Node expectedNode, NodeList actualNodeList) {
			final Node r = containsNode0(expectedNode, actualNodeList);
			LogHelper.std.log(Level.FINEST,"Looked for node in list. eNode: ",expectedNode,", aList: ",actualNodeList,", found: ",r);
			return r;
		}
		
		
		/**
		 * Returns the first actual node in document order that matches. Every non-blank node tried
		 * before it, or every one when none matches, is added to lookedFor.
		 */
		private Node containsNode0(Node expectedNode, NodeList actualNodeList) {
			for ( Node actualNode : new NodeListIterator(actualNodeList) ) {
				if ( this.compareNodes(expectedNode, actualNode) )
					return actualNode;
				
				if (  this.isEmptyTextNode(actualNode) == false )
					lookedFor.add(actualNode);
			}
			
			return null;
		}

		private boolean compareNodes(Node expectedNode, Node actualNode) {
			if ( this.isSpecialNode(expectedNode) )
				return compareSpecialNodes(expectedNode, actualNode);
			
			final boolean r = compareRegularNodes(expectedNode, actualNode);
			
			LogHelper.std.log(Level.FINEST,"Compared Nodes. a: ",expectedNode,", b: ",actualNode,", returned: ",r);
			
			return r;
		}

		private boolean isSpecialNode(Node expectedNode) {
			return NS_ASSERT.equals(expectedNode.getNamespaceURI()); 
		}

		/**
		 * _compareChilds reads back the user data set here. With a null handler, the data is not
		 * carried along when the node is cloned or imported.
		 */
		private boolean compareSpecialNodes(Node expectedNode, Node actualNode) {
			XmlComparer comparer = XmlComparer.getComparer(expectedNode);
			final boolean compare = comparer.compare(actualNode);
			if ( compare == true )
				// Remember the comparer on the node so _compareChilds can ask it whether to compare children.
				actualNode.setUserData(XML_COMPARER, comparer, null);
			
			LogHelper.std.log(Level.FINEST,"Compared Special Nodes. a: ",comparer.describe(),", b: ",actualNode,", returned: ",compare);
			
			return compare;
		}

		/**
		 * If the node has no local name, as with nodes built without namespaces, the node name is
		 * used instead. Text values are trimmed first, so <a> x </a> equals <a>x</a>.
		 */
		private boolean compareRegularNodes(Node node, Node secondNode) {
			if ( node.getNodeType() != secondNode.getNodeType() )
				return false;
			
			if ( strCmp(node.getNamespaceURI(), secondNode.getNamespaceURI()) == false )
				return false;
			
			
			String nodeName = node.getLocalName();
			if ( nodeName == null )
				nodeName = node.getNodeName();
			
			String secondNodeName = secondNode.getLocalName();
			if ( secondNodeName == null )
				secondNodeName = secondNode.getNodeName();
			
			if ( strCmp(nodeName, secondNodeName) == false )
				return false;
			
			String secNodeValue = secondNode.getNodeValue();
			String nodeValue = node.getNodeValue();
			
			if ( node.getNodeType() == Node.TEXT_NODE) {
				secNodeValue = secNodeValue.trim();
				nodeValue = nodeValue.trim();
			}
			
			if ( strCmp(secNodeValue, nodeValue) == false )
				return false;
			
			// The actual node's attributes come first; compareAttributes0 iterates each side,
			// looking each one up on the other node.
			if ( compareAttributes(secondNode.getAttributes(), node.getAttributes()) == false )
				return false;
			
			return true;
		}

		/**
		 * A null map on the first side matches only a null map on the other side, and two empty
		 * maps match without iterating.
		 */
		private boolean compareAttributes(NamedNodeMap attributes, NamedNodeMap secondAttributes) {
			if ( attributes == null )
				return (secondAttributes == null);
			
			if ( (attributes.getLength() == 0) && (secondAttributes.getLength() == 0) )
				return true;
			
			// Both ways, so an attribute that only one side has is found.
			boolean r = compareAttributes0(attributes, secondAttributes) && compareAttributes0(secondAttributes, attributes);
			
			LogHelper.std.log(Level.FINEST,"Comparing Attributes. a: ",attributes,", b: ",secondAttributes,", returned: ",r);
			
			return r;
		}
		
		private boolean compareAttributes0(NamedNodeMap attributes, NamedNodeMap secondAttributes) {
			for ( Node attr : new AttributeIterator(attributes) ) {
				String prefix = attr.getPrefix();
				
				// Namespace declarations are skipped, so the same content with its xmlns
				// declarations placed differently still matches.
				if ( XMLNS.equals(prefix) )
					continue;
				
				
				// The lookup uses the qualified name, so an attribute must carry the same prefix
				// on both sides.
				Node secondAttr = secondAttributes.getNamedItem(attr.getNodeName());
				if ( secondAttr == null )
					return false;
				
				if ( strCmp( attr.getNodeValue(), secondAttr.getNodeValue() ) == false )
					return false;
			}
			
			return true;
		}

		/**
		 * Two nulls are equal, and a null never equals a string.
		 */
		private boolean strCmp(String str1, String str2) {
			if ( str1 != null )
				return str1.equals(str2);
			else
				return (str2 == null);
		}

		public Set<Node> getFound() {
			return found;
		}
		
		public Set<Node> getLookedFor() {
			return lookedFor;
		}

		public int getNoFoundDiffs() {
			return diff.size();
		}
		
		public String getDiffAsString() {
			StringBuilder sb = new StringBuilder();
			for ( Iterator<String> iterator = diff.iterator(); iterator.hasNext(); ) {
				String next = iterator.next();
				sb.append(next);
				
				if ( iterator.hasNext() )
					sb.append(",");
			}
			
			return sb.toString();
		}
	}
	
	/**
	 * Serves both the actual and the expected side; errorDuring only labels the error message. Any
	 * parse exception is rethrown as AssertException.
	 */
	private Document getObjectAsDocument(Object actualData, String errorDuring) throws AssertException {
		if ( actualData == null )
			throw new AssertException("Got null data when getting document for: " + errorDuring );
		
		if ( actualData instanceof Document )
			return (Document)actualData;
		
		try {
			XMLParserV3 parser = XMLParserV3.acquireParser();
			// getBytes() encodes the text with the platform's default charset.
			return parser.parse(String.valueOf(actualData).getBytes()).getDocument();
		} catch ( Exception e ) {
			throw new AssertException("Got exception getting document for: " + errorDuring, e );
		}
	}
	
}
