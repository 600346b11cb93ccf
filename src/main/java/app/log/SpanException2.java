package app.log;

/**
 * Unchecked exception with no members; the serial-version warning is suppressed.
 */
@SuppressWarnings("serial")
public class SpanException2 extends RuntimeException {

}
