/*
 * Turns an element's event definitions into ActionHandler objects and runs them. onEvent is the
 * main path: buildActions either splits an inline action object key by key through
 * buildActionsFromPayload or wraps each listed payload, and applyEach then executes every handler
 * with the element's state. The dispatchPayload variants and cloneAction run a single payload
 * directly, while handleSignup and updateActionState act on handlers registered in ActionCache.
 * Two static key sets decide how a payload is split.
 */
package app.action;

import android.view.View;

import app.action2.ApiResponse;
import app.action2.Data;

import com.quaridor.ccmd.ui.ActionHandler;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.ccmd.ui.BaseElement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ActionDispatcher {
    /**
     * Upper-cased keys whose value is a list, each item becoming its own handler; filled by
     * initEventSets.
     */
    private static HashSet<String> groupEvents;
    /**
     * Upper-cased keys whose whole list goes to one handler.
     */
    private static HashSet<String> conditionEvents;

    static {
        try {
            groupEvents = new HashSet();
            conditionEvents = new HashSet();
        } catch (CallFailure e) {
        }
    }

    /**
     * Only when the label matches SUBMITSIGNUP (ignoring case) and the response carries
     * accountNumber does this queue four follow-up commands on the registered handler, in this
     * order, ending with clearing the page stack.
     */
    public static void handleSignup(String label, ApiResponse response, int actionId) {
        ActionHandler handler = ActionCache.getInstance().getAction(actionId);
        if (handler != null && response != null && label.equalsIgnoreCase("SUBMITSIGNUP") && response.has("accountNumber")) {
            handler.pushData(new Data("{\"cmd\":\"GetMemberProfile\"}"));
            handler.pushData(new Data("{\"cmd\":\"GetLoyaltyCards\"}"));
            handler.pushData(new Data("{\"cmd\":\"GetUserPreferences\"}"));
            handler.pushData(new Data("{\"cmd\":\"ClearPageStack\"}"));
        }
    }

    /**
     * An inline action object stored under the event name takes precedence, and the list returned
     * by getActions is used only when there is none.
     */
    public static List<ActionHandler> buildActions(BaseElement component, String event, CcmdActivity activity, View view) {
        try {
            List<ActionHandler> built = new ArrayList();
            Data inline = component.getActionByName(event);
            if (inline != null) {
                built = buildActionsFromPayload(component, inline, activity, view);
            } else {
                List<Data> named = component.getActions(event);
                if (named != null && named.size() > 0) {
                    for (Data d : named) {
                        built.add(new ActionHandler(component, d, activity, view));
                    }
                }
            }
            return built;
        } catch (CallFailure e) {
            return null;
        }
    }

    /**
     * A null or empty payload list yields an empty list, so applyEach then runs nothing.
     */
    public static List<ActionHandler> buildActionList(BaseElement component, List<Data> payloads, CcmdActivity activity, View view) {
        List<ActionHandler> built = new ArrayList();
        if (payloads != null && payloads.size() > 0) {
            for (Data d : payloads) {
                built.add(new ActionHandler(component, d, activity, view));
            }
        }
        return built;
    }

    /**
     * Example: {"show":[a,b],"navigate":{...}} gives three handlers: {show:a}, {show:b} and
     * {navigate:{...}}.
     */
    public static List<ActionHandler> buildActionsFromPayload(BaseElement component, Data payload, CcmdActivity activity, View view) {
        // Called on every build; adding to the sets again has no effect because a HashSet ignores
        // duplicates.
        initEventSets();
        List<ActionHandler> built = new ArrayList();
        if (payload == null) {
            return built;
        }
        Iterator<String> keyIterator = payload.keys();
        while (keyIterator.hasNext()) {
            String eventKey = (String) keyIterator.next();
            String kind = "Standalone";
            // Keys are compared upper-cased with Locale.ROOT, so "Show" and "SHOW" classify alike
            // regardless of device locale.
            if (groupEvents.contains(eventKey.toUpperCase(Locale.ROOT))) {
                kind = "Group";
            }
            if (conditionEvents.contains(eventKey.toUpperCase(Locale.ROOT))) {
                kind = "Condition";
            }
            Data child;
            List<Data> arr;
            Data wrapper;
            switch (kind) {
                // The list is nested one level deeper than in the other kinds: {key:{key:[...]}}.
                case "Condition":
                    child = new Data("{}");
                    child.putDataList(eventKey, payload.getDataList(eventKey));
                    wrapper = new Data("{}");
                    wrapper.putData(eventKey, child);
                    built.add(new ActionHandler(component, wrapper, activity, view));
                    break;
                // The value must be a list here; each item gets its own handler.
                case "Group":
                    arr = payload.getDataList(eventKey);
                    for (Data item : arr) {
                        wrapper = new Data("{}");
                        wrapper.putData(eventKey, item);
                        built.add(new ActionHandler(component, wrapper, activity, view));
                    }
                    break;
                // A key whose value is not an object yields no handler.
                default:
                    child = payload.getData(eventKey);
                    if (child != null) {
                        wrapper = new Data("{}");
                        wrapper.putData(eventKey, child);
                        built.add(new ActionHandler(component, wrapper, activity, view));
                        break;
                    }
                    break;
            }
        }
        return built;
    }

    /**
     * Runs one payload against the element and activity with no view and a null state.
     */
    public static void dispatchPayload(BaseElement component, Data payload, CcmdActivity activity) {
        List<Data> items = new ArrayList();
        items.add(payload);
        applyEach(buildActionList(component, items, activity, null), null);
    }

    /**
     * Same as dispatchPayload, but without an element or activity to hand the handler.
     */
    public static void dispatchPayloadNoView(Data payload) {
        List<Data> items = new ArrayList();
        items.add(payload);
        applyEach(buildActionList(null, items, null, null), null);
    }

    public static void onEvent(BaseElement component, String event, CcmdActivity activity, View view) {
        // For clicks and map events the element's field gets focus before its actions run.
        if ("CLICK".equalsIgnoreCase(event) || "MAP".equalsIgnoreCase(event)) {
            activity.focusFieldByTag(component, view);
        }
        applyEach(buildActions(component, event, activity, view), component.buildState());
    }

    /**
     * The clone shares the seed's element, activity and view, records the seed as its parent, and
     * runs with the state built from that element.
     */
    public static void cloneAction(ActionHandler seed, Data payload) {
        ActionHandler clone = new ActionHandler(seed.getParent(), payload, seed.getActivity(), seed.getView());
        clone.setParent(seed);
        clone.execute(seed.getParent().buildState());
    }

    private static void initEventSets() {
        groupEvents.add("SET");
        groupEvents.add("ENABLE");
        groupEvents.add("DISABLE");
        groupEvents.add("SHOW");
        groupEvents.add("HIDE");
        groupEvents.add("COLLAPSE");
        groupEvents.add("SELECT");
        groupEvents.add("DESELECT");
        conditionEvents.add("SWITCH");
    }

    /**
     * A missing actionId gives -1, which addAction never hands out since its ids start at 0, so
     * nothing is notified; handlers whose label is "waiting" are skipped too.
     */
    public static void updateActionState(Data payload, String matcher) {
        int id = payload.getInt("actionId", -1);
        ActionHandler handler = ActionCache.getInstance().getAction(id);
        if (handler != null && !"waiting".equals(handler.getLabel())) {
            handler.onStatusChanged(matcher);
        }
    }

    /**
     * Handlers run in list order; a CallFailure from one stops the ones after it.
     */
    public static void applyEach(List<ActionHandler> actions, Data state) {
        try {
            for (ActionHandler a : actions) {
                a.execute(state);
            }
        } catch (CallFailure e) {
        }
    }
}
