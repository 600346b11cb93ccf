// Stand-in for the Salesforce Marketing Cloud SDK (not served by the registries here): the device
// registration, a contact key and attributes changed through an editor. With delayed registration
// the device counts as registered only once a contact key is committed.
package com.salesforce.marketingcloud.registration;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class RegistrationManager {

    private final boolean delayUntilContactKey;
    private String contactKey;
    private final Map<String, String> attributes = new HashMap<>();

    public RegistrationManager(boolean delayUntilContactKey) {
        this.delayUntilContactKey = delayUntilContactKey;
    }

    public Editor edit() {
        return new Editor();
    }

    public synchronized String getContactKey() {
        return contactKey;
    }

    public synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("contactKey", contactKey != null ? contactKey : JSONObject.NULL);
        json.put("attributes", new JSONObject(attributes));
        json.put("registered", !delayUntilContactKey || contactKey != null);
        return json;
    }

    public class Editor {

        private String newContactKey;
        private final Map<String, String> newAttributes = new HashMap<>();

        public Editor setContactKey(String key) {
            newContactKey = key;
            return this;
        }

        public Editor setAttribute(String key, String value) {
            newAttributes.put(key, value);
            return this;
        }

        /** Applies the edits; false when the contact key given is empty. */
        public boolean commit() {
            synchronized (RegistrationManager.this) {
                if (newContactKey != null) {
                    if (newContactKey.isEmpty()) {
                        return false;
                    }
                    contactKey = newContactKey;
                }
                attributes.putAll(newAttributes);
                return true;
            }
        }
    }
}
