package app.fonts;

/**
 * Unchecked exception that adds no fields or constructors of its own.
 */
public class ErrorDelta extends RuntimeException {
}
