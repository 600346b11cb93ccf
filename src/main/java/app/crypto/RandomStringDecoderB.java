/*
 * Gives a random value from 1 to 75 and XORs each char with (key & 0x5f), key rising per char; the
 * result is not interned.
 */
package app.crypto;

import java.util.Random;

public class RandomStringDecoderB {
	public static int randomLength() {
		return new Random().nextInt(3 * 5 * 5) + 1;
	}

	public static String decode(int key, String string) {
		char[] charArray = string.toCharArray();
		int length = charArray.length;
		for (int i = 0; i != length; i++) {
			final int ch = charArray[i];
			final int filter = key;
			final char xored = (char) (ch ^ (filter & 0x5f));
			key++;
			charArray[i] = xored;
		}
		return String.valueOf(charArray, 0, length);
	}
}
