/*
 * Base listener whose hooks for test start, failure, assumption failure, finish, abort and
 * description update all do nothing. Subclasses override only the events they need.
 */
package cmg.tools.ffs.testsuit;

public abstract class AbstractRunNotifierListener {
    public void notifyTestStarted(Description description) {}

    public void notifyTestFailure(Failure failure) {}

    public void notifyTestAssumptionFailed(Failure failure) {}

    public void notifyTestFinished(Description description) {}

    public void notifyTestAborted(Description description) {}

    public void updateDescription(Description description) {}


}
