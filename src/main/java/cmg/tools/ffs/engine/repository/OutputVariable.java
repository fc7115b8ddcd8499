package cmg.tools.ffs.engine.repository;

import cmg.tools.ffs.engine.repository.module.AbstractRepositoryModule;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OutputVariable {
	private String parameterName;
	private List<Long> moduleids;
	private String strPattern;
	private Pattern pattern;

	public OutputVariable(String parameterName, List<Long> moduleids, String pattern) {
		this.parameterName = parameterName;
		this.moduleids = moduleids;
		this.strPattern = pattern;

		if (strPattern != null && !strPattern.isEmpty()) {
			this.pattern = Pattern.compile(strPattern);

			// enforce that there are not more groups defined than variables,
			// so in setValue every group has a variable
			Matcher m = this.pattern.matcher("");
			// Fewer groups than ids is allowed, and the extra ids are never written. With no
			// groups or no pattern, moduleids needs at least one id.
			if (m.groupCount() > moduleids.size()) {
				throw new RuntimeException("There are more regexp groups defined then there are variables in: "
						+ pattern);
			}
		}
	}

	public String getParameterName() {
		return this.parameterName;
	}

	/**
	 * The pattern.
	 * 
	 * @return A pattern or null.
	 */
	public String getPattern() {
		return this.strPattern;
	}

	/**
	 * Sets the value in the variables.<br>
	 * If there is a pattern defined and the value does not match this method returns <code>false</code>.<br>
	 * If there are groups defined they will be written into the variables.<br>
	 * If there are no groups defined the whole value will be written into the first variable.
	 * 
	 * @throws Exception Thrown if a repository variable throws an exception on
	 * {@link AbstractRepositoryModule#setValue(Object)}
	 */
	public boolean setValue(Object value, Repository repository, Logger logger) throws Exception {
		// A null value is written as the literal text {null}, so a pattern can match it.
		String strValue = "{null}";
		if (value != null) {
			strValue = value.toString();
		}

		if (pattern != null) {
			Matcher m = pattern.matcher(strValue);

			// matches() requires the whole value to match, not just a substring.
			if (!m.matches()) {
				return false;
			}
			if (m.groupCount() > 0) {
				// Group i+1 goes to the i-th id, since group 0 is the whole match. An optional
				// group that took no part in the match yields null.
				for (int i = 0; i < m.groupCount(); i++) {
					doSet(moduleids.get(i), m.group(i + 1), repository, logger);
				}
			} else {
				// Without groups, the whole match is written, which here equals the whole value.
				doSet(moduleids.get(0), m.group(), repository, logger);
			}
		} else {
			doSet(moduleids.get(0), strValue, repository, logger);
		}
		return true;
	}

	private void doSet(Long modid, final String strValue, Repository repository, final Logger logger) throws Exception {
		// The lookup goes through the repository, so an id held by a parent is resolved there and,
		// if not global, cloned into this repository.
		AbstractRepositoryModule module = repository.getVariable(modid);

		// The guard means the message is only built when FINEST is enabled.
		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "Setting '" + module.getName() + "'='" + strValue + "'.");
		}
		module.setValue(strValue);
	}

	/**
	 * Returns the ids of the modules the value is written into.
	 */
	public List<Long> getModules() {
		return this.moduleids;
	}
}
