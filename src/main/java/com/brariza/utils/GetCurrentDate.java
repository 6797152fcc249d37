/*
 * Returns the current time as year/month/day and 24-hour time, using one shared static formatter.
 */
package com.brariza.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GetCurrentDate {
	public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.CHINA);

	public static String get() {
		return sdf.format(new Date());
	}
}
