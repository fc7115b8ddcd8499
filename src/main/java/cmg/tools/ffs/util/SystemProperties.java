/*
 * Maps each tunable setting to a property key and a default text, reading its value from a shared
 * Properties object that starts as the JVM system properties. Each constant parses that value into
 * cached string, integer and boolean forms when it is constructed, and again whenever setValue or
 * setSystemProperties reloads it, while readAsString reads the backing properties live. A
 * DynamicMBean registered with Agent in the static block exposes every key as a read/write string
 * attribute, so JMX writes go through setValue and refresh the cached forms.
 */
package cmg.tools.ffs.util;

import cmg.tools.ffs.engine.throttling.ThrottlingWatcherV2;
import cmg.tools.ffs.management.Agent;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.ReflectionException;

/**
 * name( key , defaultvalue) <br/>
 */
public enum SystemProperties {

	LOG_PERFORMANCE("ffs.logperformance", "false"), 
	PRINTSTACKTRACE("printStackTrace", "false"), 
	STARTUPFREEZE("ffs.startupfreeze", "0"), 

	// Adaptable
	WORKER_THREADS("ffs.threads", "8"), WORKER_QUEUE("ffs.taskqueue", "64"), 

	KILLTIMER("ffs.killtimer", "0"), 

	QUEUE_WORKERS("ffs.maxWorkers", "0"), QUEUE_SIZE("ffs.outqueuesize", "64"), QUEUE_LINKEDIMPL(
			"ffs.linkedoutqueue", "true"), DEBUG_MODELINFOPRINT("ffs.debug.modelinfoprint", "false"), DEBUG_QUEUEPRINTSTAT(
			"ffs.debug.queueprintstat", "false"), DEBUG_RESULTCODECHANGE("ffs.debug.resultcodechange", "false"), DEBUG_MODELINFOPOOL(
			"ffs.modelinfopool", "false"), DEBUG_REPOSNOCONMAP("ffs.reposnoconmap", "false"), SENDER_QUEUEPRINTSTAT(
			"ffs.senderqueueprintstat", "false"), SENDER_SLEEPONFULLQ("ffs.sendersleeponfullq", "0"), QUEUE_ANALYZATION(
			"ffs.queueanalyzation", "false"), CALLBACK_QUEING("ffs.callbackqueing", "false"), LAZY_INITIALIZATION(
			"ffs.enablelazyinit", "false"), JVMWARMUPTIMER("ffs.jvmwarmuptimer", "60000"), RUNLOG("ffs.runlog", "true"), 

	// Adaptable Threadpool
	ADAPTABLETHREADPOOL("ffs.adaptablethreads", "false"), ADAPTABLETP_PRINT("ffs.adaptablethreads.print", "false"), INTERRUPT_ON_TIMEOUT(
			"ffs.interruptontimeout", "true"), 

	// System wide
	PARALLEL_MANAGERS("ffs.parallelmanagers", "false"), STDOUTSHUTDOWNSUMMARY("ffs.printshutdownsummary", "false"), 

	// XMLParser
	WHINY_XML_PARSER("ffs.whinyxmlparser", "false"), 

	// VARIABLE FIXED
	ALLOWVARIABLEFIXED("ffs.allowvariablefixed", "true"), 

	// PERMIT MULTI ANALYZE
	PERMIT_MUTLI_ANALYZE("ffs.permitmultianalyze", "false"), 

	// Logging
	LOG_PREFIX("ffs.logprefix", ""), LOG_PATH("ffs.logpath", ""), 

	// jmx
	JMXREMOTE("com.sun.management.jmxremote", null), 
	
	// Asynchronous plugins
	ASYNCPLUGINS("ffs.asyncplugins", "false"), 
	
	// Blockthread on delay
	BLOCK_THREAD_ON_DELAY("ffs.blockthreadondelay", "false"),
	
	// Keep perfect intervall intead of dynamic re-scheduling
	KEEP_PERFECT_INTERVALL("ffs.keepperfectintervall", "true"), 

	// changeable tp
	CHANGEABLETHREADPOOL("ffs.changeablethreadpool", "false"), 

