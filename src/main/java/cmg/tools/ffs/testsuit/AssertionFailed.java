/*
 * Unchecked exception that FFSTestBase throws when an expected OK count differs from the total.
 */
package cmg.tools.ffs.testsuit;

public class AssertionFailed extends RuntimeException {
	public AssertionFailed(String msg) {
		super(msg);
	}
}
