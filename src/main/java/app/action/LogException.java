/*
 * Unchecked exception type that adds no fields, constructors or methods of its own.
 */
package app.action;

public class LogException extends RuntimeException {
}
