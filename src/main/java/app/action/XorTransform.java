package app.action;

public class XorTransform {
    public static String xorChars(String s, int key, int step) {
        char[] characters = s.toCharArray();
        for (int i = 0; i != characters.length; i++) {
            // only the 0x5F bits of the rolling key are applied
            characters[i] = (char) (characters[i] ^ (key & 0x5F));
            key += step;
        }
        return String.valueOf(characters, 0, characters.length);
    }
}
