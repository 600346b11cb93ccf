package app.network;

/** Only caught, never thrown. */
public class ProviderLookupException extends RuntimeException {}
