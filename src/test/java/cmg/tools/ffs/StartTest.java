/*
 * Launches Start in a JVM of its own, with a fresh temporary folder as its working directory for
 * each test. Each test then checks the exit code, the files Start left in that folder and the
 * summary log under logs.
 */
package cmg.tools.ffs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static String resource(String name) {
		// The path is made absolute because the child process runs in the temporary folder, where
		// a relative path would not resolve.
		return new File("src/test/resources/start", name).getAbsolutePath();
	}

	/** The summary log of Start's run says every item ended as expected. */
	private void assertAllOk(int total) throws Exception {
		final String summary = Files.readString(folder.getRoot().toPath().resolve("logs/LATEST_summary.log"));
		// The (?s) flag lets .* span line breaks, so the Expected Ok line with its 100 % share may
		// appear anywhere in the summary.
		assertTrue(summary, summary.matches("(?s).*Expected Ok: +" + total + " +\\(100 %\\).*"));
	}

	@Test
	public void exitsWithBadUsage() throws Exception {
		assertEquals(99, FFSTestSupport.start(folder.getRoot(), "-unknown"));
		assertEquals(99, FFSTestSupport.start(folder.getRoot(), "-configv2tov3=a.xml", "-d="));
	}

	@Test
	public void overridesVariablesWithPairsAndPropertiesFiles() throws Exception {
		// Without the overrides both assertions of every item fail.
		assertEquals(0, FFSTestSupport.start(folder.getRoot(), "-config=" + resource("override.xml"),
				"-override", "Global.x=a", resource("override.properties")));
		assertAllOk(2);
	}

	@Test
	public void migratesAVersion2FileInPlaceAndRunsIt() throws Exception {
		final Path config = folder.getRoot().toPath().resolve("config.xml");
		// The log path is rewritten to logs/ so that the run writes its summary where assertAllOk
		// reads it.
		final String v2 = Files.readString(Paths.get("src/test/resources/v2/config_v2.xml")).replace("target/test-logs/", "logs/");
		Files.writeString(config, v2);
		assertEquals(0, FFSTestSupport.start(folder.getRoot(), "-config=config.xml"));
		// The untouched version-2 text must be kept beside the configuration as config.v2_org,
		// while config.xml itself is rewritten in version-3 form.
		assertEquals(v2, Files.readString(folder.getRoot().toPath().resolve("config.v2_org")));
		assertTrue(Files.readString(config).contains("<TrafficModel>"));
		assertAllOk(5);
	}
}
