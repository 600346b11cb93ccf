/*
 * Unchecked exception that ActionDispatcher catches while building and running actions.
 */
package app.action;

public class CallFailure extends RuntimeException {
}
