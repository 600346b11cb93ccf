/*
 * Unchecked exception type that declares no members beyond its RuntimeException base.
 */
package app.fonts;

public class MeasureException extends RuntimeException {}
