/*
 * Treats the expected data's string form as a regular expression that the whole actual string must
 * match. When it does not match, the reason lists both strings.
 */
package cmg.tools.ffs.engine.result.assertion;

import cmg.tools.ffs.engine.repository.RepositoryData;
import cmg.tools.ffs.engine.result.ResultInstance;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexpResultAssert extends ResultAssert {
	
	public RegexpResultAssert(RepositoryData createRepositoryData,Map<String, String> attributes) {
		super(createRepositoryData,attributes);
	}

	@Override
	protected AssertResult validate(Object actualData, Object expectedData, ResultInstance result) throws AssertException {
		
		final String expected = String.valueOf(expectedData);
		final String actual = String.valueOf(actualData);
		
		// The pattern is compiled on every call, and an invalid expression throws
		// PatternSyntaxException instead of returning a failed result.
		Pattern pattern = Pattern.compile(expected);
		Matcher matcher = pattern.matcher(actual);
		
		// matches() needs the whole input to fit the pattern: "a.c" matches "abc" but not "xabc".
		if ( matcher.matches() )
			return new AssertResult(true);
		
		return new AssertResult(false,getReason(expected, actual));
	}

	private String getReason(String expected, String actual) {
		StringBuilder sb = new StringBuilder("No match\n");
		sb.append("expected: [").append(expected).append("]\n");
		sb.append("actual: [").append(actual).append("]\n");
		
		return sb.toString();
	}

}
