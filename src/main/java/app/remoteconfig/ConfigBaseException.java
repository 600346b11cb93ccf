package app.remoteconfig;

import r3.h_2;

public class ConfigBaseException extends h_2 {

    public ConfigBaseException(String message) {
        super(message);
    }

    public ConfigBaseException(String message, Throwable cause) {
        super(message, cause);
    }

}
