/*
 * Creates threads in one shared thread group, each named from a prefix plus a counter, with a
 * fixed daemon flag and normal priority.
 */
package cmg.tools.ffs.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {

	private final ThreadGroup group;
	private final AtomicInteger nr;
	private final String threadPrefix;
	private final boolean daemon;

	public NamedThreadFactory(String groupName, String threadPrefix) {
		this(groupName, threadPrefix, false);
	}

	public NamedThreadFactory(String groupName, String threadPrefix, boolean daemon) {
		this.threadPrefix = threadPrefix;
		this.daemon = daemon;
		group = new ThreadGroup(groupName);
		nr = new AtomicInteger(0);
	}

	public String getGroupName() {
		return group.getName();
	}

	@Override
	public Thread newThread(Runnable r) {
		// The atomic counter keeps numbers unique across threads, so prefix "worker" yields
		// worker-0, worker-1 and so on; stack size 0 leaves the JVM default.
		Thread t = new Thread(group, r, threadPrefix + "-" + nr.getAndIncrement(), 0);
		t.setDaemon(daemon);
		if (t.getPriority() != Thread.NORM_PRIORITY) {
			t.setPriority(Thread.NORM_PRIORITY);
		}
		return t;
	}

}
