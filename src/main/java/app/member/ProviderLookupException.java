package app.member;

/** Only caught, never thrown. */
public class ProviderLookupException extends RuntimeException {}
