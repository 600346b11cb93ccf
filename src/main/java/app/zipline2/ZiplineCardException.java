/*
 * An unchecked exception type with nothing beyond what RuntimeException provides.
 */
package app.zipline2;

public class ZiplineCardException extends RuntimeException {
}
