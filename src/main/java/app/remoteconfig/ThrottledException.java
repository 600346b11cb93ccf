/*
 * Config failure raised when a fetch is throttled, carrying the throttle duration. The
 * one-argument constructor supplies a default message.
 */
package app.remoteconfig;

public class ThrottledException extends ConfigBaseException {

    private final long throttleDuration;

    public ThrottledException(long throttleDuration) {
        this("Fetch was throttled.", throttleDuration);
    }

    public ThrottledException(String message, long throttleDuration) {
        super(message);
        this.throttleDuration = throttleDuration;
    }

}
