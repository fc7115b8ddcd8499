/*
 * Formats two records with FormatterDataContent and checks that the joined text splits into
 * exactly two lines. Since split drops trailing empty strings, this needs the first record to end
 * in a line break and neither record to break inside.
 */
package cmg.tools.ffs.util;

import static org.junit.Assert.assertEquals;

import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.Test;

public class FormatterDataContentTest {

	@Test
	public void eachRecordIsALineOfItsOwn() {
		final FormatterDataContent formatter = new FormatterDataContent();
		final String log = formatter.format(new LogRecord(Level.INFO, "<Data threadID=\"\"/>"))
				+ formatter.format(new LogRecord(Level.INFO, "<Data threadID=\"\"/>"));
		assertEquals(log, 2, log.split("\n").length);
	}
}
