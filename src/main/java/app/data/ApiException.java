/*
 * An unchecked exception type that declares nothing beyond RuntimeException.
 */
package app.data;

public class ApiException extends RuntimeException {
}
