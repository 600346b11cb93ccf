/*
 * Unchecked exception type with only the implicit no-argument constructor.
 */
package app.action2;

public class ReadException extends RuntimeException{

}
