/*
 * Unchecked exception with no members of its own; BoundedLayoutParams catches and ignores it while
 * reading attributes.
 */
package app.fonts;

public class AttributeException extends RuntimeException {}
