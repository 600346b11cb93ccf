package app.paging;

/**
 * Unchecked marker, only caught.
 */
public class ApiException extends RuntimeException {
}
