/*
 * Declares an unchecked exception type that adds no fields or constructors.
 */
package app.fonts;

public class ActionGuardException extends RuntimeException {}
