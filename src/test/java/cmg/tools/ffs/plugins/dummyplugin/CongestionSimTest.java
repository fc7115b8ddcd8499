/*
 * Configures CongestionSim with a burst interval whose extra sleep starts at item 3 and stops at
 * item 5. It then times six calls whose data names that interval.
 */
package cmg.tools.ffs.plugins.dummyplugin;

import static org.junit.Assert.assertEquals;

import cmg.tools.ffs.engine.result.ResultInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CongestionSimTest {

	@Test
	public void callsInsideTheIntervalWindowTakeItsExtraSleep() throws Exception {
		final Map<String, Object> arguments = new HashMap<String, Object>();
		arguments.put("interval.burst.start.items", "3");
		arguments.put("interval.burst.stop.items", "5");
		arguments.put("interval.burst.sleep", "300");
		final CongestionSim sim = new CongestionSim();
		sim.init(false, arguments);

		final Map<String, Object> data = new HashMap<String, Object>();
		data.put("interval", "burst");
		final List<Boolean> slept = new ArrayList<Boolean>();
		for (int call = 1; call <= 6; call++) {
			final long start = System.nanoTime();
			sim.exec(data, new ResultInstance(null));
			// A call counts as slept when it took at least 300 ms, the configured sleep; the
			// expected list shows item 5 falls outside the window and call 6 starts a new cycle.
			slept.add(System.nanoTime() - start >= 300000000L);
		}
		// calls 3 and 4 of every 5
		assertEquals(List.of(false, false, true, true, false, false), slept);
	}
}
