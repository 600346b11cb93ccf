package app.network;

/** Only caught, never thrown. */
public class OkHttpStackException extends RuntimeException {}
