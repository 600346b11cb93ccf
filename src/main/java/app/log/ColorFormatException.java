/*
 * Unchecked exception type that declares no fields, constructors or methods.
 */
package app.log;

public class ColorFormatException extends RuntimeException { }
