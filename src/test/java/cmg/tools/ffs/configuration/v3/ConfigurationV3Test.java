package cmg.tools.ffs.configuration.v3;

import static cmg.tools.ffs.FFSTestSupport.assertAllOk;
import static cmg.tools.ffs.FFSTestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cmg.tools.ffs.AbstractFramework;
import cmg.tools.ffs.EmbededStart;
import cmg.tools.ffs.Framework;
import cmg.tools.ffs.engine.ManagerV3;
import cmg.tools.ffs.engine.analyze.Analyzer;
import cmg.tools.ffs.engine.request.Item;
import cmg.tools.ffs.engine.request.WaitItem;
import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.util.Arguments;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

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
			// an Argument without a value is none, and does not take the value before it
			assertFalse(plugin.getValue().containsKey("flag"));
		}
		assertEquals(2, manager.getPluginArguments().size());
	}

	@Test
	public void waitPrepareAtTheWaitItemsOwnPlaceIsFollowedByTheWait() throws Exception {
		final Path config = folder.newFile("config.xml").toPath();
		Files.writeString(config, Files.readString(Paths.get("src/test/resources/v3/parent.xml"))
				.replace("<Item plugin=\"dummy\"/>\n      <Item plugin=\"dummy\"/>",
						"<Item type=\"WAIT\" waitPrepare=\"-1\" plugin=\"dummy\"/>\n      <Item plugin=\"dummy\"/>"));
		final ManagerV3 manager = new ManagerV3();
		manager.setConfigFile(config.toString());
		manager.load(false);
		final List<Item> items = manager.getModelHandler().getAllModels().iterator().next().getGroups().get(0).getItems();
		// the prepare item, the actual wait item, then the item that followed the WAIT
		assertTrue(items.get(0) instanceof WaitItem);
		assertTrue(items.get(1) instanceof WaitItem);
		assertFalse(items.get(2) instanceof WaitItem);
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

	/** A user's plugin with a mandatory argument. */
	public static class OwnPlugin extends AbstractFramework {
		static Map<String, Object> initArguments;

		public OwnPlugin() {
			super("Own");
		}

		@Override
		public void init(boolean initial, Map<String, Object> arguments) {
			initArguments = arguments;
		}

		@Override
		public Result exec(Map<String, Object> data, Result result) {
			result.markAsOK();
			return result;
		}

		@Override
		public void terminate() {
		}

		@Override
		public List<String> getMandatoryArguments() {
			return List.of("target");
		}
	}

	/** A user's analyzer that keeps every result it is handed. */
	public static class OwnAnalyzer implements Analyzer {
		static final List<Result> analyzed = new CopyOnWriteArrayList<Result>();
		private String name;

		@Override
		public Runnable getNewWorker(final Result result) {
			return () -> analyzed.add(result);
		}

		@Override
		public void shutdown() {
		}

		@Override
		public boolean loadArguments(Map<String, Object> arguments) {
			return true;
		}

		@Override
		public void setName(String name) {
			this.name = name;
		}

		@Override
		public String getName() {
			return name;
		}
	}

	@Test
	public void usersPluginAndAnalyzerClassesRunBesideTheDefaultAnalyzer() throws Exception {
		OwnAnalyzer.analyzed.clear();
		// 3 model instances of 2 items; the default analyzer counts them as expected
		assertAllOk(run("src/test/resources/v3/userclasses.xml"), 6);
		assertEquals("here", OwnPlugin.initArguments.get("target"));
		assertEquals(6, OwnAnalyzer.analyzed.size());

		final Path config = folder.newFile("config.xml").toPath();
		Files.writeString(config, Files.readString(Paths.get("src/test/resources/v3/userclasses.xml"))
				.replace("<Argument name=\"target\" value=\"here\"/>", ""));
		// The mandatory argument is checked against the final arguments, so an override given
		// through EmbededStart after the load supplies it; without one the run fails.
		final EmbededStart start = new EmbededStart();
		start.setLogPath("target/test-logs");
		try {
			start.assertOk(config.toString(), 6);
			fail("a plugin without its mandatory argument was run");
		} catch (Exception e) {
			assertEquals("The key <target> is missing.", e.getMessage());
		}
		start.overridePluginArgument("own", "target", "there");
		start.assertOk(config.toString(), 6);
		assertEquals("there", OwnPlugin.initArguments.get("target"));
	}
}