	// Extra wait for items to process when shutting down
	EXTRA_WAIT_FOR_ITEMS("ffs.extrawaitforitems", "false"), 
	
	// Sleep during execution if there are active models to schedule
	SLEEP_ON_ACTIVEMODELS("ffs.sleeponactivemodels", "false"),
	
	// Should sleep after returning message
	YIELD_IN_SENDERENGINE("ffs.yieldinsenderengine", "true"),
	
	// ThrottlingWatcher
	THROTTLING_WATCHER("ffs.throttlingwatcher", ThrottlingWatcherV2.class.getCanonicalName()), 
	
	// Throttlingv2.ItemsBehind
	THROTTLINGv2_ITEMS_BEHIND("ffs.throttlingv2.itemsbehind", "1"),
	
	// xmlparserv3
	XML_PARSER_V3_DO_VALIDATE("ffs.xmlparserv3.dovalidation", "false"), 
	
	// Let the fileflow fail if an analyzer among many fails
	ABORT_ON_ANALYZER_FAILURE("ffs.abort.on.analyzer.failure", "true"),
	
	// After prepare was called, sleep for this long.
	ITEM_WAIT_PREPARE("ffs.item.wait.prepare", "1"),
	
	// Sleep after initialization
	SLEEP_AFTER_PLUGIN_INIT("ffs.sleep.after.plugin.init", "100"),
	
	// Default item timeout if not set by fileflows
	ITEM_DEFAULT_TIMEOUT("ffs.item.default.timeout", "30000");
	
	 /* "ffs.enablelazyinit" -> If EngineManager and FileFlowManager should
	  * be lazily initialized.
	  */

	private static Map<String, SystemProperties> keyToEnum;
	/**
	 * keyToEnum and this field have no initializer, and that matters: enum constants are
	 * constructed before static initializers run, so an initializer would run after the
	 * constructors and wipe what they stored; setMapping and loadValues create them lazily
	 * instead.
	 */
	private static Properties properties;

	private final String systemProperty;
	private final String defaultValue;
	/**
	 * Cached forms refreshed only by loadValues; readAsInteger, readAsBoolean, isSet and toString
	 * return these rather than the live property.
	 */
	private int intValue;
	private boolean booleanValue;
	private boolean isSet;
	private String value;

	SystemProperties(String systemProperty, String defaultValue) {
		this.systemProperty = systemProperty;
		this.defaultValue = defaultValue;
		setMapping();
		loadValues();
	}

	private void setMapping() {
		if (keyToEnum == null)
			keyToEnum = new LinkedHashMap<String, SystemProperties>();
		keyToEnum.put(systemProperty, this);
	}

	private void loadValues() {
		if (properties == null)
			properties = System.getProperties();

		value = parseString();
		// Because parseString falls back to the default, isSet is false only when the key is
		// absent and the default is null, which among these constants holds only for JMXREMOTE.
		isSet = parseString() != null;

		intValue = parseInteger();
		booleanValue = parseBoolean();
	}

	private int parseInteger() {
		try {
			// Read from the properties field, as Integer.getInteger reads the JVM system
			// properties. It falls back to the parsed default when the key is absent or not a
			// number, so ffs.threads=abc gives 8.
			int defaultInteger = Integer.parseInt(defaultValue);
			try {
				// Integer.decode accepts a sign and hex or octal prefixes, so ffs.threads=0x10
				// gives 16 and 010 gives 8, while 08 is not valid octal and falls back to 8.
				return Integer.decode(parseString());
			} catch (NumberFormatException e) {
				return defaultInteger;
			}
		} catch (NumberFormatException e) {
		}

		// Reached when the default itself is not an integer, such as "false", a class name or
		// JMXREMOTE's null, whatever the property holds; so ffs.runlog always reads as -12345
		// here.
		return -12345;

	}

	private boolean parseBoolean() {
		// Boolean.parseBoolean is true only for "true" in any case; null or other text such as
		// "yes" or "1" gives false.
		return Boolean.parseBoolean(readAsString());
	}

