/*
 * Checks the date and time formatting of DateUtils2, the cents and amount conversion and
 * formatting of MoneyUtils, and a zip built with FileHelper and ZipUtils.
 */
package com.britenex.share.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareUtilsTest {

	@Test
	public void datesAndTimesFollowTheFormatTypes() {
		Calendar c = Calendar.getInstance();
		// Local time 2021-03-04 14:05:00; the first int argument of each format call picks the
		// format type.
		c.set(2021, Calendar.MARCH, 4, 14, 5, 0);
		long t = c.getTimeInMillis();
		// Type 0 gives month/day/year, type 5 year-month-day and type 7 a short month name.
		assertEquals("03/04/2021", DateUtils2.formatDate(0, t));
		assertEquals("2021-03-04", DateUtils2.formatDate(5, t));
		assertEquals("Mar 4, 2021", DateUtils2.formatDate(7, t));
		assertEquals("04.03.21", DateUtils2.formatShortDate(6, t));
		// With the same pattern argument, type 1 gives 24-hour "14:05" and type 0 gives 12-hour
		// "2:05 PM".
		assertEquals("14:05", DateUtils2.formatTime(1, t, "h:mm"));
		assertEquals("2:05 PM", DateUtils2.formatTime(0, t, "h:mm"));
		// Date type 5 and time type 1 give "2021-03-04" and "14:05", joined by ", ".
		assertEquals("2021-03-04, 14:05", DateUtils2.formatDateTime(null, t, 5, 1, "E", "h:mm", true, false, true));
	}

	@Test
	public void amountsConvertBothWays() {
		// Amounts are held as whole cents, so 1234 is 12.34.
		assertEquals(12.34, MoneyUtils.toAmount(1234), 1e-9);
		assertEquals(1234, MoneyUtils.fromAmount(12.34));
		// Negative values convert both ways as well.
		assertEquals(-5, MoneyUtils.fromAmount(MoneyUtils.toAmount(-5)));
		// Type 0 with the prefix "$ " groups thousands and keeps two decimals, so 123450 cents
		// gives "$ 1,234.50".
		assertEquals("$ 1,234.50", MoneyUtils.format(0, "$ ", MoneyUtils.toAmount(123450)));
	}

	@Test
	public void zipHoldsEachFileUnderItsName() throws Exception {
		// A new folder for each run under the JVM temp dir keeps files from earlier runs out of
		// the way.
		File dir = new File(System.getProperty("java.io.tmpdir"), "ziptest" + System.nanoTime());
		dir.mkdirs();
		File a = new File(dir, "a.txt"), b = new File(dir, "b.xml"), zip = new File(dir, "x.zip");
		FileHelper.writeText(a, "alpha", false, false);
		FileHelper.writeText(b, "<b/>", false, false);
		ZipUtils.zip(zip, new String[] { a.getPath(), b.getPath() });

		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		StringBuilder got = new StringBuilder();
		for (ZipEntry e; (e = in.getNextEntry()) != null;) {
			got.append(e.getName()).append('=');
			byte[] buf = new byte[64];
			// Reads each entry until read returns 0 or less, so texts longer than 64 bytes are
			// read as well.
			for (int n; (n = in.read(buf)) > 0;) got.append(new String(buf, 0, n, "UTF-8"));
			got.append(';');
		}
		in.close();
		// Entries are named by the bare file names, in the order given to zip.
		assertEquals("a.txt=alpha;b.xml=<b/>;", got.toString());
	}
}
