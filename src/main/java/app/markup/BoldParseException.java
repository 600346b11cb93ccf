/*
 * An unchecked exception type that adds no members to RuntimeException.
 */
package app.markup;

public class BoldParseException extends RuntimeException {
}
