package errors;

/**
 * A failure of the encrypted-asset runtime in app.crypto: a bad stream header, or a cipher that
 * cannot be set up or run. CryptoCipher throws it, CodecInputStream declares and catches it.
 */
public class CodecException extends Exception {

    public CodecException(String message) {
        super(message);
    }

    public CodecException(String message, Throwable cause) {
        super(message, cause);
    }

    public CodecException(Throwable cause) {
        super(cause);
    }
}
