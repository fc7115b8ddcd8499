/*
 * Checks the thread pool variants that system properties select: each one is run on wait.xml
 * in-process and must end with all 12 items as expected. The tests also cover JMX registration, a
 * pool's termination and reading integers from given properties. SystemProperties keeps values
 * between tests, so each test ends by clearing the pool and JMX properties and reloading
 * SystemProperties from the JVM's properties.
 */
package cmg.tools.ffs.engine;

import static cmg.tools.ffs.FFSTestSupport.assertAllOk;
import static cmg.tools.ffs.FFSTestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cmg.tools.ffs.util.SystemProperties;
import cmg.tools.ffs.util.exec.ChangeableThreadPoolExecutor;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.MBeanServerDelegate;
import javax.management.MBeanServerNotification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.junit.After;
import org.junit.Test;

public class ThreadPoolTest {

	@After
	public void clearProperties() {
		System.clearProperty(SystemProperties.JMXREMOTE.getSystemProperty());
		System.clearProperty(SystemProperties.CHANGEABLETHREADPOOL.getSystemProperty());
		System.clearProperty(SystemProperties.ADAPTABLETHREADPOOL.getSystemProperty());
		// This makes the JVM's properties the source again after a test has handed
		// SystemProperties a Properties object of its own.
		SystemProperties.setSystemProperties(System.getProperties());
	}

	@Test
	public void changeablePoolRunsAndARunRegistersItsBeansWithJmx() throws Exception {
		SystemProperties.JMXREMOTE.setValue("true");
		SystemProperties.CHANGEABLETHREADPOOL.setValue("true");
		final List<ObjectName> registered = new CopyOnWriteArrayList<ObjectName>();
		// Records the name of each MBean registered on the platform server during the run. The
		// list is copy-on-write because notifications may be delivered on other threads.
		final NotificationListener listener = (notification, handback) -> {
			if (MBeanServerNotification.REGISTRATION_NOTIFICATION.equals(notification.getType())) {
				registered.add(((MBeanServerNotification) notification).getMBeanName());
			}
		};
		final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		server.addNotificationListener(MBeanServerDelegate.DELEGATE_NAME, listener, null, null);
		try {
			assertAllOk(run("src/test/resources/v3/wait.xml"), 12);
		} finally {
			// The listener is removed in finally so that a failed run does not leave it attached
			// to the shared platform server for later tests.
			server.removeNotificationListener(MBeanServerDelegate.DELEGATE_NAME, listener);
		}
		assertTrue(registered.toString(), registered.contains(new ObjectName("FFS:type=Activities,name=ResultManager")));
		assertTrue(registered.toString(), registered.contains(new ObjectName("FFS:type=ThreadPool,name=Workers")));
	}

	@Test(timeout = 10000)
	public void aPoolWithoutThreadsTerminates() throws Exception {
		// A pool that is shut down before it is given any work must terminate, so awaitTermination
		// must return true within a second; the test timeout catches a hang.
		final ChangeableThreadPoolExecutor pool = new ChangeableThreadPoolExecutor(0, 10, Executors.defaultThreadFactory());
		pool.shutdown();
		assertTrue(pool.awaitTermination(1, TimeUnit.SECONDS));
	}

	@Test
	public void integersAreReadFromTheGivenProperties() {
		final Properties properties = new Properties();
		properties.setProperty(SystemProperties.ITEM_WAIT_PREPARE.getSystemProperty(), "3");
		SystemProperties.setSystemProperties(properties);
		// The value must come from the Properties object passed in, not from the JVM's properties,
		// and be parsed as an integer.
		assertEquals(3, SystemProperties.ITEM_WAIT_PREPARE.readAsInteger());
	}

	@Test
	public void adaptablePoolRuns() throws Exception {
		SystemProperties.ADAPTABLETHREADPOOL.setValue("true");
		assertAllOk(run("src/test/resources/v3/wait.xml"), 12);
	}
}
