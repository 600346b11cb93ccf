package widget;

/**
 * Unchecked marker, only caught.
 */
public class ElementException extends RuntimeException {
}
