package running;

import app.action2.Data;
import app.inbox.InboxManager;
import com.quaridor.ccmd.ui.ActionHandler;
import java.util.Locale;

/**
 * Builds the result of a running action whose command ActionHandler has no case for: the inbox
 * commands run through InboxManager; any other command returns the handler's request as it is.
 */
public final class RunningRequestBuilder {

    private RunningRequestBuilder() {
    }

    public static Data build(ActionHandler handler) {
        switch (handler.getAction().toUpperCase(Locale.ROOT)) {
            case "REFRESHINBOX":
                return InboxManager.Companion.refreshInbox(handler);
            case "READINBOXMESSAGE":
                return InboxManager.Companion.readAction(handler);
            case "DELETEINBOXMESSAGE":
                return InboxManager.Companion.deleteAction(handler);
            default:
                return handler.getLoadData();
        }
    }
}
