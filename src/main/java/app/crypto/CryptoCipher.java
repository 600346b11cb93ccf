/*
 * Wraps one javax.crypto Cipher and key for decryption. The constructor takes the algorithm name
 * from the transformation, creates the Cipher, then builds a SecretKeySpec from the bytes
 * KeyDecoder returns. Callers run initDecryptMode before update and doFinal, which pass through to
 * the Cipher. JCE failures are rethrown as CodecException with the original as cause. A static
 * debugSink, shared by every instance, turns on logging in doFinal and readInt. Static helpers
 * read reordered ints, hash two byte ranges and scan lengths.
 */
package app.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import errors.CodecException;
import lombok.SneakyThrows;

@SuppressWarnings("deprecation")
public class CryptoCipher {

    private final KeyDecoder decoder;

    /**
     * Pairs the decoded key bytes with the algorithm name parsed from the transformation, e.g. AES
     * for AES/CBC/PKCS5Padding.
     */
    private final SecretKey secretKey;

    private final Cipher cipher;

    /*
     * debug facilities
     */

    public static DebugLogger debugSink;

    @SuppressWarnings("unused")
    public final int getBlockSize() {
        return cipher.getBlockSize();
    }

    /**
     * Uses exactly getBlockSize() IV bytes from iv starting at ivOff, so a 16-byte block cipher
     * needs iv.length - ivOff >= 16. A shorter array or a bad offset falls into the generic catch,
     * while a rejected key gets its own message.
     */
    @SneakyThrows
    public final void initDecryptMode(byte[] iv, int ivOff) {
        try {
            IvParameterSpec ivSpec = new IvParameterSpec(iv, ivOff, cipher.getBlockSize());
            // Calling this again discards any partial decryption and starts over with the new IV.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
        } catch (InvalidKeyException e) {
            int seed;
            throw new CodecException(InternedStringDecoderA.decodeIntern(5, (seed = InternedStringDecoderA.randomLength()) * 3 % seed == 0 ? "" : InternedStringDecoderB.decodeIntern("", 77)), e);
        } catch (Exception e) {
            int seed;
            throw new CodecException(InternedStringDecoderA.decodeIntern(148, (seed = InternedStringDecoderA.randomLength()) * 2 % seed == 0 ? "" : InternedStringDecoderA.decodeIntern(116, "")), e);
        }
    }

    /**
     * Returns how many bytes were written at outputOffset, which can be fewer than inputLen while
     * the Cipher holds back a partial block. An output buffer that is too small surfaces as
     * CodecException.
     */
    @SneakyThrows
    @SuppressWarnings("SameParameterValue")
    public final int update(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
        try {
            return cipher.update(input, inputOffset, inputLen, output, outputOffset);
        } catch (ShortBufferException e) {
            int seed;
            throw new CodecException(InternedStringDecoderA.decodeIntern(5, (seed = InternedStringDecoderA.randomLength()) * 3 % seed != 0 ? InternedStringDecoderA.decodeIntern(64, "") : ""), e);
        }
    }

    /**
     * Completes the decryption begun by initDecryptMode and returns the byte count written to
     * output. By JCE rules, the Cipher then returns to its initialized state with the same IV.
     */
    @SneakyThrows
    public final int doFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
        int bytesCopied;
        // Logging happens before the Cipher call, so the output dump shows the buffer's previous
        // contents. logBytes dumps each whole array from index 0, not the given offset ranges.
        if (CryptoCipher.debugSink != null) {
            int seed;
            CryptoCipher.debugSink
                    .log(InternedStringDecoderB.decodeIntern((seed = InternedStringDecoderB.randomLength()) * 5 % seed != 0 ? InternedStringDecoderA.decodeIntern(13, "") : "", 145) + inputOffset + InternedStringDecoderB.decodeIntern((seed = InternedStringDecoderB.randomLength()) * 5 % seed == 0 ? "" : InternedStringDecoderB.decodeIntern("", 23), 10) + inputLen + InternedStringDecoderB.decodeIntern((seed = InternedStringDecoderB.randomLength()) * 2 % seed == 0 ? "" : InternedStringDecoderA.decodeIntern(120, ""), 151) + outputOffset + "");
            DebugLogger sink = CryptoCipher.debugSink;
            String trace = InternedStringDecoderB.decodeIntern((seed = InternedStringDecoderB.randomLength()) * 3 % seed != 0 ? InternedStringDecoderB.decodeIntern("", 111) : "", 5);
            CryptoCipher.logBytes(sink, trace, input);
            sink = CryptoCipher.debugSink;
            trace = InternedStringDecoderB.decodeIntern((seed = InternedStringDecoderB.randomLength()) * 2 % seed == 0 ? "" : InternedStringDecoderB.decodeIntern("", 2), 989);
            CryptoCipher.logBytes(sink, trace, output);
        }

