/*
 * Signals a failed config fetch, with an optional cause, and can be caught as ConfigBaseException.
 */
package app.remoteconfig;

public class ConfigFetchException extends ConfigBaseException {

    public ConfigFetchException(String message) {
        super(message);
    }

    public ConfigFetchException(String message, Throwable cause) {
        super(message, cause);
    }

}
