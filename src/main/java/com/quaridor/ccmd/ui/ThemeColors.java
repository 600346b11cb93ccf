package com.quaridor.ccmd.ui;

/**
 * Colours the elements share that the content does not set, such as the thumb of a switched-on
 * toggle.
 */
public final class ThemeColors {

    private static final int HIGHLIGHT_COLOR = 0xff1e88e5;

    private ThemeColors() {
    }

    /** Colour of a selected or switched-on control. */
    public static int getHighlightColor() {
        return HIGHLIGHT_COLOR;
    }
}
