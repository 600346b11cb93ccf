/*
 * An unchecked exception type that adds no members to RuntimeException.
 */
package app.update;

public class ActionRunner extends RuntimeException {
}
