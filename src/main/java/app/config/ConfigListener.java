package app.config;

/**
 * A party interested in the app configuration; AppConfiguration keeps the registered ones.
 */
public interface ConfigListener {
}