	public void setValue(String newValue) {
		// A null is ignored, so a key can't be removed this way.
		if (newValue == null)
			return;

		// Writes into the shared Properties, which is the JVM system properties unless
		// setSystemProperties replaced it; only this constant is reloaded afterwards.
		properties.setProperty(systemProperty, newValue);
		loadValues();
	}

	public String getSystemProperty() {
		return systemProperty;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String toString() {
		return name() + "(" + systemProperty + "=" + value + ")";
	}

	public String parseString() {
		return parseString(defaultValue);
	}

	public String parseString(String defaultValue) {
		String r = properties.getProperty(systemProperty);
		if (r == null) {
			r = defaultValue;
		}
		return r;
	}

	/**
	 * Unlike readAsInteger and readAsBoolean, this reads the backing Properties on each call, so a
	 * change made directly to that object shows here before any reload.
	 */
	public String readAsString() {
		return parseString(defaultValue);
	}

	public int readAsInteger() {
		return intValue;
	}

	public boolean readAsBoolean() {
		return booleanValue;
	}

	public boolean isSet() {
		return isSet;
	}

	/**
	 * Swaps the source for all constants and reparses each one; later setValue calls write into
	 * the given object.
	 */
	public static void setSystemProperties(Properties properties) {
		SystemProperties.properties = properties;
		for (SystemProperties sp : SystemProperties.values()) {
			sp.loadValues();
		}
	}

	static {
		// Runs after all constants are constructed, so the MBean sees the complete keyToEnum map.
		Agent.register("name=Runtime,type=SystemProperties", new SystemPropertiesMBean());
	}

	/**
	 * Attribute names are property keys, not constant names, e.g. ffs.threads rather than
	 * WORKER_THREADS, and all values travel as strings.
	 */
	public static class SystemPropertiesMBean implements DynamicMBean {

		@Override
		public Object getAttribute(String attributeName) throws AttributeNotFoundException, MBeanException,
				ReflectionException {
			SystemProperties systemProperties = keyToEnum.get(attributeName);
			if (systemProperties == null) {
				// Lookup is by exact key; a constant name or any other text is reported as not
				// found.
				throw new AttributeNotFoundException(attributeName);
			}
			return systemProperties.readAsString();
		}

		@Override
		public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException,
				MBeanException, ReflectionException {
			SystemProperties systemProperties = keyToEnum.get(attribute.getName());
			// String.valueOf turns a null attribute value into the text "null", so it is stored
			// instead of being skipped by setValue's null check.
			systemProperties.setValue(String.valueOf(attribute.getValue()));
		}

		@Override
		public AttributeList getAttributes(String[] attributes) {
			AttributeList list = new AttributeList();
			for (String attributeName : attributes) {
				// attribute names are the system property keys
				SystemProperties prop = keyToEnum.get(attributeName);
				// An unknown name is left out of the list.
				if (prop != null) {
					list.add(new Attribute(attributeName, prop.readAsString()));
				}
			}
			return list;
		}

		@Override
		public AttributeList setAttributes(AttributeList attributes) {
			AttributeList setAttriList = new AttributeList();
			for (Attribute attr : attributes.asList()) {
				try {
					// Each attribute is set, then read back into the result; one that throws is
					// printed and left out while the rest are still processed.
					setAttribute(attr);
					setAttriList.add(new Attribute(attr.getName(), getAttribute(attr.getName())));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return setAttriList;
		}

		@Override
		public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException,
				ReflectionException {

			// Any action name returns null, matching the MBeanInfo, which declares no operations.
			return null;
		}

		@Override
		public MBeanInfo getMBeanInfo() {
			List<MBeanAttributeInfo> attributes = new LinkedList<MBeanAttributeInfo>();
			for (SystemProperties sp : SystemProperties.values()) {
				String name = sp.getSystemProperty();
				// Each constant becomes a readable, writable String attribute; the final false
				// marks it as not an is-style getter.
				attributes.add(new MBeanAttributeInfo(name, String.class.getName(), "Property " + name, true, true,
						false));
			}
			MBeanInfo mBeanInfo = new MBeanInfo(getClass().getName(), "Property MBean", attributes
					.toArray(new MBeanAttributeInfo[0]), null, null, null);
			return mBeanInfo;
		}
	}

}
