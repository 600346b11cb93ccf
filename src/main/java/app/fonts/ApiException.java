package app.fonts;

/**
 * Unchecked marker, only caught.
 */
public class ApiException extends RuntimeException {
}
