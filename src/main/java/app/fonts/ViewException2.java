package app.fonts;

/**
 * Unchecked marker, only caught.
 */
public class ViewException2 extends RuntimeException {
}
