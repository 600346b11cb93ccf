/*
 * An unchecked exception type with nothing beyond what RuntimeException provides.
 */
package app.rewards;

public class ActionFailure extends RuntimeException {
}
