/*
 * Android helpers for window brightness and the system screen-off timeout, plus reading a whole
 * file as UTF-8 text, optionally Base64-and-DES decrypted through DesCipher with the shared key.
 */
package com.obdera.chinaacc.ebook.pad.read.cache;

import android.app.Activity;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.Build;
import android.view.WindowManager;

import com.obdera.chinaacc.ebook.pad.app.config.SharedConstants;
import com.obdera.frame.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ScreenUtil {

	/** 设置屏幕亮度 **/

	public static void setScreenBrightness(Activity activity, int brightness) {

		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();

		// The input is a percentage: 50 gives 0.5, and 0 is raised to 1, giving 0.01, so the
		// window is never set to exactly 0. Values above 100 are not clamped.
		float level = brightness == 0 ? 1 : brightness;

		float d = level / 100;

		lp.screenBrightness = d;

		activity.getWindow().setAttributes(lp);

	}

	/** 设置屏幕锁定时间; 6.0以上未获准修改系统设置时不设置 **/

	public static void setScreenOffTimeout(Activity activity, int onTimeout) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& !android.provider.Settings.System.canWrite(activity)) {
			return;
		}

		ContentResolver resolver = activity.getContentResolver();

		Uri uri = android.provider.Settings.System
				.getUriFor(android.provider.Settings.System.SCREEN_OFF_TIMEOUT);

		// Writes the system-wide value in milliseconds, then notifies observers of that setting's
		// URI.
		android.provider.Settings.System.putInt(resolver,
				android.provider.Settings.System.SCREEN_OFF_TIMEOUT, onTimeout);

		resolver.notifyChange(uri, null);

	}

	/** 获取当前屏幕锁定时间 **/

	public static int getScreenOffTimeout(Activity activity) {

		// Stays 0 when the setting cannot be read.
		int onTimeout = 0;

		ContentResolver cr = activity.getContentResolver();

		try {

			onTimeout = android.provider.Settings.System.getInt(cr,

			android.provider.Settings.System.SCREEN_OFF_TIMEOUT);

		} catch (Exception e) {

			e.printStackTrace();

		}
		return onTimeout;

	}

	/**
	 * A missing file returns an empty string, while a read or decrypt failure returns null. With
	 * decode set, the content must be Base64 DES ciphertext for the shared key.
	 */
	public static String readFileText(String filepath, boolean decode) {
		String cipherResult = null;
		String fileName = filepath;
		Logger
				.log("readHTML", "readHTML...start fileName = "
						+ fileName);
		File file = new File(filepath);
		InputStream inputStream = null;
		ByteArrayOutputStream outStream = null;
		// 读取
		String result = "";
		if (file.exists()) {

			try {
				Logger.log("readHTML", "");
				inputStream = new FileInputStream(file);
				Logger.log("readHTML","readHTML...new FileInputStream");
				outStream = new ByteArrayOutputStream();
				byte[] buffer = new byte[40960];
				int len = 0;
				// Reads until read returns 0 or -1, collecting the whole file in memory.
				while ((len = inputStream.read(buffer)) > 0) {
					outStream.write(buffer, 0, len);
				}
				byte[] data = null;
				data = outStream.toByteArray();

				String content = new String(data, "UTF-8");
				if (decode)
					cipherResult = DesCipher.decrypt(content,
							SharedConstants.sharedValue);
				else
					cipherResult = content;
			} catch (Exception e) {
				e.printStackTrace();
				Logger.log("readHTML",
						"" + e.getMessage());
			} finally {
				// Both streams are closed here whatever happens above, and close errors are
				// ignored.
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
					}
				}

				if (outStream != null) {
					try {
						outStream.close();
					} catch (IOException e) {
					}
				}
			}
			return cipherResult;
		}
		return result;
	}
}
