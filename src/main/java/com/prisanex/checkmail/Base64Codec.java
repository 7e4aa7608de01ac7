package com.prisanex.checkmail;

import android.util.Base64;

/**
 * Base64 for message bodies and "B" encoded words; line breaks inside the data are skipped.
 */
class Base64Codec {

	static byte[] decode(String text) {
		return Base64.decode(text, Base64.DEFAULT);
	}

}
