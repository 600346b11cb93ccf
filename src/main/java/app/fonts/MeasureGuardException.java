/*
 * Unchecked exception with no members, caught by the guarded static initializer in
 * MarginFixScrollView.
 */
package app.fonts;

public class MeasureGuardException extends RuntimeException {}
