package com.obdera.chinaacc.ebook.pad.read.cache;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesCipher {
	/**
	 * 加密数据
	 * 
	 * @param dataStr
	 *            待加密数据
	 * @param keyStr
	 *            密钥
	 * @return String 加密后的数据
	 */
	public static String encrypt(String dataStr, String keyStr)
			throws Exception {
		byte[] data = dataStr.getBytes();
		byte[] key = keyStr.getBytes();
		byte[] encryptedData = desEncrypt(data, key);
		String str = Base64.encodeToString(encryptedData, Base64.NO_WRAP);
		return str;
	}

	/**
	 * 解密数据
	 * 
	 * @param dataStr
	 *            待解密数据
	 * @param keyStr
	 *            密钥
	 * @return String 解密后的数据
	 */
	public static String decrypt(String dataStr, String keyStr) throws Exception {
		String result = null;
		if (dataStr == null)
			return result;
		byte[] data = Base64.decode(dataStr, Base64.DEFAULT);
		byte[] key = keyStr.getBytes();
		byte[] decryptedData = desDecrypt(data, key);
		result = new String(decryptedData);
		return result;
	}

	/**
	 * 采用 DES 算法加密明文
	 * 
	 * @param data
	 *            待加密数据
	 * @param key
	 *            密钥
	 * @return 加密后的数据
	 * @throws Exception
	 */
	private static byte[] desEncrypt(byte[] data, byte[] key) throws Exception {
		SecureRandom sr = new SecureRandom();// 一个随机数生成器对象
		DESKeySpec dks = new DESKeySpec(key);// 实例化DESKeySpec对象
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");// 获取密钥工厂
		SecretKey secretKey = keyFactory.generateSecret(dks);// 实例化密钥对象
		Cipher cipher = Cipher.getInstance("DES");// 获得cipher对象
		cipher.init(Cipher.ENCRYPT_MODE, secretKey, sr);

		return cipher.doFinal(data);// 实现加密
	}

	/**
	 * 使用 DES 算法解密文
	 * 
	 * @param data
	 *            待解密数据
	 * @param key
	 *            密钥
	 * @return 解密后的数据
	 * @throws Exception
	 */
	private static byte[] desDecrypt(byte[] data, byte[] key) throws Exception {
		// 需要密钥 ， key也是8位长度的
		SecureRandom sr = new SecureRandom();
		DESKeySpec ds = new DESKeySpec(key);
		SecretKeyFactory kf = SecretKeyFactory.getInstance("DES");
		SecretKey secretKey = kf.generateSecret(ds);
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.DECRYPT_MODE, secretKey, sr);
		return cipher.doFinal(data);

	}

}
