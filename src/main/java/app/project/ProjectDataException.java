package app.project;

/** Only caught, never thrown. */
public class ProjectDataException extends RuntimeException {}
