/*
 * Checks that SequenceReader reads a list of readers one after another as a single stream. It also
 * checks that every part gets closed, whether used up or never reached.
 */
package cmg.tools.ffs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.List;

import org.junit.Test;

public class SequenceReaderTest {

	/** Knows whether it was closed. */
	private static class Part extends StringReader {
		boolean closed;

		Part(String text) {
			super(text);
		}

		@Override
		public void close() {
			closed = true;
			super.close();
		}
	}

	@Test
	public void readsThePartsInTurnAndClosesEachOne() throws Exception {
		final Part first = new Part("ab");
		final Part second = new Part("cd");
		final Part third = new Part("ef");
		final SequenceReader reader = new SequenceReader(List.of(first, second, third));
		final char[] text = new char[4];
		// Each two-character read here returns exactly one part, so the first part is used up and
		// the reader moves on to the second.
		assertEquals(2, reader.read(text, 0, 2));
		assertEquals(2, reader.read(text, 2, 2));
		assertEquals("abcd", new String(text));
		assertTrue("a used up part is closed", first.closed);
		reader.close();
		assertTrue(second.closed);
		assertTrue("a part never reached is closed", third.closed);
		// readLine returns both parts as one line, so moving from one part to the next adds no
		// line break.
		assertEquals("ab", new BufferedReader(new SequenceReader(List.of(new Part("a"), new Part("b")))).readLine());
	}
}
