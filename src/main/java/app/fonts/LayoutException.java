/*
 * Unchecked exception type adding nothing beyond RuntimeException's default behaviour.
 */
package app.fonts;

public class LayoutException extends RuntimeException {}
