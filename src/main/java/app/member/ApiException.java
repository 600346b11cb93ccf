package app.member;

/** Only caught, never thrown. */
public class ApiException extends RuntimeException {}
