/*
 * Unchecked exception type declaring nothing beyond what RuntimeException already provides.
 */
package app.fonts;

public class StateException extends RuntimeException {}
