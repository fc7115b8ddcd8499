/*
 * Runs RecursiveRunner over a directory of test files with a listener that records two things. It
 * notes which files start, and which are reported through notifyTestAssumptionFailed, the path for
 * a result that is not as expected.
 */
package cmg.tools.ffs.testsuit;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RecursiveRunnerTest {

	@Test
	public void runsEveryTestFileAndReportsTheOnesNotAsExpected() {
		final List<String> started = new ArrayList<String>();
		final List<String> notAsExpected = new ArrayList<String>();
		final RecursiveRunner runner = new RecursiveRunner(new String[] { "src/test/resources/testsuit" });
		runner.setLogPath("target/test-logs");
		runner.run(new RunNotifier(new AbstractRunNotifierListener() {
			@Override
			public void notifyTestStarted(Description description) {
				started.add(description.getFile().getName());
			}

			@Override
			public void notifyTestAssumptionFailed(Failure failure) {
				notAsExpected.add(failure.getDescription().getFile().getName());
			}
		}));
		// Sorting makes the check independent of the order in which the runner finds the files.
		started.sort(null);
		assertEquals(List.of("failing_test.xml", "passing_test.xml"), started);
		assertEquals(List.of("failing_test.xml"), notAsExpected);
	}
}
