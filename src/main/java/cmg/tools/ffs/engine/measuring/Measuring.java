/*
 * Keeps global counters in a static map keyed by type plus subtype. The first increment of a key
 * registers a MeasuringPoint MBean that wraps the same AtomicLong, so later increments show
 * through it. Each instance is also a DynamicMBean exposing every counter as an attribute, and its
 * constructor registers it under its simple class name.
 */
package cmg.tools.ffs.engine.measuring;

import cmg.tools.ffs.management.Agent;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.ReflectionException;

public class Measuring implements DynamicMBean
{
	public static final int Nano2Ms = 1000000;

	public Measuring()
	{
		Agent.registerActivityMonitoring(this.getClass().getSimpleName(), this);
	}
	
	public long getNoOfMeasures()
	{
		return measures.size();
	}
	
	/**
	 * Keys join type and subtype with no separator, so "ab"+"c" and "a"+"bc" count into the same
	 * entry.
	 */
	public static ConcurrentHashMap<String, AtomicLong> measures = new ConcurrentHashMap<String, AtomicLong>();
	public static void incrementMeasurement(String type, String subtype)
	{

		// The counter starts at 1 so the first call counts itself; putIfAbsent lets only one of
		// several concurrent first callers insert and register, while the others increment.
		AtomicLong newIfAbsent = new AtomicLong(1);
		AtomicLong value = measures.putIfAbsent(type + subtype, newIfAbsent);
		if (value != null)
		{
			 value.incrementAndGet();
		}
		else
		{
			addNewMeasurement(type, subtype, newIfAbsent);
		}
		
	}

	private static void addNewMeasurement(String type, String subtype, AtomicLong ifAbsent)
	{
		Agent.register("type=MeasuringPoints,group=" + type + ",name=" + subtype, new MeasuringPoint(ifAbsent));
	}

	@Override
	public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException
	{
		// Returns the AtomicLong object itself, or null for an unknown name.
		return measures.get(attribute);
	}

	@Override
	public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException,
			MBeanException, ReflectionException
	{
		// The value is parsed from its string form, so Integer 5 becomes 5, while non-numeric text
		// throws NumberFormatException.
		long value = Long.parseLong(String.valueOf(attribute.getValue()));
		measures.get(attribute.getName()).set(value);
	}

	@Override
	public AttributeList getAttributes(String[] attributes)
	{
		AttributeList aList = new AttributeList();
		// Ignores the requested names and returns every counter as a long snapshot.
		for (Map.Entry<String, AtomicLong> e : measures.entrySet())
		{
			String name = e.getKey();
			Object value = e.getValue().get();
			aList.add(new Attribute(name, value));
		}
		return aList;
	}

	@Override
	public AttributeList setAttributes(AttributeList attributes)
	{
		AttributeList aList = new AttributeList();
		for (Attribute a : attributes.asList())
		{
			try
			{
				setAttribute(a);
				aList.add(getAttribute(a.getName()));
			} catch (Exception e)
			{
				// A failing attribute is printed and skipped; the others are still applied.
				e.printStackTrace();
			}
		}
		return aList;
	}

	@Override
	public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException,
			ReflectionException
	{
		return null;
	}

	@Override
	public MBeanInfo getMBeanInfo()
	{
		List<MBeanAttributeInfo> attributes = new LinkedList<MBeanAttributeInfo>();
		// Built fresh from the current keys on every call, so counters added later appear; each
		// attribute is readable only.
		for (String name : measures.keySet())
		{
			attributes.add(new MBeanAttributeInfo(name, String.class.getName(), "Measurement " + name, true, false,
					false));
		}

		MBeanInfo mBeanInfo = new MBeanInfo(this.getClass().getName(), "Measurement MBean",
				attributes.toArray(new MBeanAttributeInfo[0]), null, null, null);

		return mBeanInfo;
	}

}
