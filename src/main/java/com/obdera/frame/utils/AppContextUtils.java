/*
 * Derives a stable per-device, per-app hex key from the package name and the secure ANDROID_ID.
 */
package com.obdera.frame.utils;

import android.content.Context;
import android.provider.Settings;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 设备相关的值
 */
public class AppContextUtils {

    /**
     * 本机固定的密钥（16 个十六进制字符）：包名加 ANDROID_ID 的 MD5 取前 16 位，同一设备上每次相同
     */
    public static String getSharedValue(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // A null ANDROID_ID adds nothing, so the key then depends on the package name alone.
        String source = context.getPackageName() + (androidId == null ? "" : androidId);
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(source.getBytes(StandardCharsets.UTF_8));
            // The 16-byte digest is read as a positive number and zero-padded to 32 hex digits, so
            // leading zero bytes still count. The first 16 digits are kept.
            return String.format("%032x", new BigInteger(1, digest)).substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            // MD5 总是可用
            throw new IllegalStateException(e);
        }
    }
}
