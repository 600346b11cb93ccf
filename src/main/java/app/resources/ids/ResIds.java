/*
 * Holds two integer resource ids that the static initializer assigns once.
 */
package app.resources.ids;

public final class ResIds {

    static {

        resourceIdOne = 2131689542;
        resourceIdTwo = 2131689543;
    }

    public static final int resourceIdOne;
    public static final int resourceIdTwo;
}
