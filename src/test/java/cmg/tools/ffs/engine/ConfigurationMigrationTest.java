/*
 * Migrates sample configurations between versions, either through ManagerV3.migrate or through
 * Start in a JVM of its own, and checks the written files by their text. A migrated version-3 file
 * is also run in-process, and every item must end as expected. Each test writes its output into
 * its own temporary folder.
 */
package cmg.tools.ffs.engine;

import static cmg.tools.ffs.FFSTestSupport.assertAllOk;
import static cmg.tools.ffs.FFSTestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cmg.tools.ffs.FFSTestSupport;
import cmg.tools.ffs.configuration.Configuration;
import cmg.tools.ffs.configuration.Version;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurationMigrationTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The target is named after the source file, with an underscore, the version and .xml
	 * appended, and it is placed in the temporary folder. The method returns that path so the
	 * caller can read the file or run it.
	 */
	private String migrate(Version.VERSIONNUMBER version, String from) throws Exception {
		final File to = new File(folder.getRoot(), new File(from).getName() + "_" + version + ".xml");
		ManagerV3.migrate(version, from, to.getPath(), false);
		return to.getPath();
	}

	@Test
	public void migratesVersion1ToVersion2() throws Exception {
		final String v2 = Files.readString(Paths.get(migrate(Version.VERSIONNUMBER.V2, "src/test/resources/v1/config_v1.xml")));
		assertTrue(v2, v2.contains("<Argument name=\"mode\" value=\"test\" />"));
		assertTrue(v2, v2.contains("<Variable name=\"greeting\" type=\"Fixed\" value=\"hello\""));
		assertTrue(v2, v2.contains("<Variable name=\"rnd\" type=\"RandomRange\" from=\"1\" to=\"10\""));
		// The mode argument's value must stay a plugin argument and must not turn into a variable
		// named test.
		assertFalse("plugin argument constants are no variables: " + v2, v2.contains("name=\"test\""));
		assertTrue(v2, v2.contains("<Data name=\"print\" value=\"${Global.greeting}\""));
	}

	@Test
	public void migratesVersion2ToVersion3ThatRuns() throws Exception {
		final String v3 = migrate(Version.VERSIONNUMBER.V3, "src/test/resources/v2/config_v2.xml");
		assertTrue(Files.readString(Paths.get(v3)).contains("<Data name=\"RequestType\" value=\"CCR\" />"));
		assertAllOk(run(v3), 5);
	}

	@Test
	public void leavesOutWhatTheOldFileDidNotSay() throws Exception {
		// No plugin argument, requests without delay and timeout, and a parent without a condition
		final String v2 = migrate(Version.VERSIONNUMBER.V2, "src/test/resources/v1/bare_config_v1.xml");
		final String v3 = migrate(Version.VERSIONNUMBER.V3, "src/test/resources/v1/bare_config_v1.xml");
		// A value that the old file did not give must not show up as the literal text null in
		// either migrated file.
		assertFalse(Files.readString(Paths.get(v2)).contains("null"));
		assertFalse(Files.readString(Paths.get(v3)).contains("null"));
		assertAllOk(run(v3), 6);
		// a step variable without max
		final String stepV2 = Files.readString(Paths.get(migrate(Version.VERSIONNUMBER.V2, "src/test/resources/v2/config_v2.xml")));
		assertTrue(stepV2, stepV2.contains("<Variable name=\"counter\" type=\"Step\" start=\"1\" stepsize=\"1\" datatype=\"Long\" />"));
	}

	@Test(timeout = 20000)
	public void version1ChecksMendTheOldFilesInPlace() throws Exception {
		final Path root = folder.getRoot().toPath();
		// The folder gets an empty repository and a request file whose first AVP has no value
		// attribute.
		Files.writeString(root.resolve("repository.xml"), "<Repository></Repository>");
		Files.writeString(root.resolve("request.xml"), "<Request><AVP code=\"263\"/><AVP code=\"1\" value=\"a\"></AVP></Request>");
		Files.writeString(root.resolve("sequence.xml"), "<TestSequence><TestCase><ThreadGroup>"
				+ "<SimulatorPlugin><Class>cmg.tools.ffs.plugins.diameter.Diameter</Class></SimulatorPlugin>"
				+ "<Data><Datatype>XMLDocument</Datatype><Name>DiameterRequest</Name><Value>" + root.resolve("request.xml") + "</Value></Data>"
				+ "</ThreadGroup></TestCase></TestSequence>");
		final Path config = root.resolve("config.xml");
		// the first sequence has no Repeat, the second one has
		Files.writeString(config, "<Framework><Repository file=\"" + root.resolve("repository.xml") + "\"/>"
				+ "<TestSequence><Name>TS1</Name><File>" + root.resolve("sequence.xml") + "</File></TestSequence>"
				+ "<TestSequence><Name>TS2</Name><File>" + root.resolve("sequence.xml") + "</File><Repeat>2</Repeat></TestSequence></Framework>");
		// checkVersion reports V1 and also rewrites the old files in place; the assertions that
		// follow read those rewritten files back.
		assertEquals(Version.VERSIONNUMBER.V1, Configuration.checkVersion(config.toString()).get(Configuration.VERSIONINFO.VERSION));
		// The AVP without a value gains an empty value attribute, and the one that already had a
		// value is left as it was.
		assertEquals("<Request><AVP code=\"263\" value=\"\"/><AVP code=\"1\" value=\"a\"></AVP></Request>", Files.readString(root.resolve("request.xml")));
		final String converted = Files.readString(config);
		// No Repeat element may remain, so the second sequence must now close right after its File
		// element.
		assertFalse(converted, converted.contains("<Repeat>"));
		assertTrue(converted, converted.endsWith("<File>" + root.resolve("sequence.xml") + "</File></TestSequence></Framework>"));
	}

	@Test
	public void writesRecursiveMigrationsUnderTheDestinationRoot() throws Exception {
		// newFolder creates tree/sub, and the parent of that folder is tree, the root of the
		// migration.
		final Path tree = folder.newFolder("tree", "sub").toPath().getParent();
		final String config = Files.readString(Paths.get("src/test/resources/v2/config_v2.xml")).replace("target/test-logs/", "logs/");
		Files.writeString(tree.resolve("a.xml"), config);
		Files.writeString(tree.resolve("sub/b.xml"), config);
		// -r walks tree recursively and -d=out sets the destination root. The subfolder path is
		// kept under out, and _v3 is added to each file name.
		assertEquals(0, FFSTestSupport.start(folder.getRoot(), "-configv2tov3=tree", "-r", "-d=out"));
		assertTrue(new File(folder.getRoot(), "out/a_v3.xml").isFile());
		assertTrue(new File(folder.getRoot(), "out/sub/b_v3.xml").isFile());
		// When a destination is given, nothing is written beside the source files.
		assertFalse(new File(folder.getRoot(), "tree/a_v3.xml").exists());
	}
}
