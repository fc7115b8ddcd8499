package cmg.tools.ffs.configuration.v3;

import static cmg.tools.ffs.FFSTestSupport.assertAllOk;
import static cmg.tools.ffs.FFSTestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cmg.tools.ffs.Framework;
import cmg.tools.ffs.engine.ManagerV3;
import cmg.tools.ffs.util.Arguments;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurationV3Test {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test(timeout = 20000)
	public void waitItemsAreCompletedByTheCallback() throws Exception {
		// 2 model instances, a group run twice of the callback item, the WAIT prepare and the WAIT.
		// Under the tps limit the callback comes back before the WAIT item's turn; that result must
		// not wait in the timeout queue for the 30 s item timeout.
		assertAllOk(run("src/test/resources/v3/wait.xml"), 12);
	}

	@Test
	public void plannedItemsCountEveryGroupAndItsRepeats() throws Exception {
		final ManagerV3 manager = run("src/test/resources/v3/wait.xml");
		assertEquals(12, manager.getModelHandler().getItemsToBeExecuted());
	}

	@Test
	public void parentRequestIsLookedUpByItsIdInTheModel() throws Exception {
		assertAllOk(run("src/test/resources/v3/parent.xml"), 4);
	}

	@Test
	public void pluginWithoutArgumentsGetsNoneOfThePreviousPlugin() throws Exception {
		final ManagerV3 manager = new ManagerV3();
		manager.setConfigFile("src/test/resources/v3/plugins.xml");
		manager.load(false);
		for (Map.Entry<Framework, Arguments> plugin : manager.getPluginArguments().entrySet()) {
			assertEquals(plugin.getKey().getName(), "first".equals(plugin.getKey().getName()), plugin.getValue().containsKey("mode"));
		}
		assertEquals(2, manager.getPluginArguments().size());
	}

	@Test
	public void scriptItemsRunWithGroovy() throws Exception {
		assertAllOk(run("src/test/resources/v3/script.xml"), 4);
	}

	@Test
	public void resultsNeverStartedReportNoRunTime() throws Exception {
		// The prepare result of a WAIT item is reported without being started.
		final Map<String, Long> summary = run("src/test/resources/v3/wait.xml").getResultManager().getSummary();
		assertTrue("max response time " + summary.get("TIME_MAX"), summary.get("TIME_MAX") < 60000);
	}

	@Test
	public void fileWithoutSnapshotTimeNeedsNoConversion() throws Exception {
		final Path config = folder.newFile("config.xml").toPath();
		final String content = "<FFS><Logging path=\"logs\"/><Models/></FFS>";
		Files.writeString(config, content);
		assertFalse(From3282To3283.check(config.toString()));
		assertEquals(content, Files.readString(config));
	}
}
