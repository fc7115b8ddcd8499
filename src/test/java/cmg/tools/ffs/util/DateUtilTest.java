package cmg.tools.ffs.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DateUtilTest {

	@Test
	public void convertsBetweenDateAndMillis() {
		assertEquals(1262304000000L, DateUtil.getMillis("2010-01-01 00:00:00.000"));
		assertEquals("2010-01-01 00:00:00.000", DateUtil.getDate(1262304000000L));
		// milliseconds below 100 keep their three digits, so the date reads back
		assertEquals(1262304000005L, DateUtil.getMillis(DateUtil.getDate(1262304000005L)));
	}

	@Test
	public void rejectsADateOutOfFormat() {
		assertEquals(-1L, DateUtil.getMillis("2010-01-01"));
	}
}
