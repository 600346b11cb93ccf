package app.action2;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quaridor.ccmd.application.CcmdApplication;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.ccmd.ui.BaseElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.data.DataUtil;
import app.log.EventBus;

/**
 * Keeps UI components by name. Pending elements are kept aside and created after the root elements.
 */
public class ContentRegistry {
    /**
     * key / component object mapping
     */
    public Map<String, BaseElement> components = new HashMap<>();

    /**
     * elements to be created later
     */
    private Map<String, Data> pendingElements = new HashMap<>();

    /**
     * context passed on init
     */
    private Context context;

   public static String defaultStatus = "Available";

    /**
     * Returns the shared instance.
     */
    public static ContentRegistry getInstance() {
        return InstanceHolder.INSTANCE;
    }
    private CcmdApplication application;
    /**
     * Builds the list of root elements: start-up items first, then the common components, then the remaining children.
     */
    private List<Data> collectChildren(List<Data> containerData, Data launchData){
        Data projectDataRoot = launchData.getData("projectData");
        Data componentData = launchData.getData("componentData");

        if(projectDataRoot == null){
            // no project data: use the top-level children
            return launchData.getDataList("children");
        }

        if(componentData == null || componentData.isEmpty()){
            // no component data: use the children of the project data
            return projectDataRoot.getDataList("children");
        }

        // common components container
        Map<String, Data> containerChildren = projectDataRoot.getDataMap("children", "name");
        Data ccmdApplication;

        if(containerChildren.containsKey("CommonComponents")) {
            ccmdApplication = containerChildren.remove("CommonComponents");
        } else {
            ccmdApplication = new Data("{\"type\":\"ContainerVertical\",\"name\":\"CommonComponents\"}");
        }

        // start-up items come first, in this order
        List<String> priorityOrder = new ArrayList<>();
        priorityOrder.add("AppCertificates");
        priorityOrder.add("AppLaunchActions");
        priorityOrder.add("AppTheme");
        priorityOrder.add("AppImageCDN");
        priorityOrder.add("AppFormats");

        ArrayList<Data> cc = new ArrayList<>();

        Iterator<String> componentDataKeys = componentData.keys();

        while(componentDataKeys.hasNext()){
            String key = componentDataKeys.next();
            cc.add(componentData.getData(key));
        }

        assert ccmdApplication != null;
        // Any existing children of CommonComponents are replaced by every componentData entry, in
        // the order its keys iterate.
        ccmdApplication.remove("children");
        ccmdApplication.putDataList("children", cc);

        for(String startUpItem : priorityOrder){
            if(containerChildren.containsKey(startUpItem)) {
                containerData.add(containerChildren.get(startUpItem));
                // Removed here so that the remaining-items loop does not add a start-up item a
                // second time.
                containerChildren.remove(startUpItem);
            }
        }

        containerData.add(ccmdApplication);

        // add remaining items...
        for(Map.Entry<String, Data> v : containerChildren.entrySet()){
            containerData.add(v.getValue());
        }

        // The result is the caller's containerData list, filled in place.
        return containerData;
    }

    /**
     * add object to pending list. If object with same key already exists it won't be put.
     */
    public void addPending(String componentKey, Data parsedItem) {
        // The first entry for a key wins, and later ones are ignored.
        if(!pendingElements.containsKey(componentKey)){
            pendingElements.put(componentKey, parsedItem);
        }
    }

    public void broadcastFetchFinished(Boolean projectChanged, Data launchData){
        if(null == launchData){
            return;
        }

        // let receivers know that fetching content has finished
        Intent cacheXml = new Intent("com.quaridor.ccmd.data.action.FETCH_CONTENT_FINISHED");
        cacheXml.putExtra("projectDataChanged", projectChanged);
        cacheXml.putExtra("com.quaridor.ccmd.data.extra.LAUNCH_DATA", launchData.toString());
        LocalBroadcastManager.getInstance(this.application).sendBroadcast(cacheXml);
    }

    /**
     * removes all components from registry
     */
    public void clearComponents() {
        components.clear();
    }

