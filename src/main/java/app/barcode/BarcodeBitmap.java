package app.barcode;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.EnumMap;
import java.util.Map;

import y5.BarcodeFormat;
import y5.EncodeHintType;
import y5.MultiFormatWriter;
import y5.WriterException;
import b6.BitMatrix;

public class BarcodeBitmap {

    public static Bitmap decodeBitmap(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        try {
            return encodeBitmap(contents, format, width, height, Color.WHITE);
        } catch (BitmapEncodingException ex) {
            return null;
        }
    }

    private static String detectCharset(CharSequence contents) {
        try {
            for (int i = 0; i < contents.length(); i++) {
                if (contents.charAt(i) > 0xff) {
                    return "UTF-8";
                }
            }
        } catch (BitmapEncodingException ex) {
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
