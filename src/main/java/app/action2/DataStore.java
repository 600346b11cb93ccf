/*
 * Holds named Data containers for the whole process in a static in-memory cache, and writes each
 * one according to a storage mode. With "persist" it goes to the default SharedPreferences, with
 * "secure" to ZipStorage, and with "no" or "page" it stays only in memory. Reads try the cache,
 * then the preferences, then secure storage, and record the first source that has the key.
 * putCache sends a local DATA_CHANGED broadcast for each changed container, or queues the name
 * while broadcasts are off. init must run first, because most methods need its context; it also
 * rebuilds the launch counters and install data in "SystemData". Dotted paths such as "Root.a.b"
 * load the root container and read the rest of the path inside it.
 */
package app.action2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.quaridor.ccmd.ui.AppActionHelper;
import com.quaridor.shellfleet.R;

import app.action.ViewUtils;
import app.data.DataUtil;
import app.data.TemplateUtils;
import app.location3.LocationPermissionManager;
import app.location3.LocationPermissionsDataManager;
import app.log.Logger;
import app.storage.ZipStorage;
import app.tracking.InitFailure;
import io.github.g00fy2.versioncompare.Version;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class DataStore {

    /**
     * Set by init; preference and storage calls need it to be non-null.
     */
    private Context       context;
    private ZipStorage    storage;
    /**
     * These flags let the logged-in counters rise at most once per init.
     */
    private boolean       loggedInCounted = false;
    private boolean       launchCounted   = false;

    private boolean       broadcastsEnabled = false;
    /**
     * Names queued while broadcasts are off; enableBroadcasts replays them newest first, and a
     * name queued twice is sent twice.
     */
    private Stack<String> pendingBroadcasts = new Stack<>();

    private static final String TAG = "b0";

    /**
     * May hold null values (see invalidate); a key mapped to null makes getData return null
     * without reading storage.
     */
    private static Map<String, Data> cache;
    /**
     * The first mode recorded for a key sticks. A later put with another mode still writes using
     * that mode, but does not change the record, so putDefault keeps using the first one.
     */
    private static Map<String, String> storageModes;

    static {
        cache = new HashMap<>();
        storageModes = new HashMap<>();
    }


    /**
     * Holder class: the instance is created on the first getInstance call, and class loading makes
     * that thread-safe.
     */
    private static class InstanceHolder {
        public static final DataStore INSTANCE = new DataStore();
    }

    public static DataStore getInstance() {
        return DataStore.InstanceHolder.INSTANCE;
    }

    /**
     * Clearing the cache first makes the SystemData steps below reload from storage. Each step
     * reads SystemData, changes it and writes it back, so they run one after another. Names queued
     * during init are dropped at the end.
     */
    public void init(Context context) {

        this.context = context;
        cache.clear();

        this.loggedInCounted = false;
        this.launchCounted   = false;

        updateSystemData();
        recordAppInstall();
        incrementLoggedInLaunchCount();

        loadDefaultLaunchActions(context);

        pendingBroadcasts.clear();
    }

    private void updateSystemData() {

        Data systemData = getData("SystemData");
        if (systemData == null) {

            // Device fields are set only when SystemData is first created; the OS version is
            // refreshed on every init.
            systemData = new Data("{}");
            systemData.putString("os", "android");
            systemData.putString("deviceModel", Build.MODEL);
            systemData.putString("appName", AppActionHelper.getAppLabel(context));

        }
        systemData.putString("osVersion", Build.VERSION.RELEASE);

        updateLaunchCounts(systemData);
        put("SystemData", systemData, "persist");
        LocationPermissionsDataManager.migratePermissionFlags(context);

    }


    /**
     * Example: stored appVersion "1.0.0" and current "1.2.0" reset both counters to 1. With the
     * same version, a launchCount of 4 becomes 5, and the logged-in count rises only if
     * credentials exist and it has not been counted since init. A missing appVersion counts as
     * "1.0.0".
     */
    private void updateLaunchCounts(Data systemData) {

        int    launchCount           = systemData.getInt("appLaunchCountPerVersion", 0);
        int    loggedInLaunchCount   = systemData.getInt("loggedInAppLaunchCountPerVersion", 0);
        Version appVersion           = new Version(systemData.getStringOr("appVersion", "1.0.0"));
        String  currentAppVersionStr = context.getString(R.string.version_name_string);

        // a newer app version restarts the per-version counters
        if (appVersion.isLowerThan(currentAppVersionStr)) {
            launchCount = 1;
            loggedInLaunchCount = 1;
        } else {
            launchCount++;

            if (ViewUtils.hasCredentials() && !launchCounted) {
                loggedInLaunchCount++;
                launchCounted = true;
            }
        }

        systemData.putInt("appLaunchCountPerVersion", launchCount);
        systemData.putInt("loggedInAppLaunchCountPerVersion", loggedInLaunchCount);
        systemData.putString("appVersion", currentAppVersionStr);
    }


    //Update in memory will not write to storage
    public void putInMemory(String key, Data value) {

        // Records mode "no" only for a key with no mode yet. Unlike putCache, this sends no change
        // broadcast.
        if (!storageModes.containsKey(key)) {
            storageModes.put(key, "no");
        }

        cache.put(key, value);
    }

    //Update in memory will write to storage based on the persist value, if persist value has never been defined will use no
    public void putDefault(String key, Data value) {

        String mode = "no";

        if (storageModes.containsKey(key)) {
            mode = storageModes.get(key);
        }

        put(key, value, mode);
    }

    private void loadDefaultLaunchActions(Context context) {

        // Without the asset nothing is seeded.
        if(!DataUtil.helper.assetExists(context, "Default_App_Launch_Actions.json")) {
            return;
        }

        String assetKey = "AppLaunchActionsData";

        Data appLaunchActionData = loadPersisted(assetKey);

        // Stored launch actions take priority; the asset is used only when nothing, or an empty
        // container, is stored.
        if(appLaunchActionData == null || appLaunchActionData.isEmpty()){
            appLaunchActionData = new Data(TemplateUtils.readAssetFile("Default_App_Launch_Actions.json", this.context));
            if(!appLaunchActionData.isEmpty()) {
                put(assetKey, appLaunchActionData, "persist");
            }
        }
    }

    /**
     * Order: record the mode, then cache and notify, then write. "page" keys are only listed for
     * clearPageKeys; "no" and unknown modes are kept in memory only. A null value is cached as
     * null and sends no broadcast.
     */
    public void put(String key, Data plainTextData, String storage) {
        try {

            if (!storageModes.containsKey(key)) {
                storageModes.put(key, storage);
            }

            putCache(key, plainTextData);
            switch (storage) {
                case "secure": writeSecure(key, plainTextData);
                    break;
                case "persist": writePersistent(key, plainTextData);
                    break;
                case "page": pageKeys.add(key);
                    break;
            }

        } catch (DataStoreException e) {
        }
    }

    /**
     * After this, change notifications are queued instead of sent.
     */
    public void disableBroadcasts() {
        try {

            broadcastsEnabled = false;

        } catch (DataStoreException e) {
        }
    }

    public void enableBroadcasts() {

        try {

        broadcastsEnabled = true;
        while (!pendingBroadcasts.isEmpty()) {
            notifyDataChanged(this.context, pendingBroadcasts.pop());
        }

        } catch (DataStoreException e) {
        }
    }

    private void notifyDataChanged(Context context, String name) {

        // Names containing "Internal_" are never broadcast or queued.
        if (name.contains("Internal_")) {
            return;
        }

        if (name.equalsIgnoreCase("Internal_LocalMessageState")) {
            return;
        }

        if (broadcastsEnabled) {
            Intent intent = new Intent("com.quaridor.ccmd.data.action.DATA_CHANGED");
            intent.putExtra("dataContainer", name);
            // A local broadcast stays inside the app process; the "dataContainer" extra carries
            // the container name.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else {
            pendingBroadcasts.push(name);
        }

    }

    public void putCache(String key, Data value) {

        cache.put(key, value);
        if (value != null) {
            notifyDataChanged(this.context, key);
        }
    }

    private void writePersistent(String key, Data encryptMe) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.context);
        SharedPreferences.Editor editor = sharedPref.edit();

        if (encryptMe != null) {
            // Stored as the Data's string form, one preference per key; apply writes in the
            // background. A null string removes the preference.
            editor.putString(key, encryptMe.toString());
        } else {
            editor.putString(key, null);
        }
        editor.apply();
    }

    private void writeSecure(String key, Data encryptMe) {
        try {

            String plainText = encryptMe != null ? encryptMe.toString() : null;
            this.getStorage(this.context).putSecure(key, plainText);

        } catch (DataStoreException e) {
        }
    }

    /**
     * Only put adds keys, and nothing removes them, so clearPageKeys keeps clearing a key on every
     * call once it has been put as "page".
     */
    private static HashSet<String> pageKeys = new HashSet<>();


    /**
     * A key found in storage is cached. If it has no recorded mode, it gets "persist" or "secure"
     * depending on where it was found.
     */
    public Data getData(String key) {

        try {

            Data returnMe;

            if (cache.containsKey(key)) {
                returnMe = cache.get(key);
                return returnMe;

            } else {

                returnMe = loadPersisted(key);

                if (!storageModes.containsKey(key) && returnMe != null) {
                    storageModes.put(key, "persist");
                }

                if (returnMe == null) {
                    returnMe = loadSecure(key);

                    if (!storageModes.containsKey(key) && returnMe != null) {
                        storageModes.put(key, "secure");
                    }
                }

                if (returnMe != null) {
                    cache.put(key, returnMe);
                    return returnMe;
                }
            }

        } catch (DataStoreException e) {
        }

        return null;
    }

    /**
     * Returns the live static map, so callers' changes affect every reader.
     */
    public Map<String, Data> getCache() {
        return cache;
    }

    public void clearCache() {

        try {

            cache.clear();

        } catch (DataStoreException e) {
        }
    }

    /**
     * Drops page containers from memory only and sends no broadcast.
     */
    public void clearPageKeys() {
        for (String key : pageKeys) {
            this.removeCache(key);
        }
    }

    /**
     * Builds a reordered copy of the list at listPath and stores it as internalDataKey plus the
     * root name with mode "no", leaving the root container as it was. Example: listPath
     * "Gallery.items", idKey "id", old ids "a","b", itemIds ["B","x"] gives [old item b, {id:"x",
     * image:"", name:"x"}]. Ids match without regard to case. An empty old list stores an empty
     * list and still returns true.
     */
    public boolean updateListItems(String internalDataKey, String listPath, String idKey, ArrayList<String> itemIds) {

        if(TextUtils.isEmpty(listPath)) {
            return false;
        }

        String rootContainer = listPath.split("\\.")[0];
        Data rootData = getData(rootContainer);

        if(rootData == null) {
            return false;
        }

        if(TextUtils.isEmpty(internalDataKey) || TextUtils.isEmpty(idKey)) {
            return false;
        }

        if(itemIds.size() == 0) {
            return false;
        }

        List<Data> newList = new ArrayList<>();
        // Without a dot, indexOf gives -1, so the whole listPath is used as the inner path.
        List<Data> oldList = rootData.getDataListAtPath(listPath.substring(listPath.indexOf('.') + 1));
        Map<String, Data> oldMap  = new HashMap<>();

        for(Data item : oldList) {
            // If two old items share an id, the later one wins.
            oldMap.put(item.getValueAsString(idKey).toUpperCase(), item);
        }

        if(itemIds.size() > 0 && oldList.size() > 0) {

            for (String id : itemIds) {

                if (oldMap.containsKey(id.toUpperCase())) {
                    newList.add(oldMap.get(id.toUpperCase()));
                } else {
                    // An empty id adds a placeholder whose fields are all blank.
                    if(id.equalsIgnoreCase("")){
                        Data emptyImage = new Data();
                        emptyImage.putString("id", "");
                        emptyImage.putString("image", "");
                        emptyImage.putString("name", "");
                        newList.add(emptyImage);
                    }else {
                        Data newImage = new Data();
                        newImage.putString("id", id);
                        newImage.putString("image", "");
                        newImage.putString("name", id);
                        newList.add(newImage);
                    }
                }
            }
        }

        String internalKey = internalDataKey + rootContainer;
        // Copied through its string form so the new list does not change the cached root
        // container.
        Data putMe = new Data(rootData.toString());
        putMe.setListAtPath(listPath, newList);
        put(internalKey, putMe, "no");

        return true;
    }

    public List<Data> getList(String path) {

        List<Data> returnMe = new ArrayList<>();

        if (TextUtils.isEmpty(path)) {
            return returnMe;
        }

        // "${selected}" is expanded by ValueStore before the root name is taken.
        if (path.contains("${selected}")) {
            path = ValueStore.getInstance().expandSelected(path);
        }

        String rootPath = path.split("\\.")[0];
        Data data = this.getData(rootPath);
        if (data != null) {
            return data.getDataListAtPath(path.substring(path.indexOf('.') + 1));
        }

        return returnMe;
    }

    public String getValue(String path) {

        if (TextUtils.isEmpty(path)) {
            return "";
        }

        if (path.contains("${selected}")) {
            path = ValueStore.getInstance().expandSelected(path);
        }

        String rootPath = path.split("\\.")[0];
        String remainder = path.substring(path.indexOf(".") + 1);

        // Roots starting with "SessionData" are read from the session entries rather than from a
        // container.
        if (rootPath.startsWith("SessionData")) {
            return popSessionValue(remainder);
        }

        Data data = getData(rootPath);
        if (data != null) {
            return data.getValueAsString(path);
        }

        return "";
    }

    public String getPermissionState(String permission) {

        switch(permission) {
            case "location":
                // State values come back as strings: a status value, or "1"/"0" for the boolean
                // checks; an unknown name gives "".
                return "" + LocationPermissionManager.INSTANCE.getLocationPermissionStatus(context);

            case "isPrecise":
                return LocationPermissionManager.INSTANCE.isLocationPermissionGrantedFine(context) ? "1" : "0";

            case "isAppTrackingAllowed":
                return InitFailure.isTrackingAllowed(context) ? "1" : "0";
        }
        return "";
    }

    /**
     * Checks the cache first, then preferences. It caches what it loads but, unlike getData,
     * records no storage mode.
     */
    public Data loadPersisted(String key) {

        Data returnMe;

        if (cache.containsKey(key)) {
            returnMe = cache.get(key);
            return returnMe;
        } else {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.context);
            returnMe = new Data(sharedPref.getString(key, null));

            if (returnMe.toString() != null) {
                cache.put(key, returnMe);
                return returnMe;
            }
        }

        return null;
    }

    public Data getProjectData(Data projectData) {
        Data returnMe = new Data();
        // With no argument it uses the "ContentRepoData" container; an empty Data is returned when
        // no "projectData" is found.
        if (projectData == null) {
            projectData = this.getData("ContentRepoData");
        }

        if (projectData != null && projectData.has("projectData")) {
            returnMe = projectData.getData("projectData");
        }

        return returnMe;
    }

    public Data loadSecure(String key) {

        try {

            Data returnMe;

            if (cache.containsKey(key)) {
                returnMe = cache.get(key);
                return returnMe;
            } else {
                // "" is the default passed to secure storage for a missing key.
                String cypher = this.getStorage(this.context).getSecure(key, "");
                returnMe = new Data(cypher);

                if (returnMe.toString() != null) {
                    cache.put(key, returnMe);
                    return returnMe;
                }
            }

        } catch (DataStoreException e) {
        }


        return null;
    }

    /**
     * Created once; the context passed on later calls is ignored.
     */
    public ZipStorage getStorage(Context context) {
        if (storage == null) {
            storage = new ZipStorage(context);
        }

        return storage;
    }


    /**
     * Entries in "Internal_SessionData" hold a "value" and may hold an "expiry". An expired entry
     * is removed, the container is re-put with mode "no" (which sends no broadcast because of its
     * name), and "" is returned. An unexpired entry stays in place.
     */
    public String popSessionValue(String key) {
        String      returnMe     = "";
        String      temp         = "Internal_SessionData";
        DataStore   store        = DataStore.getInstance();
        Data        sessionData  = store.getData(temp);
        if (sessionData == null) {
            return returnMe;
        }

        Data temporaryData = sessionData.getData(key);
        if (temporaryData == null) {
            return returnMe;
        }

        if(DataStore.getInstance().isExpired(temporaryData)) {
            sessionData.remove(key);
            store = DataStore.getInstance();
            store.put("Internal_SessionData", sessionData, "no");
            return "";
        }

        returnMe = temporaryData.getString("value");

        return returnMe;
    }

    /**
     * "expiry" is epoch milliseconds as text. Example: expiry "1000" with any later current time
     * gives true. Null data or an empty expiry gives false, and a non-numeric expiry throws
     * NumberFormatException.
     */
    public boolean isExpired(Data data) {

        if(TextUtils.isEmpty(data != null ? data.getString("expiry") : "")) {
            return false;
        }

        String expiryDate = data.getString("expiry");
        Date now = new Date();
        long liveUntil = Long.parseLong(expiryDate);

        return now.getTime() >= liveUntil;
    }

    public Data getSystemDataWithNow() {
        Data returnMe = getData("SystemData");
        if(returnMe == null) {
            returnMe = new Data();
        }
        // Changes the cached SystemData in place, so the next persisted put of SystemData also
        // saves "now".
        returnMe.putString("now", new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss").format(new Date()));

        return returnMe;
    }

    /**
     * A running total across versions, unlike the per-version counter; a missing value starts at
     * 0.
     */
    public void incrementLoggedInLaunchCount() {

        Data systemData = getData("SystemData");
        if(systemData == null) {
            systemData = new Data();
        }

        String temp = systemData.getString("loggedInAppLaunchCount");
        temp = TextUtils.isEmpty(temp) ? "0" : temp;

        int loggedInLaunchCount = Integer.parseInt(temp);

        if (ViewUtils.hasCredentials() && !loggedInCounted) {
            loggedInLaunchCount++;
            loggedInCounted = true;
        }

        systemData.putInt("loggedInAppLaunchCount", loggedInLaunchCount);

        put("SystemData", systemData, "persist");
    }

    public void removePreference(String key) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(key);
        // commit writes right away; the cached copy is not removed.
        editor.commit();
    }

    public void removeFromSystemData(String key) {
        Data systemData = getData("SystemData");
        if(systemData != null) {
            systemData.remove(key);
            put("SystemData", systemData, "persist");
        }
    }

    /**
     * Memory only: storage is untouched and no broadcast is sent.
     */
    public void removeCache(String key) {
        try {
            cache.remove(key);
        } catch (DataStoreException e) {
        }
    }

    /**
     * A dotted key is cut to its root, so "Cart.items" invalidates "Cart". put caches null and,
     * for "persist", removes the stored preference. putCache skips notification for null, so the
     * explicit notify follows.
     */
    public void invalidate(String key, String persistMode) {

        if (key == null || key.isEmpty()) {
            return;
        }

        if (key.contains(".")) {
            key = key.substring(0, key.indexOf("."));
        }

        put(key, null, persistMode);
        notifyDataChanged(this.context, key);
    }

    /**
     * Like the other putSystem methods below: read SystemData, change one field, then persist the
     * whole container.
     */
    public void putSystemString(String key, String value) {
        try {

            Data systemData = getData("SystemData");
            if (systemData == null) {
                systemData = new Data();
            }
            systemData.putString(key, value);
            put("SystemData", systemData, "persist");

        } catch (DataStoreException e) {
        }
    }

    public void putSystemObject(String key, Data value) {

        Data systemData = getData("SystemData");
        if (systemData == null) {
            systemData = new Data();
        }
        systemData.putData(key, value);
        put("SystemData", systemData, "persist");

    }

    public void putSystemBoolean(String key, boolean value) {

        Data systemData = getData("SystemData");
        if (systemData == null) {
            systemData = new Data();
        }
        systemData.putBoolean(key, value);
        put("SystemData", systemData, "persist");
    }

    /**
     * Adds one to the total launch count on every call; init calls it once.
     */
    public void recordAppInstall() {

        Data systemData = getData("SystemData");
        if(systemData == null) {
            systemData = new Data();
        }

        String temp = systemData.getString("totalAppLaunchCount");
        temp = TextUtils.isEmpty(temp) ? "0" : temp;

        int appCount = Integer.parseInt(temp);
        appCount++;
        systemData.putInt("totalAppLaunchCount", appCount);

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            long firstInstallTime = packageInfo.firstInstallTime;
            // Formats the first install time in local time; if the package lookup fails, the
            // earlier install date stays.
            systemData.putString("appInstallDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(firstInstallTime));
        } catch (PackageManager.NameNotFoundException e) {
            Logger.log(TAG, "Package Not Fond Exception : " + e.getMessage());
        }

        put("SystemData", systemData, "persist");
    }
}
