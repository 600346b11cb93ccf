package app.fonts;

/**
 * Unchecked exception that adds no fields or constructors of its own.
 */
public class ErrorAlpha extends RuntimeException {
}
