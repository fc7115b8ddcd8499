package cmg.tools.ffs.util;

import cmg.tools.ffs.util.xmlhelper.AttributeIterator;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class StringUtil {
	
	private static final String INDENT_STRING = "\t"; //$NON-NLS-1$

	/// Shortcut without empty value replacement and without indentation.
	public static StringBuilder appendObjectToBuilder(StringBuilder sb, Object object) {
		// A null ifEmpty leaves empty strings as they are.
		return appendObjectToBuilder(sb, object, null, 0);
	}
	
	/**
	 * Works as {@link StringBuilder#append(Object)}, but handles nulls and byte[] a little better.
	 * 
	 * @param sb
	 * @param object
	 * @param ifEmpty if not <code>null</code>, empty string values are replaced by this text.
	 * @param indent 
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static StringBuilder appendObjectToBuilder(StringBuilder sb, Object object, String ifEmpty, int indent) {
		if( object == null ) {
			sb.append("(null)"); //$NON-NLS-1$
		} else if( object instanceof byte[]) {
			// Byte arrays are printed as hex instead of the array's identity text.
			sb.append("(byte[])").append(ByteHelper.byteArrayToHexString((byte[])object)); //$NON-NLS-1$
		} else if(object instanceof Map) {
			Iterator<Map.Entry<Object, Object>> it = ((Map) object).entrySet().iterator();
			if( ! it.hasNext()) {
				sb.append("(map){}"); //$NON-NLS-1$
			}
			else {
				// Each entry goes on its own line, one level deeper, with the value in brackets.
				// {a=1} at indent 0 gives "(map){\n\ta=[1]\n}".
				sb.append("(map){\n"); //$NON-NLS-1$
				try {
					// The loop ends through NoSuchElementException from next(). The finally block
					// closes the brace even if printing a value throws.
					while(true) {
						Map.Entry<Object, Object> e = it.next();
						Object key = e.getKey();
						Object value = e.getValue();
						appendIndent(sb, indent+1).append(key);
						sb.append("=["); //$NON-NLS-1$
						appendObjectToBuilder(sb, value, ifEmpty, indent+1);
						sb.append("]\n"); //$NON-NLS-1$
					}
				}
				catch (NoSuchElementException e) {
					// no more elements
				}
				finally {
					appendIndent(sb, indent).append("}"); //$NON-NLS-1$
				}
				
				
			}
		} else if(object instanceof Iterable) {
			Iterator<Object> i = ((Iterable<Object>)object).iterator();
			// An empty iterable prints "(iterable){\n}\n".
			sb.append("(iterable){\n"); //$NON-NLS-1$
			while(i.hasNext()) {
				Object value = i.next();
				appendIndent(sb, indent).append("["); //$NON-NLS-1$
				appendObjectToBuilder(sb, value, ifEmpty, indent+1).append("]"); //$NON-NLS-1$
				// Stops before the separator, so no ", " follows the last item.
				if( ! i.hasNext()) break;
				appendIndent(sb, indent).append(", "); //$NON-NLS-1$
			}
			sb.append("}\n"); //$NON-NLS-1$
		}
		else if( object instanceof Throwable) {
			StringWriter out = new StringWriter();
			((Throwable)object).printStackTrace(new PrintWriter(out));
			sb.append(out);
		} else if( object instanceof Node) {
		    Node node = (Node) object;
		    sb.append("Node[").append(node.getNodeName()).append(", type=") //$NON-NLS-1$ //$NON-NLS-2$
		    .append(node.getNodeType())
		    .append(", value=") //$NON-NLS-1$
		    .append(node.getNodeValue()).append("]"); //$NON-NLS-1$
		} else if( object instanceof NamedNodeMap) {
			// Printed by running the attribute iterator through this method again.
			appendObjectToBuilder(sb, new AttributeIterator((NamedNodeMap)object), ifEmpty, indent);
		}
		else {
			String string = String.valueOf(object);
			// ifEmpty applies only in this last branch. "" with ifEmpty "-" gives "-", while null
			// never gets here and prints "(null)".
			if (ifEmpty != null && string.isEmpty() ) {
			    sb.append(ifEmpty);
			}
			else {
				sb.append(string);
			}
		}
		return sb;
	}

	public static StringBuilder appendIndent(StringBuilder sb, int indent) {
		// An indent of zero or below appends nothing.
		for (int i = 0; i < indent; i++) {
			sb.append(INDENT_STRING );
		}
		return sb;
	}
	
	/**
	 * Text string of object with all elements.
	 * @param o
	 * @return
	 */
	public static String anyToString(Object o) {
		StringBuilder sb = new StringBuilder();
		appendObjectToBuilder(sb, o);
		return sb.toString();
	}

}
