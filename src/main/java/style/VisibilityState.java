package style;

import android.view.View;
import java.util.Locale;

/**
 * An element's "visibility": VISIBLE, HIDDEN (keeps its space) or COLLAPSED (takes no space).
 * Reads its own toString() back, as well as "true"/"false" and the View names INVISIBLE/GONE, in
 * any case; anything else is VISIBLE.
 */
public class VisibilityState {

    public enum State { VISIBLE, HIDDEN, COLLAPSED }

    private final State state;

    public VisibilityState(boolean visible) {
        this.state = visible ? State.VISIBLE : State.HIDDEN;
    }

    public VisibilityState(String value) {
        String v = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
        switch (v) {
            case "HIDDEN":
            case "INVISIBLE":
            case "FALSE":
                state = State.HIDDEN;
                break;
            case "COLLAPSED":
            case "GONE":
                state = State.COLLAPSED;
                break;
            default:
                state = State.VISIBLE;
        }
    }

    public State getState() {
        return state;
    }

    /** The View visibility constant for this state. */
    public int getViewVisibility() {
        switch (state) {
            case HIDDEN:
                return View.INVISIBLE;
            case COLLAPSED:
                return View.GONE;
            default:
                return View.VISIBLE;
        }
    }

    @Override
    public String toString() {
        return state.name();
    }
}
