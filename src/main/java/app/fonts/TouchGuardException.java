/*
 * Unchecked exception with no members, caught by the guarded blocks in SensitiveEditText.
 */
package app.fonts;

public class TouchGuardException extends RuntimeException {}
