package cmg.tools.ffs;

import static org.junit.Assert.assertEquals;

import cmg.tools.ffs.engine.ManagerV3;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Runs a configuration in-process as Start does, or Start itself in a JVM of its own (Start ends
 * with System.exit).
 */
public final class FFSTestSupport {

	private FFSTestSupport() {
	}

	public static ManagerV3 run(String configFile) throws Exception {
		System.setProperty("ffs.killtimer", "0");
		final ManagerV3 manager = new ManagerV3();
		manager.setConfigFile(configFile);
		manager.load(true);
		manager.exec();
		return manager;
	}

	/** Every item ran, and each ended as it was expected to. */
	public static void assertAllOk(ManagerV3 manager, long total) throws Exception {
		final Map<String, Long> summary = manager.getResultManager().getSummary();
		assertEquals(Long.valueOf(total), summary.get("TOTAL"));
		assertEquals(summary.get("TOTAL"), summary.get("EXPECTED_OK"));
	}

	public static int start(File directory, String... args) throws Exception {
		final List<String> command = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java",
				"--add-exports", "java.xml/com.sun.org.apache.xerces.internal.dom=ALL-UNNAMED",
				"-cp", System.getProperty("java.class.path"), Start.class.getName()));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).directory(directory).inheritIO().start().waitFor();
	}
}
