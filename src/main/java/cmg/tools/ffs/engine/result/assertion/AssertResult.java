package cmg.tools.ffs.engine.result.assertion;

/**
 * The outcome of one assertion: whether it held and, when it did not, why.
 */
public class AssertResult {

	private final boolean valid;
	private final String reason;

	public AssertResult(boolean valid) {
		this(valid, null);
	}

	public AssertResult(boolean valid, String reason) {
		this.valid = valid;
		this.reason = reason;
	}

	public boolean isValid() {
		return valid;
	}

	public String getReason() {
		return reason;
	}
}
