package app.fonts;

/**
 * Unchecked marker, only caught.
 */
public class ViewException extends RuntimeException {
}
