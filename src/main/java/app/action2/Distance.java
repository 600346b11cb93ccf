package app.action2;

/** A length with its unit, e.g. the configured map radius in kilometres. */
public class Distance {

    public enum DistanceUnit {
        KM
    }

    private final DistanceUnit unit;
    private final double value;

    public Distance(DistanceUnit unit, double value) {
        this.unit = unit;
        this.value = value;
    }

    public double getKilometers() {
        return value;
    }
}
