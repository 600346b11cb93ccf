/*
 * Unchecked exception with no message or cause.
 */
package app.barcode;

public class EncodingException extends RuntimeException {

    public EncodingException() {
        super();
    }

}
