/*
 * An unchecked exception type with nothing beyond what RuntimeException provides.
 */
package app.markup;

public class LinkParseException extends RuntimeException {
}
