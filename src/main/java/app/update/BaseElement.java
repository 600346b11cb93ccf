/*
 * An unchecked exception type with nothing beyond what RuntimeException provides.
 */
package app.update;

public class BaseElement extends RuntimeException {
}
