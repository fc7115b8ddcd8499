/*
 * Registers and removes monitoring objects as MBeans on the platform MBean server, all under the
 * JMX domain "FFS". Each method first checks isJMXEnabled() and does nothing when the JMXREMOTE
 * system property is not set. registerActivityMonitoring and unregisterActivityMonitoring build a
 * "type=Activities,name=<activity>" key list and pass it to register or unregister, which add the
 * domain prefix. Problems are logged to the "ffs.logfile" logger rather than thrown to the caller.
 */
package cmg.tools.ffs.management;

import cmg.tools.ffs.util.SystemProperties;

import java.lang.management.ManagementFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

/**
 * Registration of JMX mbeans.
 */
public class Agent {

	public static void registerActivityMonitoring(String activityName, Object monitoringObject) {
		if (!isJMXEnabled())
			return;

		String jmxName = "type=Activities,name=" + activityName;
		register(jmxName, monitoringObject);
	}

	public static void unregisterActivityMonitoring(String activityName) {
		if (!isJMXEnabled())
			return;

		String jmxName = "type=Activities,name=" + activityName;
		unregister(jmxName);
	}

	/** register bean under name "FFS:" + subName */
	public static void register(String subName, Object monitoringObject) {
		if (!isJMXEnabled())
			return;

		// subName must be a valid key=value list; for example
		// "type=Activities,name=ThrottlingWatcher" becomes the ObjectName
		// "FFS:type=Activities,name=ThrottlingWatcher".
		String nameSpacedName = "FFS:" + subName;

		Logger returnLogger = Logger.getLogger("ffs.logfile");
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		try {
			ObjectName objectName = new ObjectName(nameSpacedName);
			// Removing any bean already under this name first makes a repeated register call
			// replace the earlier object instead of failing; when nothing is registered yet, the
			// InstanceNotFoundException is ignored.
			try {
				server.unregisterMBean(objectName);
			} catch (InstanceNotFoundException ini) {} // if we do NOT previously exist
			server.registerMBean(monitoringObject, objectName);
			returnLogger.fine("JMX registration > " + nameSpacedName);
		} catch (MalformedObjectNameException e) {
			returnLogger.log(Level.WARNING, "Bad object name [" + nameSpacedName + "]", e);
		} catch (InstanceAlreadyExistsException e) {
			returnLogger.log(Level.WARNING, "Already exists [" + nameSpacedName + "]", e);
		} catch (MBeanRegistrationException e) {
			returnLogger.log(Level.WARNING, "Registration problems [" + nameSpacedName + "]", e);
		} catch (NotCompliantMBeanException e) {
			returnLogger.log(Level.WARNING, "Registration problems [" + nameSpacedName + "]", e);
		}
	}

  /** retire bean under name "FFS:" + subName */
  public static void unregister(String subName) {
    if (!isJMXEnabled())
      return;

    String nameSpacedName = "FFS:"+subName;

    Logger returnLogger = Logger.getLogger("ffs.logfile");
    MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    try {
      ObjectName objectName = new ObjectName(nameSpacedName);
      server.unregisterMBean(objectName);
    } catch (MalformedObjectNameException e) {
      returnLogger.log(Level.WARNING, "Bad object name ["+nameSpacedName+"]", e);
    } catch (InstanceNotFoundException e) {
      // Unregistering a name that was never registered is an expected case, so it is logged only
      // at FINEST and without the stack trace.
      returnLogger.log(Level.FINEST, "JMX Agent not previously registered ["+nameSpacedName+"]");
    } catch (MBeanRegistrationException e) {
      returnLogger.log(Level.WARNING, "Registration problems ["+nameSpacedName+"]", e);
    }
  }  
  
    /**
     * Every registration method checks this first, so with JMXREMOTE unset nothing is registered
     * or removed.
     */
    public static boolean isJMXEnabled() {
        return SystemProperties.JMXREMOTE.isSet(); 
    }
}
