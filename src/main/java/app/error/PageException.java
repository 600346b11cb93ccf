/*
 * Unchecked exception that has only the default no-argument constructor.
 */
package app.error;

public class PageException extends RuntimeException {
}
