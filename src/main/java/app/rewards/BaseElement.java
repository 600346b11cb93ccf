/*
 * An unchecked exception type that adds no members to RuntimeException.
 */
package app.rewards;

public class BaseElement extends RuntimeException {
}
