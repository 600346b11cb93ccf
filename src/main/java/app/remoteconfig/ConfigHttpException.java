/*
 * Config failure that carries the status code given at construction, readable through
 * getStatusCode alongside the message and optional cause.
 */
package app.remoteconfig;

public class ConfigHttpException extends ConfigBaseException {

    private final int statusCode;

    public ConfigHttpException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public ConfigHttpException(int statusCode, String message, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

}
