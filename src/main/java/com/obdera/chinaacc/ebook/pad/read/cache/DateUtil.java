/*
 * Parses and formats date-time strings with fixed patterns, and turns the gap between now and a
 * past moment into a whole count in the unit that suits its size. Parse failures print a stack
 * trace and yield null, and formatDate turns null into an empty string. The unit is not part of
 * the returned count.
 */
package com.obdera.chinaacc.ebook.pad.read.cache;

import com.obdera.frame.util.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
	public static final SimpleDateFormat defaultFormat = new SimpleDateFormat(
			"");
	public static final SimpleDateFormat dotMinuteFormat = new SimpleDateFormat(
			"yyyy.M.d HH:mm");

	private static final SimpleDateFormat secondFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	private static final SimpleDateFormat minuteFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm");

	/**
	 * A null date gives an empty string rather than throwing, so normalizeDate on unparsable input
	 * also ends here with an empty result.
	 */
	public static String formatDate(Date date) {
		return date != null ? minuteFormat.format(date) : "";
	}

	/**
	 * Rewrites input in the zero-padded minute pattern; because DateFormat.parse ignores trailing
	 * text, a value with seconds parses too and its seconds are dropped.
	 */
	public static String normalizeDate(String d) {
		return formatDate(parseDate(d));
	}

	/**
	 * Tries the seconds pattern first, because the minute pattern would also accept a seconds
	 * string but lose the seconds; the minute pattern runs only when that fails.
	 */
	public static Date parseDateTime(String d) {// yyyy-MM-dd HH:mm:ss
		Date date = null;
		if (StringUtils.isNotEmpty(d)) {
			try {
				date = secondFormat.parse(d);
			} catch (ParseException e1) {
				try {
					date = minuteFormat.parse(d);
				} catch (ParseException ex) {
					ex.printStackTrace();
				}
			}
		}

		return date;
	}

	public static Date parseDate(String d) {// yyyy-MM-dd HH:mm
		Date date = null;
		if (StringUtils.isNotEmpty(d)) {
			try {
				date = minuteFormat.parse(d);
			} catch (ParseException ex) {
				ex.printStackTrace();
			}
		}

		return date;
	}

	public static String relativeTimeOf(String d) {
		Date date = parseDateTime(d);
		return relativeTime(date);
	}

	/**
	 * Picks a unit by the size of the delta and clamps a zero count to 1: 500 ms gives "1", 90
	 * minutes gives toHours = 1, and 10 days gives 10. At 336 days toMonths is 11, so toYears is 0
	 * and the result is "1". A future date gives a negative delta, which takes the first branch
	 * and also yields "1".
	 */
	public static String relativeTime(Date date) {
		String time;

		long delta = new Date().getTime() - date.getTime();

		if (delta < 1 * 60 * 1000L) {
			time = toSeconds(delta) > 0 ? toSeconds(delta) + "" : 1 + "";
		} else if (delta < 45 * 60 * 1000L) {
			time = toMinutes(delta) > 0 ? toMinutes(delta) + "" : 1 + "";
		} else if (delta < 24 * 60 * 60 * 1000L) {
			time = toHours(delta) > 0 ? toHours(delta) + "" : 1 + "";
		} else if (delta < 2 * 24 * 60 * 60 * 1000L) {
			time = "";
		} else if (delta < 30 * 24 * 60 * 60 * 1000L) {
			time = toDays(delta) > 0 ? toDays(delta) + "" : 1 + "";
		} else if (delta < 336 * 24 * 60 * 60 * 1000L) {
			time = toMonths(delta) > 0 ? toMonths(delta) + "" : 1 + "";
		} else {
			time = toYears(delta) > 0 ? toYears(delta) + "" : 1 + "";
		}

		return time;
	}

	/**
	 * The conversions chain by truncating integer division; a month counts as 30 days and a year
	 * as 12 such months, or 360 days.
	 */
	private static long toSeconds(long date) {
		return date / 1000L;
	}

	private static long toMinutes(long date) {
		return toSeconds(date) / 60;
	}

	private static long toHours(long date) {
		return toMinutes(date) / 60;
	}

	private static long toDays(long date) {
		return toHours(date) / 24;
	}

	private static long toMonths(long date) {
		return toDays(date) / 30;
	}

	private static long toYears(long date) {
		return toMonths(date) / 12;
	}
}