    public void createElements(Data launchData, Boolean dataChanged, Data launchData1) {
        application.startTask("CreatingContentElements");
        // registered components clean up
        if(!components.isEmpty()){
            clearComponents();
        }

        // prepare roots, they are top level elements that will be parsed.
        List<Data> configurationRoots = new ArrayList<>();

        List<Data> roots = collectChildren(configurationRoots, launchData);

        if(roots.isEmpty()){
            application.endTask("CreatingContentElements");
            return;
        }

        for(Data data : roots){
            // Only roots whose serialized text contains "children" anywhere, in any case and even
            // inside a value, are created. Locale.ROOT keeps lowercasing independent of the device
            // locale.
            if(data.toString().toLowerCase(Locale.ROOT).contains("children")) {
                final String objectName = data.getString("name");
                components.put(objectName, BaseElement.createComponent(data, null));
                if(objectName.startsWith("AppConfiguration")){
                    EventBus.post(objectName + defaultStatus, new DataUtil.PageLoadTask(objectName));
                }
                // Pending pages are navigated later in flushPending, after all roots exist.
                if(!pendingElements.containsKey(objectName)) {
                    PageNavigator.navigateToPage(objectName, launchData, dataChanged, launchData1);
                }
            }
        }

        application.endTask("CreatingContentElements");

        // flush until no pending elements remain
        while(pendingElements.size() > 0) {
            flushPending(launchData, dataChanged, launchData1);
        }
    }

    private void flushPending(Data launchData, Boolean dataChanged, Data launchData1){
        if(pendingElements.size() > 0){
            for(Iterator<Map.Entry<String, Data>> it = pendingElements.entrySet().iterator(); it.hasNext();){
                Map.Entry<String, Data> pair = it.next();
                String key = pair.getKey();
                Data data = pair.getValue();
                components.put(key, BaseElement.createComponent(data, null));
                PageNavigator.navigateToPage(key, launchData, dataChanged, launchData1);
                // remove pending page from list
                it.remove();
            };
        }
    }

    /**
     * formats content text for Content / StaticContent paths
     *
     * @param path name to resolve parameter
     * @return content for parameter
     */
    public String getContentText(String path) {
        if(TextUtils.isEmpty(path)){
            return "";
        }

        // The path needs at least two dot-separated parts, or the component name is empty and
        // an empty string is returned.
        String[] split = path.split("\\.");
        String contentKey = split[0];
        String componentName = split.length > 1 ? split[1] : "";

        if(!("Content".equalsIgnoreCase(contentKey) || "StaticContent".equalsIgnoreCase(contentKey)) || TextUtils.isEmpty(componentName)){
            return "";
        }

        if(getInstance().hasComponent(componentName)){
            BaseElement component = getComponent(componentName, null, null);

            if (component == null) {
                return "";
            }

            // replaceFirst takes a regex, so "." matches any one character after the key. Example:
            // "Content.Header.title" becomes "Header.title", which is read as a parameter.
            // "Content.Header" becomes "Header", which equals the component name and returns the
            // original parameters.
            String property = path.replaceFirst(contentKey + ".", "");

            if(property.contains(".")) {
                return component.getParameterValue(property);
            } else if(property.equalsIgnoreCase(componentName)) {
                Data originalParameters = component.getOriginalParameters();
                return originalParameters.toString();
            }
        }

        return "";
    }

    /**
     * Returns the component stored under the key. When no components exist yet they are created from the project data first.
     * An unknown component is scheduled for creation and null is returned.
     */
    public BaseElement getComponent(String toShow, Data root, CcmdActivity context) {
        if(application == null){
            // context must not be null while application is still unset.
            application = (CcmdApplication)context.getApplication();
        }

        // The registry is built lazily from stored project data on the first lookup after it is
        // emptied.
        if(components.size() <= 0){
                final Data launchData = DataStore.getInstance().getProjectData(null);

                if (null != launchData && !launchData.isEmpty()) {
                    createElements(launchData, false, null);
                }
        }
        if(hasComponent(toShow)){
            return components.get(toShow);
        }
        // schedule creation of the missing component
        if(root == null){
            root = new Data();
        }

        if(context == null){
            context = CcmdActivity.instance;
        }

        // Creation is requested under "<name>Available", the same key pattern createElements uses.
        // The caller gets null and must handle it.
        EventBus.post(toShow + defaultStatus, new ActionRunner(root, context));
        return null;
    }

    /**
     * Initializes the registry with context and application.
     */
    public void init(Context context, CcmdApplication app){
        // Re-initialising drops every registered component.
        clearComponents();
        this.context = context;
        this.application = app;
    }

    /**
     * Returns whether a component is stored under the key.
     */
    public boolean hasComponent(String key){
        return components.containsKey(key);
    }

    /**
     * Register component by providing its object and key name. This method does not replace objects by key. If there is object stored by this name it won't be
     * replaced.
     */
    public void registerComponent(String key, Data data){
        // An existing component under the same key is kept, and data is ignored.
        if(!components.containsKey(key)){
            components.put(key, BaseElement.createComponent(data, null));
        }
    }


    private static class InstanceHolder {
        /**
         * Holder idiom: the instance is built on the first getInstance call, and JVM class
         * initialization makes that thread-safe.
         */
        public final static ContentRegistry INSTANCE;
        static {
            try {
                INSTANCE = new ContentRegistry();
            }
            catch (ContentException ex) {
                throw ex;
            }
        }
    }
}
