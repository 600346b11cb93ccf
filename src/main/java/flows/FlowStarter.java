package flows;

import app.action2.Data;
import com.quaridor.ccmd.ui.ActionHandler;

/**
 * Starts the flow an action carries: each entry of its "actions" runs in its own handler, in
 * order, and the starting action reports success.
 */
public final class FlowStarter {

    private FlowStarter() {
    }

    public static Data start(ActionHandler handler, Data result) {
        handler.executeActions(null);
        handler.onStatusChanged("success");
        result.putString("status", "success");
        return result;
    }
}
