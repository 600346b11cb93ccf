/*
 * Unchecked exception type that adds no fields, constructors or methods.
 */
package app.network;

public class RequestException extends RuntimeException {}
