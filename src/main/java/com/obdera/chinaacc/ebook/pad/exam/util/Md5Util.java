package com.obdera.chinaacc.ebook.pad.exam.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * MD5生成工具类<br/>
 * 
 * 
 */
public class Md5Util {

	/**
	 * Returns 32 lowercase hex characters, or null if the digest fails. Text is encoded as UTF-8.
	 */
	public static String md5Hex(String s) {
		byte[] source = s.getBytes(StandardCharsets.UTF_8);
		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };// 最后需要输出的字符串是小写，所以这里定义小写字符
		String result = null;
		try {
			java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
			md.update(source); // 对字节数组计算MD5摘要
			byte tmp[] = md.digest(); // MD5 的计算结果是一个 128 位的长整数，
			// 用字节表示就是 16 个字节
			char str[] = new char[16 * 2]; // 每个字节用 16 进制表示的话，使用两个字符，所以表示成 16进制需要 32 个字符

			int k = 0; // 表示转换结果中对应的字符位置

			for (int i = 0; i < 16; i++) { // 从第一个字节开始，对 MD5 的每一个字节并成字符串形式

				// The shift binds tighter than &, and masking with 0xf drops the sign-extended
				// bits: byte 0xAB gives 'a' then 'b'.
				byte byte0 = tmp[i]; // 取第 i 个字节, 将 MD5 中每个字节转换成 16 进制字符的转换

				// 取字节中高 4 位的数字转换, >>>
				// 为逻辑右移，将符号位一起右移,此处未发现两种符号有何不同
				str[k++] = hexDigits[byte0 >>> 4 & 0xf];

				str[k++] = hexDigits[byte0 & 0xf]; // 取字节中低 4 位的数字转换
			}

			result = new String(str); // 换后的结果转换为字符串

		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * The middle len characters of md5Hex(s); len 16 gives characters 8 to 24, the usual 16-digit
	 * MD5. Null if the digest fails.
	 */
	public static String md5Hex(String s, int len) {
		String hex = md5Hex(s);
		if (hex == null) {
			return null;
		}
		int start = (hex.length() - len) / 2;
		return hex.substring(start, start + len);
	}

}
