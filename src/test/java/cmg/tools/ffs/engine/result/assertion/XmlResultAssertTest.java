/*
 * Checks XmlResultAssert.validate on XML strings, with the actual document passed first and the
 * expected one second. One shared instance, built with a null first argument and an empty map,
 * serves every test.
 */
package cmg.tools.ffs.engine.result.assertion;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

public class XmlResultAssertTest {

	private final XmlResultAssert xmlAssert = new XmlResultAssert(null, new HashMap<String, String>());

	@Test
	public void indentationDoesNotMakeEqualDocumentsDiffer() throws Exception {
		final String document = "<order id=\"1\">\n  <item>book</item>\n</order>";
		assertTrue(xmlAssert.validate(document, document, null).isValid());
	}

	@Test
	public void anExtraElementInTheActualDocumentFails() throws Exception {
		assertFalse(xmlAssert.validate("<order><item>book</item><item>pen</item></order>",
				"<order><item>book</item></order>", null).isValid());
	}

	@Test
	public void anAttributeMissingInTheActualDocumentFails() throws Exception {
		assertFalse(xmlAssert.validate("<order/>", "<order id=\"1\"/>", null).isValid());
		// Fails both when the element has no attributes and when it has some but lacks one that
		// the expected document has.
		assertFalse(xmlAssert.validate("<order id=\"1\"/>", "<order id=\"1\" type=\"a\"/>", null).isValid());
	}
}
