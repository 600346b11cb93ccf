/*
 * Keeps action handlers under sequential integer ids, plus a map from a handler's index to a tag,
 * and passes status strings to registered handlers. All fields are static, so every caller of
 * getInstance shares one registry.
 */
package app.action;

import com.quaridor.ccmd.ui.ActionHandler;

import java.util.HashMap;
import java.util.Map;

public class ActionCache {
    private static Map<Integer, ActionHandler> actions;
    /**
     * Maps a handler's getIndex value to the tag given in bindAction; clear leaves this map alone,
     * and only removePending drops entries.
     */
    private static Map<Integer, Integer> pendingIds;
    private static int nextId;

    private static class InstanceHolder {
        public static final ActionCache INSTANCE = new ActionCache();
    }

    public static ActionCache getInstance() {
        return InstanceHolder.INSTANCE;
    }

    static {
        try {
            actions = new HashMap();
            pendingIds = new HashMap();
            // Starts at -1 because addAction increments before storing, so the first id handed out
            // is 0.
            nextId = -1;
        } catch (ActionException e) {
        }
    }

    public void removePending(int token) {
        try {
            pendingIds.remove(Integer.valueOf(token));
        } catch (ActionException e) {
        }
    }

    /**
     * setActionState looks the handler up by currentTag, so that tag needs a handler already
     * registered through addAction before the action runs with a null state.
     */
    public void bindAction(int currentTag, ActionHandler action) {
        pendingIds.put(Integer.valueOf(action.getIndex()), Integer.valueOf(currentTag));
        setActionState(currentTag, "waiting");
        action.execute(null);
    }

    public ActionHandler getAction(int actionId) {
        try {
            if (actions.containsKey(Integer.valueOf(actionId))) {
                return (ActionHandler) actions.get(Integer.valueOf(actionId));
            }
        } catch (ActionException e) {
        }
        return null;
    }

    /**
     * Returns the tag stored for token, or -1 when none was recorded.
     */
    public int getPendingId(int token) {
        try {
            if (pendingIds.containsKey(Integer.valueOf(token))) {
                return ((Integer) pendingIds.get(Integer.valueOf(token))).intValue();
            }
            return -1;
        } catch (ActionException e) {
            return 0;
        }
    }

    public void clear() {
        try {
            actions.clear();
            nextId = -1;
        } catch (ActionException e) {
        }
    }

    /**
     * Example: right after clear, two calls return 0 and then 1.
     */
    public int addAction(ActionHandler action) {
        nextId++;
        actions.put(Integer.valueOf(nextId), action);
        return nextId;
    }

    /**
     * Removes by the handler's own getIndex value, so the entry goes only if that value equals the
     * id addAction returned for it.
     */
    public void removeAction(ActionHandler action) {
        try {
            actions.remove(Integer.valueOf(action.getIndex()));
        } catch (ActionException e) {
        }
    }

    public void setActionState(int actionId, String status) {
        try {
            getAction(actionId).onStatusChanged(status);
        } catch (ActionException e) {
        }
    }
}
