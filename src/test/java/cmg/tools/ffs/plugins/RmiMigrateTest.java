/*
 * Migrates an RMI callflow configuration with RmiMigrate and writes the result as a test sequence
 * file. The first test loads that file through ManagerV2 and summarises each thread group the
 * framework builds from a callflow. The second test reads the written file directly to check an
 * element with no content.
 */
package cmg.tools.ffs.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cmg.tools.ffs.engine.archaic.ManagerV2;
import cmg.tools.ffs.engine.archaic.TG;
import cmg.tools.ffs.engine.archaic.MigrationRequest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RmiMigrateTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final String RMI = "<config>"
			+ "<callflow name=\"Charging\" url=\"rmi://localhost:1099/Charging\" repeats=\"10\">"
			+ "<operation method=\"debit\" delay=\"100\"><amount>25</amount></operation>"
			+ "<operation method=\"credit\"><amount>5</amount></operation></callflow>"
			+ "<callflow name=\"Refill\" url=\"rmi://localhost:1099/Refill\" repeats=\"3\">"
			+ "<operation method=\"refill\" delay=\"20\"><voucher>123</voucher></operation>"
			+ "<operation method=\"balance\"/></callflow></config>";

	@Test
	public void everyCallflowGetsAThreadOfItsOwnOperations() throws Exception {
		// The sequence file is written by flush, so it is only named here and not created through
		// the folder.
		final File sequence = new File(folder.getRoot(), "ffs_rmi.xml");
		final RmiMigrate rmiMigrate = new RmiMigrate(RMI.getBytes());
		rmiMigrate.migrate();
		rmiMigrate.flush(sequence.getPath());

		final File config = folder.newFile("config.xml");
		// The framework configuration points its TestSequence at the migrated file and its Logging
		// at the temporary folder, with a trailing slash.
		Files.writeString(config.toPath(), "<Framework><Logging path=\"" + folder.getRoot() + "/\">"
				+ "<SnapshotTime>0</SnapshotTime></Logging><Repository file=\"src/test/resources/v1/repository_v1.xml\"/>"
				+ "<TestSequence><Name>RMI</Name><File>" + sequence + "</File></TestSequence></Framework>");
		final ManagerV2 manager = new ManagerV2();
		manager.setConfigFile(config.getPath());
		manager.load(false);

		final List<String> groups = new ArrayList<String>();
		// Walks from the manager's first child to that node's first child, whose children are the
		// thread groups.
		for (TG tg : manager.getChildNodes().get(0).getChildNodes().get(0).getChildNodes()) {
			// Each summary reads repeats, callflow name, then one delay/size pair per request:
			// Charging gives "10 Charging: 100/2 0/2" because debit has delay 100 and credit has
			// none, which reads as 0.
			final StringBuilder group = new StringBuilder(tg.getRepeats() + " " + tg.getPluginsArgumentsRaw().get("name").getOriginalData() + ":");
			for (MigrationRequest request : tg.getRequestList()) {
				group.append(" ").append(request.getDelay()).append("/").append(request.getData().getSet().size());
			}
			groups.add(group.toString());
		}
		// Each operation's data set holds one entry more than its child elements: debit's one
		// amount gives 2 and balance's none gives 1.
		assertEquals(List.of("10 Charging: 100/2 0/2", "3 Refill: 20/2 0/1"), groups);
	}

	@Test
	public void emptyDataElementsAreMigrated() throws Exception {
		final File sequence = new File(folder.getRoot(), "ffs_rmi.xml");
		final RmiMigrate rmiMigrate = new RmiMigrate(("<config><callflow name=\"Charging\" url=\"rmi://localhost:1099/Charging\" repeats=\"1\">"
				+ "<operation method=\"debit\"><note/></operation></callflow></config>").getBytes());
		rmiMigrate.migrate();
		rmiMigrate.flush(sequence.getPath());
		final String migrated = Files.readString(sequence.toPath());
		// The (?s) flag lets . cross line breaks, so the Name and the empty Value may sit on
		// separate lines.
		assertTrue(migrated, migrated.matches("(?s).*<Name>note</Name>\\s*<Value/>.*"));
	}
}
