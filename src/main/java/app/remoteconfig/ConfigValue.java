/*
 * One config value, readable as a string, long, double, boolean or int.
 */
package app.remoteconfig;

public interface ConfigValue {

    String asString();

    long asLong();

    double asDouble();

    boolean asBoolean();

    int asInt();

}
