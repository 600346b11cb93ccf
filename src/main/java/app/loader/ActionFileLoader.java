package app.loader;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;

import app.action2.Data;
import app.data.TemplateUtils;

/**
 * Helpers for actions whose definitions live in their own asset file (the ZipLine actions): the
 * definition lookup, command matching, and the request params put into the action's load data.
 */
public final class ActionFileLoader {

    private ActionFileLoader() {
    }

    /** The definition of actionName in the asset fileName (an object keyed by action name). */
    public static Data loadFromFile(String actionName, String fileName, Context context) {
        Data definitions = new Data(TemplateUtils.readAssetFile(fileName, context));
        Data definition = definitions.getData(actionName);
        if (definition == null) {
            definition = definitions.getData(actionName.toUpperCase(Locale.ROOT));
        }
        return definition != null ? definition : new Data();
    }

    /** Case-insensitive; a null command matches nothing. */
    public static boolean matchesCommand(String command, String name) {
        return command != null && command.equalsIgnoreCase(name);
    }

    /**
     * Puts value (text or Data) under key in the group (e.g. "postParams") of the load data,
     * creating the group when absent. A null text removes the key.
     */
    public static void putParam(Data loadData, String group, String key, Object value) {
        Data params = loadData.getData(group);
        if (params == null) {
            params = new Data();
            loadData.putData(group, params);
        }
        if (value instanceof Data) {
            params.putData(key, (Data) value);
        } else {
            params.putString(key, value != null ? value.toString() : null);
        }
    }

    /** The device's first non-loopback address, IPv4 or IPv6 as asked; "" when there is none. */
    public static String getIpAddress(boolean useIPv4) {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return "";
            }
            for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address.isLoopbackAddress() || (address instanceof Inet4Address) != useIPv4) {
                        continue;
                    }
                    String text = address.getHostAddress();
                    int zone = text.indexOf('%');
                    return zone < 0 ? text : text.substring(0, zone);
                }
            }
        } catch (SocketException e) {
            return "";
        }
        return "";
    }
}
