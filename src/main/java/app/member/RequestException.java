package app.member;

/** Only caught, never thrown. */
public class RequestException extends RuntimeException {}
