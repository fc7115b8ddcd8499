/*
 * Imports PDML traces with Wireshark.load and inspects the request files it writes beside the
 * trace. Each file is named after the trace with _request_ and a two-digit number. The avps helper
 * flattens a file into depth:code:value:vendor-id strings, so nesting, values and vendor ids are
 * compared in one list. Other tests read the raw text to check the XML comments.
 */
package cmg.tools.ffs.util.importers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WiresharkTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Copies the trace into the temporary folder so load writes its output there, then returns
	 * that folder.
	 */
	private File importTrace(String name, boolean printComments) throws Exception {
		final Path trace = folder.getRoot().toPath().resolve(name);
		Files.copy(Paths.get("src/test/resources/pdml", name), trace);
		new Wireshark().load(trace.toFile(), printComments);
		return folder.getRoot();
	}

	/** code:value:vendor-id of every AVP, in document order, with the nesting depth in front. */
	private static List<String> avps(File requestFile) throws Exception {
		final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(requestFile);
		final NodeList list = document.getElementsByTagName("AVP");
		final List<String> avps = new ArrayList<String>();
		for (int i = 0; i < list.getLength(); i++) {
			final Element avp = (Element) list.item(i);
			int depth = 0;
			// Counts element ancestors, so an AVP directly under the document element has depth 1
			// and a child of a grouped AVP has depth 2.
			for (org.w3c.dom.Node n = avp.getParentNode(); n instanceof Element; n = n.getParentNode()) {
				depth++;
			}
			// getAttribute returns an empty string for an absent attribute, so a grouped AVP with
			// no value shows as code, then an empty value, then the vendor id.
			avps.add(depth + ":" + avp.getAttribute("code") + ":" + avp.getAttribute("value") + ":" + avp.getAttribute("vendor-id"));
		}
		return avps;
	}

	@Test
	public void importsTheWireshark10Layout() throws Exception {
		final File dir = importTrace("trace_wireshark105.pdml", true);
		// AVP 443 is grouped, with 450 and 444 one level inside it, and 1032 carries vendor id
		// 10415.
		assertEquals(List.of("1:263:a.example.com;1;1:0", "1:443::0", "2:450:0:0", "2:444:46701234567:0",
				"1:1032:1004:10415", "1:25:0x01:02:0a:ff:0"), avps(new File(dir, "trace_wireshark105_request_01.xml")));
		// The absence of a third file shows the trace yields exactly two request files.
		assertFalse("one file per diameter packet", new File(dir, "trace_wireshark105_request_03.xml").exists());
		assertTrue(Files.readString(dir.toPath().resolve("trace_wireshark105_request_01.xml")).contains("<!-- AVP Code: 263 Session-Id -->"));
		// a group's comment shows its own bytes, not its first child's
		assertTrue(Files.readString(dir.toPath().resolve("trace_wireshark105_request_01.xml")).contains("<!-- Grouped data: 000001bb40000028 -->"));
	}

	@Test
	public void valuesWithXmlCharactersStayInTheirAttribute() throws Exception {
		final Path trace = folder.getRoot().toPath().resolve("trace.pdml");
		// Swaps in a value holding an escaped ampersand, quote and less-than; these must come back
		// unescaped once the written file is parsed.
		Files.writeString(trace, Files.readString(Paths.get("src/test/resources/pdml/trace_wireshark105.pdml"))
				.replace("show=\"a.example.com;1;1\"", "show=\"a&amp;b&quot;&lt;c\""));
		// The output is named trace_request_01.xml after this copy's name, not after the source
		// trace.
		new Wireshark().load(trace.toFile(), false);
		assertEquals("1:263:a&b\"<c:0", avps(new File(folder.getRoot(), "trace_request_01.xml")).get(0));
	}

	@Test
	public void closesEveryGroupAroundTheLastAvp() throws Exception {
		final File dir = importTrace("trace_wireshark105.pdml", true);
		// The last AVP sits two groups deep, so the file only parses if both of its enclosing
		// groups are closed.
		assertEquals(List.of("1:456::0", "2:268:2001:0", "2:431::0", "3:421:1000000:0"),
				avps(new File(dir, "trace_wireshark105_request_02.xml")));
	}

	@Test
	public void importsTheWireshark0996LayoutWithoutComments() throws Exception {
		final File dir = importTrace("trace_wireshark0996.pdml", false);
		final File request = new File(dir, "trace_wireshark0996_request_01.xml");
		assertEquals(List.of("1:263:a.example.com;1;1:0", "1:443::0", "2:450:0:0", "2:55:3383223232:0"), avps(request));
		// With printComments false, the written file contains no XML comments at all.
		assertFalse(Files.readString(request.toPath()).contains("<!--"));
	}
}
