/*
 * Unchecked exception type that adds no fields, constructors or methods of its own.
 */
package accountflow;

public class ActionTask extends RuntimeException {
}
