/*
 * An unchecked exception type that adds no members to RuntimeException.
 */
package app.zipline;

public class ZipLineLoadException extends RuntimeException {
}
