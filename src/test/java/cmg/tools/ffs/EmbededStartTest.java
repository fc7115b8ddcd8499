/*
 * Runs the example configuration in-process through EmbededStart, with logs kept under
 * target/test-logs.
 */
package cmg.tools.ffs;

import org.junit.Test;

public class EmbededStartTest {

	@Test
	public void runsTheReadmeExampleWithEveryItemOk() throws Exception {
		final EmbededStart start = new EmbededStart();
		start.setLogPath("target/test-logs");
		start.assertOk("examples/config.xml", 60);
	}
}
