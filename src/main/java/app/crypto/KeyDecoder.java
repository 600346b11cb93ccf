package app.crypto;

/**
 * Stands where CryptoCipher decodes the key of an encrypted asset. The project decodes none of
 * its hidden assets or strings, so this decodes nothing: decode refuses, and CryptoCipher reports
 * that as a CodecException.
 */
public class KeyDecoder {

    public byte[] decode(String encodedKey) {
        throw new UnsupportedOperationException("asset keys are not decoded");
    }
}
