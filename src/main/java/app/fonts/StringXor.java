package app.fonts;

/**
 * Calling transform again with the same step and key restores the input.
 */
public class StringXor {
    // XORs each char with the masked key, advancing the key by step after each char.
    public static String transform(int step, int key, String str) {
        int base = 4;
        int shift = 5;
        char[] chars = null;
        int length;
        if (Integer.parseInt("0") == 0) {
            chars = str.toCharArray();
            length = chars.length;
        } else {
            length = 1;
        }
        // Subtraction binds tighter than ^, so mask is (128 - 1) ^ 32 = 95.
        int mask = (base << shift) - 1 ^ 32;
        for (int index = 0; index != length; index++) {
            chars[index] = (char) (chars[index] ^ (key & mask));
            key += step;
        }
        return String.valueOf(chars, 0, length);
    }
}
