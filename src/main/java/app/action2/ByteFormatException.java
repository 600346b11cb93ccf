/*
 * Unchecked exception type that adds no fields, constructors or methods of its own.
 */
package app.action2;

public class ByteFormatException extends RuntimeException {
}
