/*
 * An unchecked exception type that adds no members to RuntimeException.
 */
package app.zipline2;

public class ZipLineException extends RuntimeException {
}
