/*
 * Passes when the string forms of the actual and expected data are equal, so an Integer 5 and the
 * text "5" match. On failure, the reason shows where the actual text starts to differ.
 */
package cmg.tools.ffs.engine.result.assertion;

import cmg.tools.ffs.engine.repository.RepositoryData;
import cmg.tools.ffs.engine.result.ResultInstance;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class PlainResultAssert extends ResultAssert {

	public PlainResultAssert(RepositoryData createRepositoryData, Map<String, String> attributes) {
		super(createRepositoryData,attributes);
	}

	@Override
	protected AssertResult validate(Object actualData, Object expectedData, ResultInstance result) throws AssertException {
		if ( String.valueOf(actualData).equals(String.valueOf(expectedData)) )
			return new AssertResult(true);
		
		return new AssertResult(false,getReason(actualData,expectedData));
	}

	private String getReason(Object actualData, Object expectedData) {
		final String expected = String.valueOf(expectedData);
		final String actual = String.valueOf(actualData);
		
		// StringUtils.difference returns the rest of actual from the first character that differs.
		// For example, expected "abc" and actual "abd" give "d".
		final String difference = StringUtils.difference(expected, actual);
		
		return "Actual differs at: [" + difference + "]";
	}

	
}
