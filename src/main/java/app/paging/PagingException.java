/*
 * An unchecked exception with no fields or constructors beyond the default.
 */
package app.paging;

public class PagingException extends RuntimeException {
}
