// Stand-in for com.google.firebase.FirebaseException (Firebase is not served by the registries
// here): the base of the Firebase exceptions that the copied Remote Config exceptions extend.
package com.google.firebase;

public class FirebaseException extends Exception {

    public FirebaseException(String message) {
        super(message);
    }

    public FirebaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
