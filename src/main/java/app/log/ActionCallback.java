package app.log;

/**
 * A task run when the event it is registered under is posted on the {@link EventBus}.
 */
public interface ActionCallback {
    void execute();
}
