package app.pages;

/**
 * Unchecked marker, only caught.
 */
public class RowException extends RuntimeException {
}
