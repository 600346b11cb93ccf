package app.member;

/** Only caught, never thrown. */
public class BaseElement extends RuntimeException {}
