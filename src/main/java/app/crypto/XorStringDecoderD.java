/*
 * XORs each char with (key & 0x5f) as key rises; e.g. key 0x5e gives masks 0x5e, 0x5f, then 0x40,
 * since 0x60 & 0x5f = 0x40.
 */
package app.crypto;

public class XorStringDecoderD {
	public static String decodeXor(String string, int key) {
		char[] charArray = string.toCharArray();
		int length = charArray.length;
		for (int ch = 0; ch != length; ch++) {
			final int c = charArray[ch];
			final int i = key;
			final char final_xored = (char) (c ^ (i & 0x5f));
			key++;
			charArray[ch] = final_xored;
		}
		return String.valueOf(charArray, 0, length);
	}
}
