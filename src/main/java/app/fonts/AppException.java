package app.fonts;

/**
 * Unchecked marker, only caught.
 */
public class AppException extends RuntimeException {
}
