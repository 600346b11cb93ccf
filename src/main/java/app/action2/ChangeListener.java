package app.action2;

/**
 * Told by {@link ValueStore} when data that elements are bound to changes.
 */
public interface ChangeListener {

    /** A DataStore container (its name) was replaced; bound elements reload. */
    void onMessage(String dataContainer);

    /** A selection index ("list[selected]") was stored or removed. */
    void onPageLoaded(String selectionKey);
}
