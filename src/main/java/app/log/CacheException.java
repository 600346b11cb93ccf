/*
 * Unchecked exception with no message or fields, so callers need not declare it.
 */
package app.log;

public class CacheException extends RuntimeException {}
