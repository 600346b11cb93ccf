/*
 * Holds index selections for dot-separated data paths and rewrites path strings with them.
 * valueCache maps a segment name to an index that lookupIndexed appends as "[n]". selectedValues
 * maps keys such as "items[selected]" to the current selection; storeValue and applyOperation fill
 * it, and expandSelected and getValueString read it. Stores and removals call onPageLoaded on each
 * listener, and broadcastReset calls onMessage. Because the maps are static, the singleton and any
 * other instance share them.
 */
package app.action2;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import app.log.Logger;

public class ValueStore {
    private static final String TAG = "d";

    /**
     * Segment name to index, appended by lookupIndexed; emptied by restore and clearCache but not
     * by removeValue.
     */
    private static Map<String, Integer> valueCache = new HashMap<>();
    /**
     * Keys carry the "[selected]" suffix; public and static, so outside code can read or change
     * selections directly.
     */
    public static Map<String, Integer> selectedValues = new HashMap<>();
    private static Map<String,Integer> tempValues = new HashMap<>();

    /**
     * Iteration runs in insertion order, while restore pops only the most recently added listener.
     */
    private Stack<ChangeListener> listeners = new Stack<>();

    public static ValueStore getInstance() {
        return InstanceHolder.INSTANCE;
    }

// Adds the cached index to each segment, except to a segment followed by ${selected}
public String resolveSegments(String data) {
    StringBuilder parsed = new StringBuilder();
    // A null or empty input yields an empty string.
    if (!TextUtils.isEmpty(data)) {
        String[] elements = data.split("\\.");

        for (int i = 0; i < elements.length; i++) {
            String segment = elements[i];
            String parsedSegment = lookupIndexed(segment);
            // With cache {a:2, b:1}, "a.b.${selected}" gives "a[2].b.${selected}": b stays raw
            // because the next segment holds ${selected}.
            String replacement = i + 1 < elements.length && elements[i + 1].contains("${selected}") ? segment : parsedSegment;
            parsed.append(replacement);
            if (i != elements.length - 1) {
                parsed.append(".");
            }
        }
    }

    return parsed.toString();
}

    // Same as resolveSegments, but the last segment stays unchanged
    public String resolveSelectedSegments(String data) {
        StringBuilder parsed = new StringBuilder();
        if (!TextUtils.isEmpty(data)) {
            String[] elements = data.split("\\.");

            for (int i = 0; i < elements.length; i++) {
                String segment = elements[i];
                String parsedSegment = this.lookupIndexed(segment);
                String replacement = i + 1 < elements.length && elements[i + 1].contains("${selected}") ? segment : parsedSegment;
                // With cache {a:2, b:1}, "a.b" gives "a[2].b", since the last segment is never
                // indexed here.
                if (i == elements.length - 1) {
                    replacement = segment;
                }
                parsed.append(replacement);
                if (i != elements.length - 1) {
                    parsed.append(".");
                }
            }
        }

        return parsed.toString();
    }

    // Replaces "base.${selected}" with "base[index]"; returns an empty string when no index is stored for base
    public String expandSelected(String instruction) {
        String expanded = "";
        int selectedPosition = instruction.indexOf("${selected}");
        // The instruction must contain ${selected} at position 1 or later, or substring throws.
        // Example: "items.${selected}.title" with items[selected]=3 gives base "items" and result
        // "items[3].title".
        String baseInstruction = instruction.substring(0, selectedPosition - 1);
        String selIndex = baseInstruction + "[selected]";
        if (selectedValues.containsKey(selIndex)) {
            expanded = instruction.replace(baseInstruction + ".${selected}", baseInstruction + "[" + selectedValues.get(selIndex) + "]");
        }

        return expanded;
    }

    public String lookupIndexed(String segment) {
        if (valueCache.containsKey(segment)) {
            int index = valueCache.get(segment);
            segment = (new StringBuilder()).append(segment).append("[").append(index).append("]").toString();
        }

        return segment;
    }

    public String getValueString(String key) {
        String retVal = "";
        if (selectedValues.containsKey(key)) {
            int num = selectedValues.get(key);
            // An empty string signals "no selection", which computeIndex tests with isEmpty.
            retVal = "" + num;
        }

        return retVal;
    }

    public void restore() {
        // Only the cache and temporary values are reset; selectedValues keeps its entries.
        valueCache.clear();
        tempValues.clear();
        if(listeners.size() > 0){
            listeners.pop();
        }
    }

