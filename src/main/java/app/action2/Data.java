/*
 * Wraps one org.json JSONObject and gives typed reads, writes, dot-path navigation, reshaping and
 * merging over it. The path readers and writers split a path on dots, step through nested objects,
 * and choose array elements by a bracketed index. A "[selected]" index is looked up in ValueStore
 * under the path joined so far. The String constructor can leave the wrapped object null, so many
 * members first check for null. Data objects returned by getData and getDataList wrap the same
 * JSONObject instances as this one, so writes through them change this object. The static
 * setNestedValue and setNestedList edit, in place, a Data fetched from DataStore by the first key
 * segment.
 */
package app.action2;

import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.data.TemplateUtils;
import app.log.Binding;
import app.log.ColorValue;
import app.log.GradientBuilder;
import app.log.Logger;
import lombok.SneakyThrows;

/**
 * Mutable wrapper; nothing here synchronises access, and isEmpty handles a
 * ConcurrentModificationException raised while serialising.
 */
public class Data {

    /**
     * The wrapped object; package-private and swapped wholesale by wrapKeys. It is null when the
     * String constructor does not assign it or when a null JSONObject is passed in.
     */
    JSONObject json;
    /**
     * Log tag passed to every Logger call in this class.
     */
    public static final String TAG = "s1.p";

    public Data()
    {
        this.json = new JSONObject();
    }
    public Data(JSONObject json) {
        this.json = json;
    }

    /**
     * Puts the array under a single key; getDataListAtPath uses this to reuse getDataList on a
     * bare array. putOpt skips the put when the array is null, which leaves an empty object.
     */
    public Data(String name, JSONArray jsonArray) {
        this.json = new JSONObject();
        try {
            this.json.putOpt(name, jsonArray);
        } catch (Exception e) {
            Logger.error(TAG, "Exception on Data(String name, JSONArray jsonArray): " + e.getMessage());
        }
    }

    /**
     * json stays null for empty text and for text not starting with "{". For example, "[1,2]" or "
     * {}" with a leading space gives a Data that isEmpty reports as empty and that most getters
     * treat as holding nothing.
     */
    public Data(String dataString) {

        if (TextUtils.isEmpty(dataString)) {
            return;
        }

        try {
            if (dataString.startsWith("{")) {
                this.json = new JSONObject(dataString);
            }
        } catch (Exception e) {
            Logger.error(TAG, "Exception on Data(String dataString): " + e.getMessage());
            // A parse failure leaves the same null state as unparsed input, not a half-filled
            // object.
            this.json = null;
        }

    }

    /**
     * Walks the path and writes value at its end, creating empty objects for missing intermediate
     * keys. Example: with {"a":{"b":"x"}}, path "a.b" descends into a, finds b is a String,
     * overwrites it and returns. Path "a.c" with c missing falls out of the loop and puts c on a.
     * Any String met along the way is overwritten even if more segments follow. The walk returns
     * without writing when the path ends at an array.
     */
    private void setValueAtPath(String path, Object value) {
        if (json == null)
            return;
        try {
            String[] parts = path.split("\\.");
            JSONObject current = json;
            // Holds the bare key of the segment being visited; after the loop it is the key for
            // the final put.
            String lastKey = "";
            // Set only by a segment carrying a numeric index, and kept across segments. In
            // "list.name", where list is an array, the segment "list" has no bracket and so reads
            // element 0.
            int jsonArrayIndex = 0;
            for (int i = 0; i < parts.length; i++) {
                lastKey = parts[i];
                if (lastKey.contains("[")) {
                    // Takes the text from after the first '[' up to, but not including, the
                    // segment's last character; "items[2]" gives "2" and key "items".
                    String arrayIndex = lastKey.substring(lastKey.indexOf('[') + 1, lastKey.length() - 1);
                    lastKey = lastKey.substring(0, lastKey.indexOf('['));
                    // The "selected" index is read from ValueStore under the path up to and
                    // including this segment. For example, parts form, items[selected], name at
                    // i=1 give "form.items[selected]". An empty answer aborts the whole write.
                    if (!TemplateUtils.isNumeric(arrayIndex) && arrayIndex.equalsIgnoreCase("selected")) {
                        String keyPath = joinPath(parts, i);
                        arrayIndex = ValueStore.getInstance().getValueString(keyPath);
                        if (TextUtils.isEmpty(arrayIndex))
                            return;
                    }
                    // Any other non-numeric index leaves jsonArrayIndex at its previous value.
                    if (TemplateUtils.isNumeric(arrayIndex))
                        jsonArrayIndex = Integer.parseInt(arrayIndex);
                }
                if (current.has(lastKey)) {
                    // Descends only when more segments follow; an object at the last segment falls
                    // through, and the final put replaces it with value.
                    if (current.get(lastKey) instanceof JSONObject && i + 1 < parts.length) {
                        current = (JSONObject) current.get(lastKey);
                    } else if(current.get(lastKey) instanceof JSONArray) {
                        JSONArray array = current.getJSONArray(lastKey);
                        String last = parts[parts.length - 1];
                        String lastWithoutSquareBraces = "";
                        if (last.contains("[")) {
                            // Strips a trailing "[digits]" from the last segment, so "items[1]"
                            // becomes "items" for the comparison below.
                            Matcher matcher = Pattern.compile("\\[[0-9]*\\]$").matcher(last);
                            if (matcher.find()) {
                                lastWithoutSquareBraces = last.replace(matcher.group(0), "");
                            }
                        }
                        // This array is the path's target when the path ends in "[digits]" and the
                        // stripped last segment equals this key, or when the key equals the whole
                        // last segment. Both "a.items" and "a.items[1]" stop here, so this method
                        // never replaces an array or one of its elements.
                        if ((path.matches(".*\\[[0-9]*\\]$") && lastWithoutSquareBraces.equals(lastKey)) || lastKey.equals(last)) {
                            return;
                        } else {
                            // getJSONObject throws for an index out of range or a non-object
                            // element; the catch below swallows it and nothing is written.
                            current = array.getJSONObject(jsonArrayIndex);
                        }
                    } else if(current.get(lastKey) instanceof String) {
                        current.put(lastKey, value);
                        return;
                    }
                } else {
                    // Only intermediate segments get a new empty object; a missing last key is
                    // left for the put after the loop.
                    if ((i + 1) < parts.length) {
                        current.put(lastKey, new JSONObject());
                        current = (JSONObject) current.get(lastKey);
                    }
                }
            }
            current.put(lastKey, value);
        } catch (JSONException e) {

        }
    }

