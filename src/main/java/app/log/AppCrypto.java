package app.log;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Request helpers: query strings, AES encryption of sensitive form fields, and durations.
 */
public final class AppCrypto {

    private static final String TAG = "AppCrypto";

    private AppCrypto() {
    }

    /** Appends the params, URL-encoded, as a query string ("?" or "&" as the URL needs). */
    public static String buildUrl(String url, Map<String, String> params) {
        if (url == null || params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder builder = new StringBuilder(url);
        char separator = url.contains("?") ? '&' : '?';
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.append(separator)
                        .append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
                separator = '&';
            }
        } catch (UnsupportedEncodingException e) {
            Logger.error(TAG, "buildUrl: " + e.getMessage());
        }
        return builder.toString();
    }

    /**
     * AES/CBC/PKCS5 with a random IV. The key is the Base64 text of a 16, 24 or 32 byte key, or
     * else any text, hashed with SHA-256. Gives Base64 (no wrap) of IV followed by cipher text,
     * or "" when it fails.
     */
    public static String encryptAes(String key, String plain) {
        if (key == null || plain == null) {
            return "";
        }
        try {
            byte[] keyBytes = null;
            try {
                keyBytes = Base64.decode(key, Base64.DEFAULT);
            } catch (IllegalArgumentException ignored) {
            }
            if (keyBytes == null || (keyBytes.length != 16 && keyBytes.length != 24 && keyBytes.length != 32)) {
                keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            }
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            Logger.error(TAG, "encryptAes: " + e.getMessage());
            return "";
        }
    }

    /**
     * A duration such as "500ms", "2s", "5mi", "1hr", "1d" or "1w" (the units of
     * {@link TimeInterval}) in milliseconds. A bare number counts as seconds; bad text gives 0.
     */
    public static int parseDurationMillis(String duration) {
        if (duration == null) {
            return 0;
        }
        String amount = "";
        String unit = "";
        for (char c : duration.trim().toCharArray()) {
            if ((c >= '0' && c <= '9') || c == '.') {
                amount += c;
            } else {
                unit += c;
            }
        }
        double value;
        try {
            value = amount.isEmpty() ? 0 : Double.parseDouble(amount);
        } catch (NumberFormatException e) {
            return 0;
        }
        long factor;
        switch (unit) {
            case "ms": factor = 1L; break;
            case "mi": factor = 60_000L; break;
            case "hr": factor = 3_600_000L; break;
            case "d": factor = 86_400_000L; break;
            case "w": factor = 604_800_000L; break;
            default: factor = 1_000L; break;
        }
        return (int) Math.min(Integer.MAX_VALUE, Math.round(value * factor));
    }
}
