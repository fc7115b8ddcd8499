/*
 * Unit checks of the repository module. Every test builds a fresh global Repository with its own
 * handler, then checks variables, random ranges, dates and the math function directly, without
 * running a configuration.
 */
package cmg.tools.ffs.engine.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cmg.tools.ffs.configuration.v3.ParseException;
import cmg.tools.ffs.engine.repository.module.AbstractRepositoryModule;
import cmg.tools.ffs.engine.repository.module.RepositoryFunctionMath;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class RepositoryTest {

	private final RepositoryHandler handler = new RepositoryHandler();
	private final Repository repository = new Repository(handler, Repository.ScopeType.GLOBAL);

	@Test
	public void variablesAreFoundAndRemovedByName() throws Exception {
		final AbstractRepositoryModule greeting = repository.addVariable(repository.createFixedModule("hello", "${Global.greeting}", Repository.DataType.String));
		try {
			// Parsing a variable reference followed by an unknown function must throw a
			// ParseException whose message names that function.
			handler.createRepositoryData("${Global.greeting}.nosuchfunction(1)", repository);
			fail("an unknown function was accepted");
		} catch (ParseException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("nosuchfunction"));
		}
		// Removal goes by the ${...} name, while the lookup that follows goes by the module's id.
		repository.removeVariable("${Global.greeting}");
		assertNull(repository.getVariable(greeting.getId()));
	}

	@Test
	public void randomRangesReachBothBounds() {
		// Each range has only two possible values, so the set of drawn values must be exactly both
		// bounds; the second range checks negative bounds.
		assertEquals(Set.of(1L, 2L), draw(repository.createRandomRangeModule("${Global.r}", "1", "2")));
		assertEquals(Set.of(-2L, -1L), draw(repository.createRandomRangeModule("${Global.r}", "-2", "-1")));
	}

	private static Set<Object> draw(AbstractRepositoryModule range) {
		final Set<Object> values = new HashSet<Object>();
		// The set drops repeats, so it ends up holding just the distinct values that the 200 draws
		// produced.
		for (int i = 0; i < 200; i++) {
			values.add(range.getValue());
		}
		return values;
	}

	@Test
	public void datesKeepTheirZoneAndTheNtpEpoch() throws Exception {
		final AbstractRepositoryModule date = repository.createDateModule("${Global.d}", "NTP", "UNIX", "Europe/Stockholm", "0");
		// 1970-01-01 is 2208988800 s after 1900-01-01
		assertEquals(2208988800L, date.getValue());
		// The time zone that was passed in must be written back into the module's configuration
		// arguments.
		assertTrue(date.getConfigurationArguments(), date.getConfigurationArguments().contains("timezone=\"Europe/Stockholm\""));
	}

	@Test
	public void mathKeepsNestedParentheses() {
		// Parentheses nested at the start and at the end must both be evaluated inside out:
		// ((1+2)*3) is 3*3 = 9, and 2*(1+(4-2)) is 2*3 = 6.
		assertEquals(9.0, RepositoryFunctionMath.compute("((1+2)*3)"), 0.0);
		assertEquals(6.0, RepositoryFunctionMath.compute("2*(1+(4-2))"), 0.0);
	}
}
