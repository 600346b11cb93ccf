/*
 * Checked base exception for remote-config failures; because it extends FirebaseException,
 * catching that type also catches this and its subclasses.
 */
package app.remoteconfig;

import com.google.firebase.FirebaseException;

public class ConfigBaseException extends FirebaseException {

    public ConfigBaseException(String message) {
        super(message);
    }

    public ConfigBaseException(String message, Throwable cause) {
        super(message, cause);
    }

}
