package app.network;

/** Only caught, never thrown. */
public class RequestManagerException extends RuntimeException {}
