/*
 * Converts between strings and UTF-8 bytes; null in either direction returns null rather than
 * throwing, and empty input gives an empty result.
 */
package app.crypto;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class Utf8Utils {
	public static String toUtf8String(final byte[] bytes) {
		return newString(bytes, StandardCharsets.UTF_8);
	}

	private static String newString(final byte[] bytes, final Charset charset) {
		return bytes == null ? null : new String(bytes, charset);
	}

	public static byte[] toUtf8Bytes(final String string) {
		return getBytes(string, StandardCharsets.UTF_8);
	}

	private static byte[] getBytes(final String string, final Charset charset) {
		if (string == null) {
			return null;
		}
		return string.getBytes(charset);
	}
}
