/*
 * String-in, string-out arithmetic. add, subtract, multiply and divide parse both operands as
 * BigDecimal, so malformed text throws NumberFormatException and results keep exact decimal
 * digits. sqrt goes through double instead and formats its result with formatScale.
 */
package com.obdera.chinaacc.ebook.pad.exam.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * 高精度数学运算工具类
 * 
 */

public class DecimalMath {

	/**
	 * 提供（相对）精确的加法运算。
	 * 
	 * @param v1
	 *            被加数
	 * @param v2
	 *            加数
	 * @return 两个参数的和
	 */

	public static String add(String v1, String v2) {
		return String.valueOf(new BigDecimal(v1).add(new BigDecimal(v2)));
	}

	/**
	 * 提供（相对）精确的减法运算。
	 * 
	 * 
	 * @param v1
	 *            被减数
	 * @param v2
	 *            减数
	 * @return 两个参数的差
	 */

	public static String subtract(String v1, String v2) {
		return String.valueOf(new BigDecimal(v1).subtract(new BigDecimal(v2)));
	}

	/**
	 * 提供（相对）精确的乘法运算。
	 * 
	 * 
	 * @param v1
	 *            被乘数
	 * @param v2
	 *            乘数
	 * @return 两个参数的积
	 */

	public static String multiply(String v1, String v2) {
		return String.valueOf(new BigDecimal(v1).multiply(new BigDecimal(v2)));
	}

	/**
	 * 提供（相对）精确的除法运算，当发生除不尽的情况时，由scale参数指 定精度，以后的数字四舍五入。
	 * 
	 * @param v1
	 *            被除数
	 * @param v2
	 *            除数
	 * @param scale
	 *            表示表示需要精确到小数点以后几位。
	 * @return 两个参数的商
	 */

	public static String divide(String v1, String v2, int scale) {
		if (scale < 0) {
			throw new IllegalArgumentException("The scale must be a positive integer or zero");
		}
		BigDecimal big1 = new BigDecimal(v1);
		BigDecimal big2 = new BigDecimal(v2);
		BigDecimal b;
		try {
			// An exact quotient is tried first; a non-terminating one throws and the catch retries
			// with scale and half-up rounding. "1"/"4" gives "0.25" whatever the scale, "2"/"3"
			// with scale 2 gives "0.67". A zero divisor throws from the retry as well.
			b = big1.divide(big2);
		} catch (Exception e) {
			b = big1.divide(big2, scale, BigDecimal.ROUND_HALF_UP);
		}
		return String.valueOf(b);
	}

	/**
	 * 计算平方根
	 * 
	 */

	public static String sqrt(String v, int scale) {
		if (scale < 0) {
			throw new IllegalArgumentException("The scale must be a positive integer or zero");
		}
		// Negative or unparsable input returns "error" instead of throwing.
		String result = "error";
		double sqrt;
		try {
			double doubleV = Double.valueOf(v);
			if (doubleV < 0) {
				return result;
			}
			sqrt = Math.sqrt(doubleV);
		} catch (Exception e) {
			return result;

		}
		result = DecimalMath.formatScale(sqrt, scale);
		return result;
	}

	public static String formatScale(double v, int scale) {
		String temp = Double.toString(v);
		int index = temp.indexOf(".");
		// count is the digits after the point plus one for the point. If it is below scale the
		// plain double text is returned, e.g. 1.5 with scale 3 gives "1.5"; otherwise a pattern of
		// scale zeros formats it, e.g. Math.sqrt(2) with scale 3 gives "1.414".
		int count = temp.length() - index;
		if (count < scale) {
			return temp;
		} else {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < scale; i++) {
				sb.append("0");
			}
			String pattern = "0." + sb.toString();
			DecimalFormat df = new DecimalFormat(pattern);
			temp = df.format(v);
			return temp;
		}
	}
}
