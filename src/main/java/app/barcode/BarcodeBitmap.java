/*
 * Renders text as a barcode Bitmap with ZXing's MultiFormatWriter. encodeBitmap picks a
 * character-set hint, asks the writer for a BitMatrix, then paints set modules black and the rest
 * in the given background color. decodeBitmap is the white-background shortcut. Null contents, or
 * input the writer rejects with IllegalArgumentException, yield null, while WriterException
 * reaches the caller.
 */
package app.barcode;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.EnumMap;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

public class BarcodeBitmap {

    /**
     * Renders a barcode, not reads one, by forwarding to encodeBitmap with Color.WHITE as the
     * background.
     */
    public static Bitmap decodeBitmap(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        try {
            return encodeBitmap(contents, format, width, height, Color.WHITE);
        } catch (EncodingException ex) {
            return null;
        }
    }

    /**
     * Returns UTF-8 as soon as one char is above 0xff, such as any CJK character. Text made only
     * of chars 0x00 to 0xff gets null, so no hint map is built.
     */
    private static String detectCharset(CharSequence contents) {
        try {
            for (int i = 0; i < contents.length(); i++) {
                if (contents.charAt(i) > 0xff) {
                    return "UTF-8";
                }
            }
        } catch (EncodingException ex) {
            return null;
        }
        return null;
    }

    public static Bitmap encodeBitmap(String contents, BarcodeFormat format, int width, int height, int backgroundColor) throws WriterException {
        if (contents == null) {
            return null;
        }
        Map<EncodeHintType,Object> hints = null;
        String encoding = detectCharset(contents);
        if (encoding != null) {
            hints = new EnumMap<EncodeHintType,Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            // The bitmap size comes from the returned matrix, which may differ from the requested
            // width and height.
            result = writer.encode(contents, format, width, height, hints);
        } catch (IllegalArgumentException iae) {
            return null;
        }
        int w = result.getWidth();
        int h = result.getHeight();
        int totalPixels = w*h;
        int[] pixels = new int[totalPixels];
        int offset = 0;
        int line;
        for (int y = 0; y < h; y++) {
            // Pixels are laid out row by row: with w = 3, module (x=1, y=2) lands at index 2*3+1 =
            // 7.
            line = offset + y*w;
            for (int x = 0; x < w; x++) {
                pixels[line + x] = result.get(x, y) ? Color.BLACK : backgroundColor;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, offset, w, offset, offset, w, h);
        return bitmap;
    }

}
