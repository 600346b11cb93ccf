package app.data;

/**
 * Out-holder of {@link TemplateUtils#findFirstMatch}: receives the delimiter that matched first.
 */
public class ConfigException {
    public String match;
}
