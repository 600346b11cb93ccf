/*
 * An unchecked exception type that declares nothing beyond RuntimeException.
 */
package app.log;

public class ActionFailure extends RuntimeException {
}
