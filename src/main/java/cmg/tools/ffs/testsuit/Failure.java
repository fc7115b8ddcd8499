/*
 * Pairs a test Description with the Throwable that failed it. toString prints the description,
 * then the full stack trace, so the throwable must not be null.
 */
package cmg.tools.ffs.testsuit;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Failure {
    private final Description description;
    private final Throwable t;

    public Failure(Description description, Throwable t) {
        this.description = description;
        this.t = t;
    }

    @Override
    public String toString() {
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return description + ", "+ out.toString();
    }

    public Description getDescription() {
        return description;
    }
}
