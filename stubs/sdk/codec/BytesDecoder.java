/*
 * Stand-in for the outside codec library's decoder (not to be had); it hands on to the platform's Base64,
 * which tolerates line breaks.
 */
package codec;

import android.util.Base64;

public class BytesDecoder {

	public byte[] decode(String data) {
		return Base64.decode(data, Base64.DEFAULT);
	}
}
