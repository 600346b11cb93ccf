/*
 * An unchecked exception type with nothing beyond what RuntimeException provides.
 */
package app.zipline;

public class ZipLineEnrollmentException extends RuntimeException {
}
