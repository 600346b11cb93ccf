package app.log;

import android.content.res.Resources;

/**
 * A size spec read from element parameters: a number followed by a unit. "50%" is a percentage
 * of the size it is resolved against, "0.5w" / "0.5h" a fraction of the parent's width / height,
 * "10m" (or a bare number) density-independent pixels and "10px" plain pixels.
 */
public class Binding {

    public enum Unit { PERCENTAGE, RELATIVE_WIDTH, RELATIVE_HEIGHT, DIP, PIXEL }

    private float value;
    private Unit unit = Unit.DIP;
    private boolean valid;

    public Binding(String spec) {
        String s = spec == null ? "" : spec.trim().toLowerCase();
        if (s.endsWith("%")) {
            unit = Unit.PERCENTAGE;
            s = s.substring(0, s.length() - 1);
        } else if (s.endsWith("px")) {
            unit = Unit.PIXEL;
            s = s.substring(0, s.length() - 2);
        } else if (s.endsWith("w")) {
            unit = Unit.RELATIVE_WIDTH;
            s = s.substring(0, s.length() - 1);
        } else if (s.endsWith("h")) {
            unit = Unit.RELATIVE_HEIGHT;
            s = s.substring(0, s.length() - 1);
        } else if (s.endsWith("m")) {
            s = s.substring(0, s.length() - 1);
        }
        try {
            value = Float.parseFloat(s.trim());
            valid = true;
        } catch (NumberFormatException e) {
            value = 0;
        }
    }

    public float getValue() {
        return value;
    }

    public Unit getUnit() {
        return unit;
    }

    /** True for a valid percentage, the part a percent layout takes over. */
    public boolean isSet() {
        return valid && unit == Unit.PERCENTAGE;
    }

    public boolean isPercentage() {
        return unit == Unit.PERCENTAGE;
    }

    public boolean isRelativeWidth() {
        return unit == Unit.RELATIVE_WIDTH;
    }

    public boolean isRelativeHeight() {
        return unit == Unit.RELATIVE_HEIGHT;
    }

    /**
     * Pixels for this spec: percentages and relative units are taken of base, dip are scaled by
     * the screen density.
     */
    public int resolve(int base) {
        switch (unit) {
            case PERCENTAGE:
                return Math.round(base * value / 100f);
            case RELATIVE_WIDTH:
            case RELATIVE_HEIGHT:
                return Math.round(base * value);
            case PIXEL:
                return Math.round(value);
            default:
                return Math.round(value * Resources.getSystem().getDisplayMetrics().density);
        }
    }
}
