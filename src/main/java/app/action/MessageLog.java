/*
 * Collects appended strings into one static in-memory list, shared by all callers, that is never
 * read here.
 */
package app.action;

import java.util.ArrayList;

public class MessageLog {
    private static ArrayList<String> messages;

    static {
        try {
            messages = new ArrayList();
        } catch (LogException e) {
        }
    }

    public static void append(String msg) {
        try {
            messages.add(msg);
        } catch (LogException e) {
        }
    }
}
