package cmg.tools.ffs.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * This class supplies general methods to convert representation of date's. 
 */
public class DateUtil {

	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

	/**
	 * Converts a string representation of a date into milliseconds.
	 * 
	 * @param theDate the date to convert
	 * @return the date in milliseconds as long value
	 */
	public static long getMillis(String theDate) {

		// expected format [yyyy-MM-dd HH:mm:ss.SSS]
        String regexp = "[0-9]{4}-[0-9]{2}-[0-9]{2}\\s[0-9]{2}:[0-9]{2}:[0-9]{2}\\.[0-9]{3}";
        if(theDate.matches(regexp)) {
			// now, that's the easy way... (shrug)
			int theYear = Integer.parseInt(removeLeftZeros(theDate.substring(0, 4)));
			int theMonth = Integer.parseInt(removeLeftZeros(theDate.substring(5, 7)));
			theMonth = theMonth - 1; // for costum: january is 0
			int theDay = Integer.parseInt(removeLeftZeros(theDate.substring(8, 10)));
			int theHour = Integer.parseInt(removeLeftZeros(theDate.substring(11, 13)));
			int theMinute = Integer.parseInt(removeLeftZeros(theDate.substring(14, 16)));
			int theSecond = Integer.parseInt(removeLeftZeros(theDate.substring(17, 19)));
			int theMilli = Integer.parseInt(removeLeftZeros(theDate.substring(20, 23)));

			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			calendar.clear();
			calendar.set(theYear, theMonth, theDay, theHour, theMinute, theSecond);
			calendar.set(Calendar.MILLISECOND, theMilli);
			try {
				return calendar.getTimeInMillis();
			} catch (Exception e) {
				return -1l;
			}
		} else {
			return -1l;
		}

	}

	/**
	 * Formats the actual time as string.
	 * @return the timestamp of now
	 */
	public static String getDate() {
		SimpleDateFormat dateformat = new SimpleDateFormat(DATE_FORMAT);
		dateformat.setTimeZone(TimeZone.getTimeZone("GMT"));
		return dateformat.format(new Date());
	}

	
	/**
	 * @param millis 
	 * @return a date represented as string.
	 */
	public static String getDate(long millis) {
		SimpleDateFormat dateformat = new SimpleDateFormat(DATE_FORMAT);
		dateformat.setTimeZone(TimeZone.getTimeZone("GMT"));
		return dateformat.format(new Date(millis));
	}

	/**
	 * This method removes the heading zero's of a number of string. The number zero by itself is
	 * not changed!
	 * @param theString
	 * @return the string without heading zero's
	 */
	private static String removeLeftZeros(String theString) {
		boolean goOn = true;
		do {
			if (theString.length() > 1) {
				// step 1: locate the first occurrence of a zero
				int theNextZero = theString.indexOf("0");
				if (-1 != theNextZero) {
					// step 2: if the zero is on the first place cut it and repeat
					if (0 == theNextZero) {
						theString = theString.substring(1);
					}
					else {
						// step 3: zero's are just allowed to be on the first place. so return this string.
						goOn = false;
					}
				}
				else {
					// step 3: zero's are just allowed to be on the first place. so return this string.
					goOn = false;
				}
			}
			else {
				goOn = false;
			}
		}
		while (goOn);

		return theString;
	}
}
