/*
 * XORs char i with ((index + i * key) & 0x5f); key 0 applies one mask to every char.
 */
package app.crypto;

public class XorStringDecoderB {
	public static String decodeXor(int index, int key, String string) {
		char[] charArray = string.toCharArray();
		int length = charArray.length;
		for (int i = 0; i != length; i++) {
			final int ch = charArray[i];
			final int filter = index;
			final char final_xored = (char) (ch ^ (filter & 0x5f));
			index += key;
			charArray[i] = final_xored;
		}
		return String.valueOf(charArray, 0, length);
	}
}
