package app.pages;

/**
 * Unchecked marker, only caught.
 */
public class BaseElement extends RuntimeException {
}
