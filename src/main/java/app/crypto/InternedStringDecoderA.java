/*
 * Gives a random value from 1 to 75 and XORs each char with (key & 0x5f), key rising by one per
 * char, returning the interned result.
 */
package app.crypto;

import java.util.Random;

public class InternedStringDecoderA {
	public static int randomLength() {
		return new Random().nextInt(3 * 5 * 5) + 1;
	}

	public static String decodeIntern(int key, String string) {
		char[] charArray = string.toCharArray();
		int length = charArray.length;
		for (int ch = 0; ch != length; ch++) {
			final int c = charArray[ch];
			final int i = key;
			final char final_xored = (char) (c ^ (i & 0x5f));
			key++;
			charArray[ch] = final_xored;
		}
		return String.valueOf(charArray, 0, length).intern();
	}
}
