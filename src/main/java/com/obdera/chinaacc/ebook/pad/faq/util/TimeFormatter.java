/*
 * Parses server date strings in one of two patterns, formats them as a short date, or describes
 * how long ago they were in Chinese relative wording. All methods are static and share the
 * SimpleDateFormat instances held in fields.
 */
package com.obdera.chinaacc.ebook.pad.faq.util;

import com.obdera.frame.util.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * 日期转换功能类
 */
public class TimeFormatter {

	public static final SimpleDateFormat defaultFormat = new SimpleDateFormat("");
	public static final SimpleDateFormat SHORT_FORMAT = new SimpleDateFormat(
			"yyyy.M.d HH:mm");
	private static final SimpleDateFormat FULL_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	private static final SimpleDateFormat MINUTE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm");

	public static String formatDate(Date date) {
		return date != null ? SHORT_FORMAT.format(date) : "";
	}

	public static String formatDateString(String dateString) {
		return formatDate(parseDate(dateString));
	}

	/**
	 * Tries the seconds pattern first and then the minutes-only pattern; it returns null for empty
	 * or unparseable input.
	 */
	public static Date parseDate(String dateString) {
		Date date = null;
		if (StringUtils.isNotEmpty(dateString)) {
			try {
				date = FULL_FORMAT.parse(dateString);
			} catch (ParseException e1) {
				try {
					date = MINUTE_FORMAT.parse(dateString);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
		return date;
	}

	public static String describeDateString(String dateString) {
		return describeDate(parseDate(dateString));
	}

	public static String describeDate(Date date) {
		if (date == null) {
			return "";
		}
		// A future date gives a negative delta, which falls into the first bucket and shows as 1
		// second.
		long deltaMillis = new Date().getTime() - date.getTime();
		String str = "";

		long seconds;
		if (deltaMillis < TimeUnit.MINUTES.toMillis(1)) {
			seconds = toSeconds(deltaMillis);
			// Every bucket shows at least 1, e.g. 50 minutes is under 24 hours, truncates to 0
			// hours and shows 1 hour.
			str = (seconds > 0L ? seconds : 1L) + "秒前";
		} else if (deltaMillis < TimeUnit.MINUTES.toMillis(45)) {
			seconds = toMinutes(deltaMillis);
			str = (seconds > 0L ? seconds : 1L) + "分钟前";
		} else if (deltaMillis < TimeUnit.HOURS.toMillis(24)) {
			seconds = toHours(deltaMillis);
			str = (seconds > 0L ? seconds : 1L) + "小时前";
		} else if (deltaMillis < TimeUnit.HOURS.toMillis(48)) {
			str = "昨天";
		} else if (deltaMillis < TimeUnit.DAYS.toMillis(30)) {
			seconds = toDays(deltaMillis);
			str = (seconds > 0L ? seconds : 1L) + "天前";
		} else if (deltaMillis < TimeUnit.DAYS.toMillis(336)) {
			seconds = toMonths(deltaMillis);
			str = (seconds > 0L ? seconds : 1L) + "个月前";
		} else {
			seconds = toYears(deltaMillis);
			str = (seconds > 0L ? seconds : 1L) + "年前";
		}

		return str;
	}

	/**
	 * Each coarser unit divides the finer one with integer division, so every step truncates; e.g.
	 * 5,400,000 ms is 90 minutes, which is 1 hour.
	 */
	private static long toSeconds(long date) {
		return date / 1000L;
	}

	private static long toMinutes(long date) {
		return toSeconds(date) / 60L;
	}

	private static long toHours(long date) {
		return toMinutes(date) / 60L;
	}

	private static long toDays(long date) {
		return toHours(date) / 24L;
	}

	private static long toMonths(long date) {
		return toDays(date) / 30L;
	}

	private static long toYears(long date) {
		return toMonths(date) / 12L;
	}

}
