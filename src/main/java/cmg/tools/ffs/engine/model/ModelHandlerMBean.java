/*
 * Management view reporting whether a slot is running and how many model instances are live.
 */
package cmg.tools.ffs.engine.model;

public interface ModelHandlerMBean {
    public abstract boolean anySlotRunning();

	public abstract int getModelInfoSize();
}
