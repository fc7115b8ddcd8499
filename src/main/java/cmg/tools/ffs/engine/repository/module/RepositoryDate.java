/*
 * Produces a date value, either a moment parsed at construction or the current time when no value
 * was given, rendered as Unix seconds, NTP seconds or a SimpleDateFormat pattern in a chosen time
 * zone. The parse format decides how input text becomes a Date, and the output format decides the
 * rendering on each read. Global instances are shared on clone, local ones are copied.
 */
package cmg.tools.ffs.engine.repository.module;

import cmg.tools.ffs.engine.repository.Repository;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class RepositoryDate extends AbstractRepositoryModule implements
		RepositoryModule {
	
	public static final String UNIX_FORMAT = "UNIX";
	public static final String NTP_FORMAT = "NTP";
	
	/**
	 * Milliseconds from the NTP epoch of 1900 to the Unix epoch of 1970, that is 2208988800
	 * seconds.
	 */
	public static final long msecsTo1970 = 2208988800000L;

	private String format;
	private String parseformat;
	private String startValue;
	private Date date;
	private TimeZone timezone;

	public RepositoryDate(String format, String parseformat, String timezone, String value, Long id, String theName, Repository.ScopeType scopeType) throws ParseException {
		super(id, theName, scopeType);
		this.format = format;
		// The parse format must be stored before set runs, since set reads it to choose how to
		// parse the value.
		this.parseformat = parseformat;
		this.startValue = value;
		setTimezone(timezone);
		set(value);
	}
	

	@Override
	public Object getCurrentValue() {
		Date dateToUse;
		// With no stored date the current time is used, so each read returns a fresh moment.
		if (date == null) {
			dateToUse = new Date(System.currentTimeMillis());
		} else {
			dateToUse = date;
		}
		if (format.equals(UNIX_FORMAT)) {
			return dateToUse.getTime() / 1000L;
		}
		if (format.equals(NTP_FORMAT)) {
			// Example: the Unix epoch, 0 ms, gives 2208988800 here and 0 in UNIX format.
			return (dateToUse.getTime() + msecsTo1970) / 1000L;
		}
		// A new formatter is built per call, so no SimpleDateFormat instance is shared between
		// threads.
		SimpleDateFormat formater = new SimpleDateFormat(format);
		formater.setTimeZone(timezone);
		return formater.format(dateToUse);
	}

	@Override
	public ModuleType getModuleType() {
		return RepositoryModule.ModuleType.STRING;
	}
	
	/* (non-Javadoc)
	 * @see cmg.tools.ffs.engine.repository.module.AbstractRepositoryModule#clone()
	 */
	@Override
	public AbstractRepositoryModule clone() throws CloneNotSupportedException {
		try {
			if (scopeType == Repository.ScopeType.GLOBAL) {
				return this;
			}
			RepositoryDate clone = (RepositoryDate) super.clone();
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new Error("This should not occur since we implement Cloneable");
		}		
	}	

	@Override
	public Type getType() {
		return RepositoryModule.Type.DATE;
	}

	@Override
	public Object getValue() {
		return getCurrentValue();
	}

	@Override
	public void setValue(String value) throws Exception {
		set(value);
	}

	@Override
	public void unload() {
		
	}
	
	private void setTimezone(String timezoneString) {
		if (timezoneString == null || timezoneString.isEmpty()) {
			this.timezone = TimeZone.getDefault();
		} else {
			this.timezone = TimeZone.getTimeZone(timezoneString);
		}
	}
	
	private void set(final String value) throws ParseException {
		if ((value == null) || (value.isEmpty())) {
			this.date = null;
		} else if ((parseformat == null) || (parseformat.isEmpty())) {
			// With no parse format, the default pattern and locale of SimpleDateFormat are used;
			// unparseable text raises ParseException.
			this.date = new SimpleDateFormat().parse(value);
		} else {
			if (parseformat.equals(UNIX_FORMAT) || parseformat.equals(NTP_FORMAT)) {
				// Input is whole seconds, so "10" becomes 10000 ms; non-numeric text throws
				// NumberFormatException.
				long timestamp = Long.parseLong(value) * 1000L;
				if (parseformat.equals(NTP_FORMAT)) {
					// NTP input counts from 1900, so the offset is removed; input 2208988800
					// becomes 0 ms, the Unix epoch.
					timestamp = timestamp - msecsTo1970;
				}
				this.date = new Date(timestamp);
			} else {
				this.date = new SimpleDateFormat(parseformat).parse(value);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see cmg.tools.ffs.engine.repository.module.RepositoryModule#getConfigurationArguments()
	 */
	@Override
	public String getConfigurationArguments() {
		StringBuilder sb = new StringBuilder();
		sb.append("format=\"");
		sb.append(format);
		sb.append("\" timezone=\"");
		sb.append(timezone.getID());
		sb.append("\" parseformat=\"");
		sb.append(parseformat);
		sb.append("\" value=\"");
		sb.append(startValue);
		sb.append("\" datatype=\"");
		sb.append(getModuleType());
		sb.append("\"");
		return sb.toString();
	}


}
