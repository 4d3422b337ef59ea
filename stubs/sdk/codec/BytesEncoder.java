/*
 * Stand-in for the outside codec library's encoder (not to be had); it hands on to the platform's Base64.
 */
package codec;

import android.util.Base64;

public class BytesEncoder {

	public String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
