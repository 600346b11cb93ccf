/*
 * An unchecked exception type that declares nothing beyond RuntimeException.
 */
package app.location3;

public class DenialException extends RuntimeException {}
