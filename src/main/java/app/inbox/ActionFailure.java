/*
 * An unchecked exception type that declares nothing beyond RuntimeException.
 */
package app.inbox;

public class ActionFailure extends RuntimeException {
}
