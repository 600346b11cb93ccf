/*
 * Unchecked exception type with no fields, messages or constructors declared.
 */
package app.fonts;

public class ResourceException extends RuntimeException {}
