/*
 * Resolves the GSM7BIT and HEX charsets by name through Charset.forName. It checks their encoding
 * and decoding, including how input they cannot map is replaced.
 */
package cmg.tools.ffs.util.charset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.Charset;

import org.junit.Test;

public class CustomCharsetProviderTest {

	@Test
	public void gsm7BitMapsTheDefaultAlphabetAndTheExtensionTable() {
		final Charset gsm = Charset.forName("GSM7BIT");
		final String text = "@\u00a3$\u00a5 Hello {x}\u20ac";
		final byte[] bytes = text.getBytes(gsm);
		// The 15-character text gives 18 bytes, so three of its characters take two bytes each.
		assertArrayEquals(new byte[] {0x00, 0x01, 0x02, 0x03, 0x20, 0x48, 0x65, 0x6c, 0x6c, 0x6f, 0x20,
				0x1b, 0x28, 0x78, 0x1b, 0x29, 0x1b, 0x65}, bytes);
		assertEquals(text, new String(bytes, gsm));
	}

	@Test
	public void gsm7BitReplacesWhatItCannotMap() {
		final Charset gsm = Charset.forName("GSM7BIT");
		// Encoding puts one replacement byte where the unmappable character was, and decoding
		// turns the unmapped byte into U+FFFD.
		assertArrayEquals(new byte[] {0x61, 0x3f, 0x62}, "a\u4e2db".getBytes(gsm));
		assertEquals("A\ufffdB", new String(new byte[] {0x41, (byte) 0x90, 0x42}, gsm));
	}

	@Test
	public void hexTurnsDigitsIntoBytesAndBack() {
		final Charset hex = Charset.forName("HEX");
		// The colon between digit pairs is skipped when encoding, and decoding writes lower-case
		// digits with no separator.
		assertArrayEquals(new byte[] {0x0a, 0x1b}, "0a:1b".getBytes(hex));
		assertEquals("0a1b", new String(new byte[] {0x0a, 0x1b}, hex));
	}
}
