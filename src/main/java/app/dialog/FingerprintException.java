/*
 * Unchecked exception that has only the default no-argument constructor.
 */
package app.dialog;

public class FingerprintException extends RuntimeException {
}