    public void removeFromCache(String segment) {
        valueCache.remove(segment);
    }

    public void clearCache(){
        valueCache.clear();
    }

    public void removeValue(String segment) {
        if(!TextUtils.isEmpty(segment)) {
            ValueStore.selectedValues.remove(segment);
            notifyListenersRemoved(segment);
        }
    }

    public void removeValuesContaining(String segment) {
        if(TextUtils.isEmpty(segment)){
            return;
        }

        Iterator it = ValueStore.selectedValues.entrySet().iterator();

        while(it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            String key = (String)pair.getKey();
            if (key.contains(segment)) {
                it.remove();
                // Listeners receive the search segment, not the matched key, once per removed
                // entry; "list" removing "list[selected]" and "sublist[selected]" notifies twice
                // with "list".
                notifyListenersRemoved(segment);
            }
        }
    }

    public void broadcastReset(String data){
        notifyListenersCleared(data);
    }

    public void checkEmpty(){
        listeners.empty();
    }

    public void notifyListenersCleared(String data){
        for(ChangeListener listener : listeners){
            if(listener != null){
                listener.onMessage(data);
            }
        }
    }

    public void notifyListenersRemoved(String data){
        for(ChangeListener listener : listeners){
            if(listener != null){
                listener.onPageLoaded(data);
            }
        }
    }

    public void addListener(ChangeListener listener){
        listeners.add(listener);
    }

    public void putValue(String key, int value) {
        if (valueCache.containsKey(key)) {
            valueCache.remove(key);
        }

        valueCache.put(key, value);
    }

    public boolean applyOperation(String command, String data, String segment) {
        // A null segment or data throws NullPointerException here instead of returning false.
        if (command != null && !segment.isEmpty() && !data.isEmpty()) {
            int safeIndex;
            try {
                // Only parsing data can fail here; the stored selector in computeIndex always
                // parses because it was written from an int.
                safeIndex = this.computeIndex(command, Integer.parseInt(data), segment);
            } catch (NumberFormatException ex) {
                Logger.error(TAG, "Value " + data + " is not a valid number!");
                return false;
            }

            if (safeIndex >= 0) {
                // Round-trips through storeValue: segment "items", index 2 stores
                // items[selected]=2 and notifies listeners with "items[selected]".
                this.storeValue(segment + "[selected]:" + safeIndex);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private int computeIndex(String command, int value, String segment) {

        try {
            // A StoreException from this lookup makes the method return 0, which applyOperation
            // then stores as a valid index.
            int size = DataStore.getInstance().getList(segment).size();
            if (size == 0) {
                return -1;
            }

            // current selection of the list
            String selectorStr = this.getValueString(segment + "[selected]");
            if (selectorStr.isEmpty()) {
                // With no current selection the value is taken as an absolute index whatever the
                // command; size 3 and value 3 give -1.
                return size <= value ? -1 : value;
            }

            int selector = Integer.parseInt(selectorStr);
            int choice;
            switch (command) {
                case "increment":
                    choice = selector + value;
                    break;
                case "decrement":
                    choice = selector - value;
                    break;
                case "set":
                    choice = value;
                    break;
                default:
                    choice = -1;
                    break;
            }

            // Only the upper bound is checked here; with size 5 and selector 3, increment 1 gives
            // 4 and increment 2 gives -1. Negative results and unknown commands are rejected by
            // applyOperation's >= 0 test.
            return choice < size ? choice : -1;
        } catch (StoreException ex) {
            return 0;
        }
    }

    // Expects a value of the form key[selected]:1
    public void storeValue(String data) {
        if (!TextUtils.isEmpty(data)) {
            String[] values = data.split(":");
            // The part after the colon must exist and be an int, or the split access or parseInt
            // throws.
            selectedValues.put(values[0], Integer.parseInt(values[1]));
            // The key "messages", in any letter case, is stored without notifying listeners.
            if (!TextUtils.isEmpty(values[0]) && !values[0].equalsIgnoreCase("messages")) {
                this.notifyListenersRemoved(values[0]);
            }
        }

    }

    /**
     * The holder class is initialised on the first getInstance call, so the JVM creates the
     * singleton once and lazily.
     */
    private static class InstanceHolder {
        public static final ValueStore INSTANCE;

        static {
            try {
                INSTANCE = new ValueStore();
            } catch (StoreException ex) {
                throw ex;
            }
        }
    }
}
