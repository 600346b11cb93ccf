/*
 * Unchecked exception with no fields or constructors of its own beyond the default.
 */
package app.pages;

public class ViewBuildException extends RuntimeException {

}
