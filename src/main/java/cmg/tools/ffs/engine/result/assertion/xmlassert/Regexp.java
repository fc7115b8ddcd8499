package cmg.tools.ffs.engine.result.assertion.xmlassert;

import org.w3c.dom.Node;

/**
 * Compare node text with Regular Expression. The expression is in text value of <tt>regexp</tt> element. 
 * Node is matching if the text of the actual node matches the expression.
 * For full syntax of Regular Expression see {@link String#matches(String)}
 * <pre>
 *     &lt;regexp&gt;.+&lt;/regexp&gt;
 * </pre>
 */
public class Regexp extends XmlComparer {
    private String regexp;

    public Regexp(Node expectedNode) {
        super(expectedNode);

        // Only the first child is read, so the expression must be the element's single text node;
        // an element without children leaves no node to read.
        Node firstChild = getExpectedNode().getFirstChild();
        regexp = firstChild.getNodeValue();
    }

    @Override
    public boolean compare(Node actualNode) {
        String textContent = actualNode.getTextContent();
        // String.matches needs the whole text to match, e.g. ".+" matches any non-empty text, but
        // "ab" does not match "xaby".
        return textContent.matches(regexp);
    }

    @Override
    public boolean hasChildren() {
        return false;
    }

    @Override
    public String describe() {
        return "RegExpComparer['" + regexp + "']";
    }
}
