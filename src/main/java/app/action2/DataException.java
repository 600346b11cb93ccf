/*
 * Declares an unchecked exception with no fields or behaviour beyond RuntimeException.
 */
package app.action2;

public class DataException extends RuntimeException {
}
