/*
 * Unchecked exception; TextStyler.isValid catches it and reports the spec as invalid.
 */
package app.log;

public class SpanException extends RuntimeException { }
