package app.fonts;

/**
 * Unchecked marker, only caught.
 */
public class AppLifecycle extends RuntimeException {
}