    /**
     * Missing keys fall back to defaultValue. s is null only when the key is missing and
     * defaultValue is null; that case, like a null json, returns null instead of a Binding.
     */
    public Binding getText(String key, String defaultValue) {
        try {
            if (json == null) {
                return null;
            }
            String s = json.optString(key, defaultValue);
            if (s == null) {
                return null;
            }
            return new Binding(s);
        } catch (JsonException2 e) {
            return null;
        }
    }
    /**
     * A missing key gives "" rather than null; only a null json gives null.
     */
    public String getString(String key) {
        try {
            return getStringOr(key, "");
        } catch (JsonException2 e) {
            return null;
        }
    }

    public String getStringOr(String key, String str) {
        try {
            if (json == null) {
                return null;
            }
            return json.optString(key, str);
        } catch (JsonException2 e) {
            return null;
        }
    }

    /**
     * Each element goes through optString, so numbers and objects come back as their text. A
     * missing or non-array key gives an empty list; only a null json gives null.
     */
    public ArrayList<String> getStringList(String key) {
        if (json == null) {
            return null;
        }
        JSONArray jsonArray = json.optJSONArray(key);
        ArrayList<String> stringArrayList = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                stringArrayList.add(jsonArray.optString(i));
            }
        }
        return stringArrayList;
    }

    public boolean has(String key) {
        try {
            if (json == null) {
                return false;
            }
            return json.has(key);
        } catch (JsonException2 e) {
            return false;
        }
    }

    /**
     * Serialises the whole object, and "{}" means no keys. A ConcurrentModificationException,
     * thrown when the object changes during toString, is logged, sent to Crashlytics and reported
     * as not empty.
     */
    public boolean isEmpty() {
        if (json == null) {
            return true;
        }
        try {
            String data = json.toString();
            if (TextUtils.isEmpty(data)) {
                return true;
            }
            if (data.equalsIgnoreCase("{}")) {
                return true;
            }
            return false;
        } catch (ConcurrentModificationException cme) {
            Logger.log(TAG, "Data.isEmpty() - JSONObject.toString() : ConcurrentModificationException : " + cme.getMessage());
            FirebaseCrashlytics.getInstance().recordException(cme);
            return false;
        }
    }

    /**
     * True only for a JSONArray value; a missing key and every other type give false.
     */
    public boolean isArray(String key) {
        try {
            if (json.has(key)) {
                Object object = json.get(key);
                if (object instanceof JSONObject) {
                    return false;
                } else if (object instanceof JSONArray) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (JSONException e) {
            Logger.error(TAG, "JSONException on getData : " + e.getMessage());
            return false;
        }
        return false;
    }

    /** True for a text value without "|~" template tokens. */
    public boolean isPlainString(String key) {
        // A null json or a missing key yields null, which fails the instanceof test and returns
        // false.
        Object value = json == null ? null : json.opt(key);
        return value instanceof String && !((String) value).contains("|~");
    }

    public boolean isObject(String key) {
        return json != null && json.opt(key) instanceof JSONObject;
    }

    /**
     * Returns the live object, not a copy, so edits made through it show up in this Data.
     */
    public JSONObject getJson() {
        return json;
    }

    /**
     * Decided by element 0 alone: [{"a":1},"x"] gives true, while an empty array or a leading
     * string gives false.
     */
    public boolean isArrayOfObjects(String key) {
        try {
            if (json.has(key)) {
                Object object = json.get(key);
                if (object instanceof JSONObject) {
                    return false;
                } else if (object instanceof JSONArray && ((JSONArray) object).length() >= 1 && ((JSONArray) object).opt(0) instanceof JSONObject) {
                    return true;
                } else if (object instanceof JSONArray && ((JSONArray) object).length() > 1 && ((JSONArray) object).opt(0) instanceof String) {
                    return false;
                } else {
                    return false;
                }
            }
        } catch (JSONException e) {
            Logger.error(TAG, "JSONException on getData : " + e.getMessage());
        }
        return false;
    }

    /**
     * Also decided by element 0 alone: ["x",1] gives true, and [] gives false.
     */
    public boolean isArrayOfStrings(String key) {
        try {
            if (json.has(key)) {
                Object object = json.get(key);
                if (object instanceof JSONObject) {
                    return false;
                } else if (object instanceof JSONArray && ((JSONArray) object).length() >= 1 && ((JSONArray) object).opt(0) instanceof JSONObject) {
                    return false;
                } else if (object instanceof JSONArray && ((JSONArray) object).length() >= 1 && ((JSONArray) object).opt(0) instanceof String) {
                    return  true;
                }
            }
        } catch (JSONException e) {
            Logger.error(TAG, "JSONException on getData : " + e.getMessage());
        }
        return false;
    }

    /**
     * The result wraps the stored child JSONObject itself, so writes through it change this
     * object; deepMerge relies on that. Returns null when the key is missing or holds no object.
     */
    public Data getData(String key) {
        try {
            if (json.has(key)) {
                if (json.get(key) instanceof JSONObject) {
                    return new Data(json.optJSONObject(key));
                }
            }
        } catch (JSONException e) {
            Logger.error(TAG, "JSONException on getData : " + e.getMessage());
        }
        return null;
    }

    /**
     * Gives one Data per array slot. optJSONObject yields null for non-object elements, so such
     * slots become Data with a null json. A missing key gives an empty list; a null json gives
     * null.
     */
    public List<Data> getDataList(String key) {
        try {
            if (json == null) {
                return null;
            }
            JSONArray jsonArray = json.optJSONArray(key);
            List<Data> dataList = new ArrayList<>();
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    dataList.add(new Data(jsonArray.optJSONObject(i)));
                }
            }
            return dataList;
        } catch (JsonException2 e) {
            return null;
        }
    }

    /**
     * optBoolean returns false for a missing key or for a value it cannot treat as a boolean.
     */
    public boolean getBooleanOrFalse(String key) {
        try {
            if (json == null) {
                return false;
            }
            return json.optBoolean(key);
        } catch (JsonException2 e) {
            return false;
        }
    }

    /**
     * A null json returns defaultValue, unlike getInt below.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        try {
            if (json == null) {
                return defaultValue;
            }
            return json.optBoolean(key, defaultValue);
        } catch (JsonException2 e) {
            return false;
        }
    }

    /**
     * -1 stands for both a missing key and a null json, so a stored -1 cannot be told apart from
     * absence.
     */
    public Double getDouble(String key) {
        try {
            if (json == null) {
                return -1d;
            }
            return json.optDouble(key, -1d);
        } catch (JsonException2 e) {
            return null;
        }
    }

    /**
     * A null json gives -1, not defaultValue; a missing key gives defaultValue.
     */
    public int getInt(String key, int defaultValue) {
        try {
            if (json == null) {
                return -1;
            }
            return json.optInt(key, defaultValue);
        } catch (JsonException2 e) {
            return 0;
        }
    }

    /**
     * optLong with no fallback gives 0 for a missing key, while a null json gives -1.
     */
    public long getLong(String key) {
        try {
            if (json == null) {
                return -1;
            }
            return json.optLong(key);
        } catch (JsonException2 e) {
            return 0;
        }
    }

    /**
     * The bounds amount to length == 1. {"a":1} gives "a", while {} and {"a":1,"b":2} both give
     * "".
     */
    public String getSingleKey() {
        JSONArray jsonArray = json.names();
        String firstKey = "";
        if (jsonArray == null) {
            return firstKey;
        }
        if (jsonArray.length() != 0 && jsonArray.length() <= 1) {
            firstKey = jsonArray.optString(0);
        }
        return firstKey;
    }

    /**
     * Returns the object's own key iterator; it is null when json is null.
     */
    public Iterator<String> keys() {
        try {
            if (json == null) {
                return null;
            }
            return json.keys();
        } catch (JsonException2 e) {
            return null;
        }
    }

    /**
     * Counts by walking the key iterator; a null json counts as 0.
     */
    public int size() {
        try {
            if (json == null) {
                return 0;
            }
            int c = 0;
            for (Iterator<String> it = json.keys(); it.hasNext();) {
                it.next();
                ++c;
            }
            return c;
        } catch (JsonException2 e) {
            return 0;
        }
    }

    /**
     * Shallow copy: values are put by reference, so nested objects and arrays become shared, and
     * existing keys are overwritten. On an exception, keys copied before it stay copied and the
     * result is false.
     */
    public boolean copyFrom(Data other) {
        try {
            for (Iterator<String> it = other.json.keys(); it.hasNext();) {
                String key = it.next();
                this.json.put(key, other.json.get(key));
            }
            return true;
        } catch (JSONException e) {
            return false;
        }
    }


    public void putInt(String key, int value) {
        try {
            json.put(key, value);
        } catch (JSONException jse) {

        }
    }

    public void putLong(String key, long value) {
        try {
            json.put(key, value);
        } catch (JSONException jse) {

        }
    }

    /**
     * org.json rejects NaN and infinite doubles with a JSONException, which is swallowed, so such
     * a value leaves the key unchanged.
     */
    public void putDouble(String key, Double value) {
        try {
            json.put(key, value);
        } catch (JSONException jse) {

        }
    }

    /**
     * Android's JSONObject.put removes the key when the value is null, so putString(key, null)
     * deletes it.
     */
    public void putString(String key, String value) {
        try {
            json.put(key, value);
        } catch (JSONException jse) {

        }
    }

    /**
     * Stores the argument's JSONObject itself, so later edits to value show up under key.
     */
    public void putData(String key, Data value) {
        try {
            json.put(key, value.json);
        } catch (JSONException jse) {

        }
    }

    /** Same as putString, for the many callers that use this name. */
    public void put(String key, String value) {
        putString(key, value);
    }

    /** Same as putBoolean. */
    public void put(String key, boolean value) {
        putBoolean(key, value);
    }

    /** Same as putString. */
    public void setValue(String key, String value) {
        putString(key, value);
    }

    public void putBoolean(String key, boolean value) {
        try {
            json.put(key, value);
        } catch (JSONException jse) {

        }
    }

    /**
     * Appends to an existing array instead of replacing it: [A] plus [B,C] gives [A,B,C]. A
     * missing key, or one holding a non-array, gets a new array. Elements are the lists' own
     * JSONObjects.
     */
    public void putDataList(String key, List<Data> dataList) {
        try {
            if (json != null) {
                JSONArray jsonArray = json.optJSONArray(key);
                if (jsonArray == null) {
                    jsonArray = new JSONArray();
                    json.put(key, jsonArray);
                }
                for (Data data : dataList) {
                    jsonArray.put(data.json);
                }
            }
        } catch (JSONException jse) {
            Logger.error(TAG, "putDataList JSON Exception : " + jse.getMessage());
        }
    }

    /**
     * Only text starting with "[" is parsed; anything else leaves the object untouched.
     */
    public void putJsonArrayString(String key, String data) {
        try {
            if (data.startsWith("[")) {
                JSONArray jsonArray = new JSONArray(data);
                json.put(key, jsonArray);
            }
        } catch (JSONException jse) {
            Logger.error(TAG, "putDataList JSON Exception : " + jse.getMessage());
        }
    }

    /**
     * Appends one element, creating the array when the key is missing or is not an array.
     */
    public void addToDataList(String key, Data data) {
        try {
            if (json != null) {
                JSONArray jsonArray = json.optJSONArray(key);
                if (jsonArray != null) {
                    jsonArray.put(data.json);
                } else {
                    jsonArray = new JSONArray();
                    jsonArray.put(data.json);
                    json.put(key, jsonArray);
                }
            }
        } catch (JSONException jse) {
            Logger.error(TAG, "putDataToList JSON Exception : " + jse.getMessage());
        }
    }

    /**
     * Same append rule as putDataList, over the items of the DataList.
     */
    public void putDataListWrapper(String key, DataList dataList) {
        try {
            if (json != null) {
                JSONArray jsonArray = json.optJSONArray(key);
                if (jsonArray == null) {
                    jsonArray = new JSONArray();
                    json.put(key, jsonArray);
                }
                for (Data data : dataList.getItems()) {
                    jsonArray.put(data.json);
                }
            }
        } catch (JSONException jse) {
            Logger.error(TAG, "putDataList JSON Exception : " + jse.getMessage());
        }
    }

    /**
     * Returns the array's JSON text, or "" when json is null, the key is missing, or the value is
     * not an array (getJSONArray throws).
     */
    public String getDataListString(String key) {
        if (json == null) {
            return "";
        }
        if (!json.has(key)) {
            return "";
        }
        String lines = "";
        try {
            JSONArray jsonArray = json.getJSONArray(key);
            lines = jsonArray.toString();
        } catch (JSONException e) {
            Logger.error(TAG, "getDataListAsString JSON Exception : " + e.getMessage());
        }
        return lines;
    }

    /**
     * Keys each array element by its keyToUse string; duplicates keep the later element. The
     * values are parsed copies made from toString, not shared objects. An element that is not an
     * object, or that lacks keyToUse, ends the loop, and the map keeps what came before it.
     */
    public HashMap<String, Data> getDataMap(String key, String keyToUse) {
        HashMap<String, Data> ret = new HashMap<>();
        if (json == null) {
            return ret;
        }
        if (!json.has(key)) {
            return ret;
        }
        try {
            JSONArray jsonArray = json.getJSONArray(key);
            for (int i=0;i<jsonArray.length();i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                ret.put(object.getString(keyToUse), new Data(object.toString()));
            }
        } catch (JSONException e) {
            Logger.error(TAG, "getDataListAsString JSON Exception : " + e.getMessage());
        }
        return ret;
    }

    /**
     * Same walk as setValueAtPath, but it creates nothing: missing segments are skipped on the
     * current object. It writes only when it reaches the array the path ends at. With
     * {"f":{"rows":[...]}}, "f.rows" or "f.rows[0]" replaces rows; a path that ends on an object
     * or a missing key writes nothing.
     */
    public void setListAtPath(String path, List<Data> data) {
        if (json == null)
            return;
        try {
            String[] parts = path.split("\\.");
            JSONObject current = json;
            String lastKey = "";
            int jsonArrayIndex = 0;
            for (int i = 0; i < parts.length; i++) {
                lastKey = parts[i];
                if (lastKey.contains("[")) {
                    String arrayIndex = lastKey.substring(lastKey.indexOf('[') + 1, lastKey.length() - 1);
                    lastKey = lastKey.substring(0, lastKey.indexOf('['));
                    if (!TemplateUtils.isNumeric(arrayIndex) && arrayIndex.equalsIgnoreCase("selected")) {
                        String keyPath = joinPath(parts, i);
                        arrayIndex = ValueStore.getInstance().getValueString(keyPath);
                        if (TextUtils.isEmpty(arrayIndex))
                            return;
                    }
                    if (TemplateUtils.isNumeric(arrayIndex))
                        jsonArrayIndex = Integer.parseInt(arrayIndex);
                }
                if (current.has(lastKey)) {
                    if (current.get(lastKey) instanceof JSONObject) {
                        current = (JSONObject) current.get(lastKey);
                    } else if(current.get(lastKey) instanceof JSONArray) {
                        JSONArray array = current.getJSONArray(lastKey);
                        String last = parts[parts.length - 1];
                        String lastWithoutSquareBraces = "";
                        if (last.contains("[")) {
                            Matcher matcher = Pattern.compile("\\[[0-9]*\\]$").matcher(last);
                            if (matcher.find()) {
                                lastWithoutSquareBraces = last.replace(matcher.group(0), "");
                            }
                        }
                        if ((path.matches(".*\\[[0-9]*\\]$") && lastWithoutSquareBraces.equals(lastKey)) || lastKey.equals(last)) {
                            // Replaces the whole array with a new one built from data, unlike
                            // putDataList, which appends.
                            current.put(lastKey, toJsonArray(data));
                            return;
                        } else {
                            current = array.getJSONObject(jsonArrayIndex);
                        }
                    }
                }
            }
        } catch (JSONException e) {

        }
    }

    /**
     * Dot-path write through setValueAtPath, unlike putInt, which writes one top-level key.
     */
    public void setInt(String path, int value) {
        try {
            setValueAtPath(path, value);
        }catch (JsonException2 e){
        }
    }

    /**
     * Path-based like setInt; see setValueAtPath for how arrays and strings along the path are
     * handled.
     */
    public void setDouble(String path, Double value) {
        try {
            setValueAtPath(path, value);
        }catch (JsonException2 e){
        }
    }

    /**
     * Path-based like setInt; an existing String met part-way along the path is overwritten there.
     */
    public void setString(String path, String value) {
        try {
            setValueAtPath(path, value);
        }catch (JsonException2 e){
        }
    }

    /**
     * For a dotted path, fetches the parent's JSON text with getJsonString, rewraps it and tests
     * the last segment. For example, "a.b.list" checks key "list" inside "a.b". A path without
     * dots is checked directly on this object.
     */
    public boolean isArrayAt(String path) {
        try {
            if (json == null || path == null || path.isEmpty())
                return false;
            if (path.contains(".")) {
                String[] parts = path.split("\\.");
                String keyPath = path.substring(0, path.lastIndexOf('.'));
                String element = getJsonString(keyPath);
                if(element == null || element.isEmpty())
                    return false;
                Data data = new Data(element);
                return data.isArray(parts[parts.length - 1]);
            }
            return isArray(path);
        } catch (JsonException2 e) {

        }
        return false;
    }

    /**
     * Deep copy made by serialising and re-parsing, so nothing is shared with this object. A parse
     * failure yields an empty Data.
     */
    public  Data copy(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new Data(jsonObject);
    }


    @SneakyThrows
    public Data remapKeys(Map<String, String> keyMap) {
        try {
            Iterator<String> keys = json.keys();
            JSONObject newJsonObject = new JSONObject();

            while (keys.hasNext()) {
                String key = keys.next();
                if (keyMap.containsKey(key))
                    newJsonObject.put(keyMap.get(key), json.get(key));
            }
            return new Data(newJsonObject);
        }catch (JsonException2 e){
            return null;
        }
    }

    /**
     * Resolves a path to display text. Strings come back with quotes escaped as \". Whole-number
     * doubles drop ".0": 3.0 gives "3", 2.5 gives "2.5". Arrays give a count or an element, and an
     * object at the end gives its JSON. Every failure gives "".
     */
    public String getValueAsString(String path) {
        if (json == null)
            return "";
        try {
            String[] parts = path.split("\\.");
            JSONObject current = json;
            String lastKey = "";
            int jsonArrayIndex = 0;
            for (int i = 0; i < parts.length; i++) {
                lastKey = parts[i];
                if (lastKey.contains("[")) {
                    String arrayIndex = lastKey.substring(lastKey.indexOf('[') + 1, lastKey.length() - 1);
                    lastKey = lastKey.substring(0, lastKey.indexOf('['));
                    if (!TemplateUtils.isNumeric(arrayIndex) && arrayIndex.equalsIgnoreCase("selected")) {
                        String keyPath = joinPath(parts, i);
                        arrayIndex = ValueStore.getInstance().getValueString(keyPath);
                        if (TextUtils.isEmpty(arrayIndex))
                            return "";
                    }
                    if (TemplateUtils.isNumeric(arrayIndex))
                        jsonArrayIndex = Integer.parseInt(arrayIndex);
                }
                if (current.has(lastKey)) {
                    if (current.get(lastKey) instanceof JSONObject) {
                        current = (JSONObject) current.get(lastKey);
                    } else if(current.get(lastKey) instanceof JSONArray) {
                        JSONArray array = current.getJSONArray(lastKey);
                        String last = parts[parts.length - 1];
                        String lastWithoutSquareBraces = "";
                        if (last.contains("[")) {
                            Matcher matcher = Pattern.compile("\\[[0-9]*\\]$").matcher(last);
                            if (matcher.find()) {
                                lastWithoutSquareBraces = last.replace(matcher.group(0), "");
                            }
                        }
                        if ((path.matches(".*\\[[0-9]*\\]$") && lastWithoutSquareBraces.equals(lastKey)) || lastKey.equals(last)) {
                            // For a string array, "tags[1]" returns element 1 and "tags" returns
                            // the count. An index out of range throws and ends in "".
                            if (array.length() > 0 && array.get(0) instanceof String) {
                                if (path.endsWith("]"))
                                    return array.getString(jsonArrayIndex);
                                else
                                    return "" + array.length();
                            } else if (path.endsWith("]") && last.contains("[") && array.get(jsonArrayIndex) instanceof JSONObject) {
                                return array.get(jsonArrayIndex).toString();
                            }
                            // Arrays of other kinds, empty arrays, and object arrays read without
                            // an index all report their length as text.
                            return "" + array.length();
                        } else {
                            current = array.getJSONObject(jsonArrayIndex);
                        }
                    } else if(current.get(lastKey) instanceof String) {
                        String returnValue = (String) current.get(lastKey);
                        returnValue = returnValue.replaceAll("\"", "\\\\\"");
                        return returnValue;
                    } else if (current.isNull(lastKey)) {
                        return "";
                    }
                } else {
                    // A missing first segment is skipped and lookup continues at the root, so
                    // "x.b" can still find a top-level b. A missing later segment gives "".
                    if (i > 0)
                        return "";
                    lastKey = "";
                }
            }


            // Reached when the last segment named an object and the loop stepped into it. With
            // {"a":{"b":{"c":1}}}, "a.b" returns {"c":1}.
            if (!current.has(lastKey)) {
                if (!TextUtils.isEmpty(lastKey))
                    return current.toString();
                return "";
            }

            if (TextUtils.isEmpty(lastKey) || current.get(lastKey) == null) {
                return "";
            } else if (current.get(lastKey) instanceof String) {
                String returnValue = (String) current.get(lastKey);
                returnValue = returnValue.replaceAll("\"", "\\\\\""); //this is to replace any quotes in the returned string with escaped quotes for string handling
                return returnValue;
            } else if (current.get(lastKey) instanceof Double) {
                Double element = (Double) current.get(lastKey);
                if (element != Math.floor(element) || Double.isInfinite(element)) {
                    return String.valueOf(element);
                } else {
                    return String.valueOf(element.intValue());
                }
            }
            return String.valueOf(current.get(lastKey));
        } catch (JSONException ignored) {

        }
        return "";
    }

    /**
     * Puts each Data's own JSONObject into the array, so the result shares them with the list.
     */
    private JSONArray toJsonArray(List<Data> dataList) {
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray();
            for (Data data : dataList) {
                jsonArray.put(data.json);
            }
        } catch (Exception jse) {
            Logger.error(TAG,"JsonException in convertListDataToJsonArray : " + jse.getMessage());
        }
        return jsonArray;
    }

    /**
     * Joins parts 0..currentIndex with dots and keeps the brackets: parts a, b[selected], c at
     * index 1 give "a.b[selected]".
     */
    private String joinPath(String[] parts, int currentIndex) {
        String keyPath = "";
        for (int j = 0; j <= currentIndex; j++) {
            keyPath += parts[j];
            if (j != currentIndex)
                keyPath = keyPath + ".";
        }
        return keyPath;
    }

    /**
     * Reverses the caller's list in place, then nests the current json inside each key, innermost
     * first. Keys a and b[] give {"b":[json]} and then {"a":{"b":[json]}}; a "[]" key wraps in a
     * one-element array. Empty keys are skipped.
     */
    public void wrapKeys(List<String> keys) {
        if (keys == null || keys.isEmpty())
            return;
        Collections.reverse(keys);
        for (String key : keys) {
            if (!key.isEmpty()) {
                JSONObject temp = new JSONObject();
                try {
                    if (key.contains("[]")) {
                        JSONArray array = new JSONArray();
                        array.put(json);
                        temp.put(key.replace("[]", ""), array);
                    } else {
                        temp.put(key, json);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // json is replaced each round so the next key wraps the result built so far.
                json = temp;
            }
        }
    }

    /**
     * Splits a dot path into keys for wrapKeys; "a.b[]" turns {"x":1} into {"a":{"b":[{"x":1}]}}.
     */
    public void wrapPath(String key) {
        if (!key.isEmpty()) {
            String[] parts = key.split("\\.");
            List<String> keys = new ArrayList<>(Arrays.asList(parts));
            wrapKeys(keys);
        }
    }

    /**
     * True for JSON null and for any value whose text is "null" in any case, such as the string
     * "NULL". A missing key makes get throw and returns false, while a null json returns true.
     */
    public boolean isNullValue(String key){
        if (json == null) {
            return true;
        }
        try {
            Object val = json.get(key);
            if (val == JSONObject.NULL)
                return true;

            return val.toString().equalsIgnoreCase("null");
        } catch (JSONException e) {
            Logger.error(TAG, "JSONException = " + e.getMessage());
            return false;
        }
    }

    public void remove(String key) {
        try {
            if (json == null) {
                return;
            }
            json.remove(key);
        } catch (JsonException2 e) {

        }
    }

    /**
     * Merges with mergeInArray set, so arrays present on both sides are concatenated.
     */
    public boolean merge(Data templateData) {
        try {
            return deepMerge(templateData, true);
        } catch (JsonException2 e) {
            return false;
        }
    }

    /**
     * Merges source into this object in place. Keys absent here are copied by reference, nested
     * objects merge recursively through the shared child from getData, and scalars overwrite. If
     * the value here is not an object, getData returns null and the source object is dropped. If
     * the value here is not an array, getJSONArray throws and the result is false; keys merged
     * before that stay merged.
     */
    public boolean deepMerge(Data source, boolean mergeInArray) {
        try {
            for (Iterator<String> it = source.json.keys(); it.hasNext(); ) {
                String key = it.next();
                Object sourceVal = source.json.get(key);
                if (!json.has(key)){
                    json.put(key, sourceVal);
                }else{
                    if (sourceVal instanceof  JSONObject){
                        JSONObject sourceObj = (JSONObject) sourceVal;
                        Data data = getData(key);
                        if (data != null)
                            data.deepMerge(new Data(sourceObj), mergeInArray);

                    }else if (sourceVal instanceof JSONArray){
                        JSONArray sourceObj = (JSONArray) sourceVal;
                        if (mergeInArray){
                            for (int i = 0; i < sourceObj.length(); i++) {
                                json.getJSONArray(key).put(sourceObj.get(i));
                            }

                        }else{
                            // Deduplicates by text against the original target only. Target [1,2]
                            // and source [2,3] give [1,2,3], while source [3,3] adds both 3s. With
                            // mergeInArray set, [1,2] plus [2,3] gives [1,2,2,3].
                            JSONArray targetArray = json.getJSONArray(key);
                            Set<String> targetArrayValues = new HashSet<>();
                            for (int i = 0; i < targetArray.length(); i++) {
                                targetArrayValues.add(targetArray.get(i).toString());
                            }
                            for (int i = 0; i < sourceObj.length(); i++) {
                                if (!targetArrayValues.contains(sourceObj.get(i).toString())){
                                    json.getJSONArray(key).put(sourceObj.get(i));
                                }
                            }
                        }
                    }
                    else //Not an object
                        json.put(key, sourceVal);
                }
            }
        } catch (JSONException e) {
            Logger.error(TAG, "Error on deepMerge : " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Like deepMerge, but an array from source replaces the one here wholesale instead of being
     * added to it.
     */
    public boolean deepReplace(Data source) {
        try {
            for (Iterator<String> it = source.json.keys(); it.hasNext(); ) {
                String key = it.next();
                Object sourceVal = source.json.get(key);
                if (!json.has(key)){
                    json.put(key, sourceVal);
                }else{
                    if (sourceVal instanceof  JSONObject){
                        JSONObject sourceObj = (JSONObject) sourceVal;
                        Data data = getData(key);
                        if (data != null)
                            data.deepReplace(new Data(sourceObj));
                    }else if (sourceVal instanceof JSONArray){
                        JSONArray sourceObj = (JSONArray) sourceVal;
                        json.put(key, sourceObj);
                    }
                    else //Not an object
                        json.put(key, sourceVal);
                }
            }
        } catch (JSONException e) {
            Logger.error(TAG, "Error on deepReplace : " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * The Data list under the fixed key "children", as built by getDataList.
     */
    public List<Data> getChildren() {
        try {
            return getDataList("children");
        } catch (JsonException2 e) {
            return null;
        }
    }

    /**
     * A missing key passes the literal "NOTSET" to GradientBuilder together with key2.
     */
    public GradientBuilder getStyle(String key, String key2) {
        try {
            if (json == null) {
                return null;
            }
            return new GradientBuilder(json.optString(key, "NOTSET"), key2);
        } catch (JsonException2 e) {
            return null;
        }
    }

    /**
     * Returns the elements of the array that the path ends at, as Data sharing the stored objects.
     * A missing segment, an empty "[selected]" lookup, or a path ending on an object gives an
     * empty list. "items[2]" still returns the whole items array, because a trailing index only
     * marks the target.
     */
    public List<Data> getDataListAtPath(String path) {
        ArrayList<Data> dataList = new ArrayList<>();
        if (json == null)
            return dataList;
        try {
            String[] parts = path.split("\\.");
            JSONObject current = json;
            int jsonArrayIndex = 0;
            for (int i = 0; i < parts.length; i++) {
                String key = parts[i];
                if (key.contains("[")) {
                    String arrayIndex = key.substring(key.indexOf('[') + 1, key.length() - 1);
                    key = key.substring(0, key.indexOf('['));
                    if (!TemplateUtils.isNumeric(arrayIndex) && arrayIndex.equalsIgnoreCase("selected")) {
                        String keyPath = joinPath(parts, i);
                        arrayIndex = ValueStore.getInstance().getValueString(keyPath);
                        if (TextUtils.isEmpty(arrayIndex))
                            return dataList;
                    }
                    if (TemplateUtils.isNumeric(arrayIndex))
                        jsonArrayIndex = Integer.parseInt(arrayIndex);
                }
                if (!current.has(key))
                    return dataList;
                if (current.get(key) instanceof JSONObject) {
                    current = (JSONObject) current.get(key);
                } else if (current.get(key) instanceof JSONArray) {
                    JSONArray array = current.getJSONArray(key);
                    String last = parts[parts.length - 1];
                    String lastWithoutSquareBraces = "";
                    if (last.contains("[")) {
                        Matcher matcher = Pattern.compile("\\[[0-9]*\\]$").matcher(last);
                        if (matcher.find()) {
                            lastWithoutSquareBraces = last.replace(matcher.group(0), "");
                        }
                    }
                    if ((path.matches(".*\\[[0-9]*\\]$") && lastWithoutSquareBraces.equals(key)) || key.equals(last)) {
                        // Rewraps the bare array so getDataList does the conversion; non-object
                        // elements become Data with a null json.
                        return new Data("listData", array).getDataList("listData");
                    }
                    // An intermediate array is entered at the carried index; a bad index throws
                    // and is swallowed, and the result stays empty.
                    current = array.getJSONObject(jsonArrayIndex);
                }
            }
        } catch (JSONException e) {

        }
        return dataList;
    }

    /**
     * The value must be a number or numeric text, since Float.parseFloat throws on anything else.
     * A missing key, or a null json (through getStringOr's null), gives 0.
     */
    public float getFloat(String key) {
        String value = getStringOr(key, "");
        if (!TextUtils.isEmpty(value)) {
            return Float.parseFloat(value);
        }
        return 0.0f;
    }

    /** The colour under key, or defaultColor (a name or "#" hex) when it is missing or bad. */
    public ColorValue getColor(String key, String defaultColor) {
        // A null json gives null rather than the default colour.
        if (json == null) {
            return null;
        }
        return new ColorValue(json.optString(key, "NOTSET"), defaultColor);
    }

    /**
     * Returns null when the key itself is empty or is named "Transparent" in any case; the check
     * is on the key, not on the stored value. A missing key passes "NOTSET".
     */
    public ColorValue getColor(String key) {
        if (json == null) {
            return null;
        }
        if (TextUtils.isEmpty(key) || key.equalsIgnoreCase("Transparent")) {
            return null;
        }
        return new ColorValue(json.optString(key, "NOTSET"));
    }

    /**
     * Returns null, not text, when json is null.
     */
    @Override
    public String toString() {
        if (this.json == null) {
            return null;
        }
        return json.toString();
    }

    /**
     * Like getValueAsString, but objects and arrays come back as JSON text, and a missing segment
     * at any depth is skipped, not just the first. jsonArrayIndex starts at -1, so an array
     * reached without an index returns whole. With {"a":{"b":{"c":1}}}, "a.b" returns {"c":1}.
     */
    public  String getJsonString(String path) {
        if (json == null)
            return "";
        try {
            String[] parts = path.split("\\.");
            JSONObject current = json;
            String lastKey = "";
            int jsonArrayIndex = -1;
            for (int i = 0; i < parts.length; i++) {
                String key = parts[i];
                if (key.contains("[")) {
                    String arrayIndex = key.substring(key.indexOf('[') + 1, key.length() - 1);
                    key = key.substring(0, key.indexOf('['));
                    if (!TemplateUtils.isNumeric(arrayIndex) && arrayIndex.equalsIgnoreCase("selected")) {
                        String keyPath = joinPath(parts, i);
                        arrayIndex = ValueStore.getInstance().getValueString(keyPath);
                        if (TextUtils.isEmpty(arrayIndex))
                            return "";
                    }
                    if (TemplateUtils.isNumeric(arrayIndex))
                        jsonArrayIndex = Integer.parseInt(arrayIndex);
                }
                if (current.has(key)) {
                    // only keys that exist become the key read after the loop
                    lastKey = key;
                    if (current.get(key) instanceof JSONObject) {
                        current = (JSONObject) current.get(key);
                        if (i + 1 == parts.length) {
                            return current.toString();
                        }
                    } else if(current.get(key) instanceof JSONArray) {
                        JSONArray array = current.getJSONArray(key);
                        String last = parts[parts.length - 1];
                        String lastWithoutSquareBraces = "";
                        if (last.contains("[")) {
                            Matcher matcher = Pattern.compile("\\[[0-9]*\\]$").matcher(last);
                            if (matcher.find()) {
                                lastWithoutSquareBraces = last.replace(matcher.group(0), "");
                            }
                        }
                        if ((path.matches(".*\\[[0-9]*\\]$") && lastWithoutSquareBraces.equals(key)) || key.equals(last)) {
                            // With no index seen, or when the key equals the whole last segment,
                            // the entire array's text is returned. The cases after it pick one
                            // element by the type of element 0.
                            if (jsonArrayIndex < 0 || key.equals(last)) return array.toString();
                            else if (array.length() > 0 && array.get(0) instanceof JSONObject) {
                                return array.getJSONObject(jsonArrayIndex).toString();
                            } else if (array.length() > 0 && array.get(0) instanceof String ) {
                                // String elements come back raw, without the quote escaping
                                // applied to String values elsewhere.
                                return array.getString(jsonArrayIndex);
                            } else if (array.length() > 0) {
                                return String.valueOf(array.get(jsonArrayIndex));
                            }
                        } else {
                            current = array.getJSONObject(jsonArrayIndex);
                        }
                    } else if(current.get(key) instanceof String) {
                        String returnValue = (String) current.get(key);
                        returnValue = returnValue.replaceAll("\"", "\\\\\"");
                        return returnValue;
                    }
                }
            }

            // Reached when the last matched key held a scalar other than a String, or when later
            // segments were skipped. Doubles get the same whole-number trimming as
            // getValueAsString.
            if (current.get(lastKey) == null) {
                return "";
            } else if (current.get(lastKey) instanceof String) {
                String returnValue = (String) current.get(lastKey);
                returnValue = returnValue.replaceAll("\"", "\\\\\""); //this is to replace any quotes in the returned string with escaped quotes for string handling
                return returnValue;
            }else if (current.get(lastKey) instanceof Double) {
                Double element = (Double) current.get(lastKey);
                if (element != Math.floor(element) || Double.isInfinite(element)) {
                    return String.valueOf(element);
                } else {
                    return String.valueOf(element.intValue());
                }
            }
            return String.valueOf(current.get(lastKey));
        } catch (JSONException ignored) {

        }
        return "";
    }

    /**
     * Key format "state.seg1...valueName": the first segment picks a Data from DataStore, and the
     * rest walk into it. For "profile.address.city" the walk steps into address, creating it when
     * missing, then puts city. A Data value is stored by reference; any other value must be a
     * String for the cast. A key without a dot after its first character does nothing.
     */
    public static void setNestedValue(String key, Object value) {
        try {
            List<Data> list = null;
            Data previousData = null;
            Data data;
            String[] names;
            int index = 0;
            String name = "";
            int firstIndex = key.indexOf('.');
            int lastIndex = key.lastIndexOf('.');
            if (firstIndex > 0) {
                String stateName = key.substring(0, firstIndex);
                String valueName = key.substring(lastIndex + 1);
                String keyPathNames = key.substring(firstIndex + 1);
                names = keyPathNames.split("\\.");
                // The Data returned here is changed in place; when it is null every step is
                // skipped and nothing is written.
                data = DataStore.getInstance().getData(stateName);
                previousData = data;
                int length = names.length;
                String subPathName;
                int i = 0;
                while (i < length) {
                    subPathName = names[i];
                    if (previousData != null) {
                        // Missing plain segments get an empty object before stepping in; bracketed
                        // segments must already exist.
                        if (!subPathName.endsWith("]") && !previousData.has(subPathName)) {
                            previousData.putData(subPathName, new Data());
                        }
                        // valueName is the last segment, so this always matches on the final step.
                        // A final segment like "list[2]" is therefore written under that literal
                        // text, brackets included.
                        if (index == names.length - 1 && subPathName.equals(valueName)) {
                            if (value instanceof Data) {
                                previousData.putData(valueName, (Data) value);
                            } else {
                                previousData.putString(valueName, (String) value);
                            }
                        } else if (subPathName.endsWith("]")) {
                            name = subPathName.substring(0, subPathName.indexOf('['));
                            String indexName = subPathName.substring(subPathName.indexOf('[') + 1, subPathName.indexOf(']'));
                            list = previousData.getDataList(name);
                            // getDataList shares the stored element objects, so writes reach the
                            // array in the DataStore entry.
                            previousData = list.get(Integer.parseInt(indexName));
                        } else {
                            // A non-object child gives null here, and the remaining segments are
                            // then skipped.
                            previousData = previousData.getData(subPathName);
                        }
                    }
                    index++;
                    i++;
                }
            }
        }catch (JsonException2 e){

        }
    }


    /**
     * Same walk as setNestedValue, but the final key receives a list.
     */
    public static void setNestedList(String key, List<Data> value) {
        List<Data> list = null;
        Data previousData = null;
        Data data;
        String[] names;
        int index = 0;
        String name = "";
        int firstIndex = key.indexOf('.');
        int lastIndex = key.lastIndexOf('.');
        if (firstIndex > 0) {
            String stateName = key.substring(0, firstIndex);
            String valueName = key.substring(lastIndex + 1);
            String keyPathNames = key.substring(firstIndex + 1);
            names = keyPathNames.split("\\.");
            data = DataStore.getInstance().getData(stateName);
            previousData = data;
            int length = names.length;
            String subPathName;
            int i = 0;
            while (i < length) {
                subPathName = names[i];
                if (previousData != null) {
                    if (!subPathName.endsWith("]") && !previousData.has(subPathName)) {
                        previousData.putData(subPathName, new Data());
                    }
                    if (index == names.length - 1 && subPathName.equals(valueName)) {
                        // Removing first matters because putDataList appends to an existing array;
                        // afterwards the key holds exactly the given list.
                        previousData.remove(subPathName);
                        previousData.putDataList(valueName, value);
                    } else if (subPathName.endsWith("]")) {
                        name = subPathName.substring(0, subPathName.indexOf('['));
                        String indexName = subPathName.substring(subPathName.indexOf('[') + 1, subPathName.indexOf(']'));
                        list = previousData.getDataList(name);
                        previousData = list.get(Integer.parseInt(indexName));
                    } else {
                        previousData = previousData.getData(subPathName);
                    }
                }
                index++;
                i++;
            }
        }
    }

    /**
     * Wraps whatever getDataList returns, including null when json is null.
     */
    public DataList getListWrapper(String key) {
        try{
            return new DataList(getDataList(key));
        } catch (JsonException2 e) {
            return null;
        }
    }
}
