package app.paging;

/**
 * Unchecked marker, only caught.
 */
public class CmdStateException extends RuntimeException {
}