        try {
            // Each of the three JCE failures maps to its own CodecException, keeping the original
            // exception as cause.
            bytesCopied = cipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
        } catch (BadPaddingException e) {
            int seed;
            throw new CodecException(InternedStringDecoderB.decodeIntern((seed = InternedStringDecoderB.randomLength()) * 4 % seed != 0 ? InternedStringDecoderA.decodeIntern(44, "") : "", 130), e);
        } catch (IllegalBlockSizeException e) {
            int seed;
            throw new CodecException(InternedStringDecoderB.decodeIntern((seed = InternedStringDecoderB.randomLength()) * 4 % seed != 0 ? InternedStringDecoderB.decodeIntern("", 107) : "", 945), e);
        } catch (ShortBufferException e) {
            int seed;
            throw new CodecException(InternedStringDecoderB.decodeIntern((seed = InternedStringDecoderB.randomLength()) * 5 % seed != 0 ? InternedStringDecoderA.decodeIntern(65, "") : "", 3), e);
        }

        return bytesCopied;
    }

    @SneakyThrows
    public CryptoCipher(String transformation, String base64Key) {
        String algorithmName;
        try {
            algorithmName = parseAlgorithm(transformation);
        } catch (IllegalArgumentException e) {
            throw new CodecException(e);
        }
        try {
            cipher = Cipher.getInstance(transformation);
        } catch (NoSuchAlgorithmException e) {
            int seed;
            throw new CodecException(InternedStringDecoderB.decodeIntern((seed = InternedStringDecoderB.randomLength()) * 3 % seed == 0 ? "" : InternedStringDecoderB.decodeIntern("", 95), 6) + transformation, e);
        } catch (NoSuchPaddingException e) {
            int seed;
            throw new CodecException(InternedStringDecoderB.decodeIntern((seed = InternedStringDecoderB.randomLength()) * 2 % seed != 0 ? InternedStringDecoderB.decodeIntern("", 120) : "", 525) + transformation, e);
        }
        decoder = new KeyDecoder();
        try {
            byte[] keyBytes = decoder.decode(base64Key);
            // Any failure while decoding or wrapping the key becomes one CodecException, such as
            // an empty byte array, which SecretKeySpec rejects.
            secretKey = new SecretKeySpec(keyBytes, algorithmName);
        } catch (Exception e) {
            int seed;
            throw new CodecException(InternedStringDecoderB.decodeIntern((seed = InternedStringDecoderB.randomLength()) * 4 % seed == 0 ? "" : InternedStringDecoderA.decodeIntern(56, ""), 4), e);
        }
    }

    /**
     * Writes the trace, the array length and a separator, then one formatted entry per byte. It
     * stops after the 25th byte and appends a marker, so even an array of exactly 25 bytes gets
     * the marker. A null array fails at bytes.length.
     */
    public static void logBytes(DebugLogger sink, String trace, byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder();
        int seed;
        stringBuilder.append(trace).append("").append(bytes.length)
                .append(InternedStringDecoderB.decodeIntern((seed = InternedStringDecoderB.randomLength()) * 2 % seed == 0 ? "" : InternedStringDecoderA.decodeIntern(81, ""), 6));

        int totalLogged = 0;
        for (byte b : bytes) {
            stringBuilder.append(String.format(InternedStringDecoderB.decodeIntern((seed = InternedStringDecoderB.randomLength()) * 4 % seed != 0 ? InternedStringDecoderA.decodeIntern(90, "") : "", 3477), b));
            if (++totalLogged > 24) {
                stringBuilder.append(InternedStringDecoderB.decodeIntern((seed = InternedStringDecoderB.randomLength()) * 4 % seed == 0 ? "" : InternedStringDecoderA.decodeIntern(28, ""), -30));
                break;
            }
        }
        sink.log(stringBuilder.toString());
    }

    // Reads the four bytes at offset in the order 1, 3, 0, 2 as a big-endian int.
    public static int readInt(byte[] bytes, int offset) {
        // Copies just the four bytes being read, so the log shows them rather than the whole
        // array.
        if (CryptoCipher.debugSink != null) {
            byte[] integer = new byte[4];
            System.arraycopy(bytes, offset, integer, 0, 4);
            DebugLogger sink = CryptoCipher.debugSink;
            int seed;
            String trace = InternedStringDecoderA.decodeIntern(10, (seed = InternedStringDecoderA.randomLength()) * 5 % seed == 0 ? "" : InternedStringDecoderB.decodeIntern("", 69));
            CryptoCipher.logBytes(sink, trace, integer);
        }

        // Shift binds tighter than &, so each signed byte is widened and shifted first, and the
        // mask then strips sign-extension bits. For example, bytes 0x56, 0x12, 0x78, 0x34 from
        // offset give 0x12345678. The masks never overlap, so + acts like |.
        int i = (0xff000000 & bytes[1 + offset] << 24)
                + (0x00ff0000 & bytes[3 + offset] << 16)
                + (0x0000ff00 & bytes[0 + offset] << 8)
                + (0x000000ff & bytes[2 + offset]);
        if (CryptoCipher.debugSink != null) {
            DebugLogger sink = CryptoCipher.debugSink;
            int seed;
            String format = InternedStringDecoderA.decodeIntern(-64, (seed = InternedStringDecoderA.randomLength()) * 2 % seed != 0 ? InternedStringDecoderA.decodeIntern(25, "") : "");
            sink.log(String.format(format, i));
        }
        return i;
    }

    /**
     * Treats the two ranges as one sequence: starting from the fixed seed, it multiplies by 31 and
     * adds each signed byte, with int overflow wrapping. Moving the split point gives the same
     * hash, so hashBytes(a,0,2,a,0,0) equals hashBytes(a,0,1,a,1,1). Two empty ranges return the
     * seed itself.
     */
    public static int hashBytes(byte[] bytes0, int offset0, int length0, byte[] bytes1, int offset1, int length1) {
        int hash = 0x69E58C02;
        for (int i = offset0; i < offset0 + length0; ++i)
            hash = (hash * 31 + bytes0[i]);
        for (int i = offset1; i < offset1 + length1; ++i)
            hash = (hash * 31 + bytes1[i]);
        return hash;
    }

    // Counts the bytes from index 4 up to and including the first one with bit 5 set, stopping before offset + 5.
    public static int scanLength(byte[] bytes, int offset) {
        // With offset 0 the loop visits only index 4 and returns 1 whatever its bits. With offset
        // 2 it checks indexes 4 to 6 and returns 3 if none has 0x20 set. Any negative offset
        // returns 0.
        int end = offset + 4 + 1;
        int bits = 0;
        for (int i = 4; i < end; ++i) {
            bits++;
            if ((bytes[i] & (1 << 5)) != 0)
                break;
        }
        return bits;
    }

    /**
     * Takes everything before the first slash, e.g. AES/GCM/NoPadding gives AES. With no slash,
     * indexOf returns -1 and substring throws; a null argument fails as well. Both are rethrown as
     * IllegalArgumentException.
     */
    public static String parseAlgorithm(String transformation) {
        try {
            return transformation.substring(0, transformation.indexOf('/'));
        } catch (Exception e) {
            int seed;
            throw new IllegalArgumentException(InternedStringDecoderA.decodeIntern(167, (seed = InternedStringDecoderA.randomLength()) * 4 % seed != 0 ? InternedStringDecoderA.decodeIntern(103, "") : ""), e);
        }
    }
}
