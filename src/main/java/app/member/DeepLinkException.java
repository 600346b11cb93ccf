/*
 * An unchecked exception with no fields or constructors beyond the default.
 */
package app.member;

public class DeepLinkException extends RuntimeException {
}
