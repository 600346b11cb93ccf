/*
 * Unchecked exception with no fields or message of its own.
 */
package app.action;

public class ResetFailure extends RuntimeException {
}
