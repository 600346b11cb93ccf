/*
 * Unchecked exception that PageListAdapter catches and discards when it creates or binds rows.
 */
package app.pages;

public class PageException extends RuntimeException {

}
