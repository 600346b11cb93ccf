/*
 * Builds one node of a screen tree from a JSON-like Data definition and keeps its layout, style,
 * actions and bound value in step with its Android View. The constructor links the node to its
 * parent and root and resolves StaticContent and StaticParameters tokens. It then snapshots the
 * definition and reads attributes, actions, layout, colors, text style and border, in that order.
 * createComponent turns a definition's type into a concrete subclass, following references. Once a
 * subclass has built its View, the helpers here tag it, size it and style it, and PreDrawListener
 * and LayoutChangeListener finish the size-dependent steps once the view has been measured.
 * Runtime changes are written back into parameters before refreshView re-reads the bound value and
 * re-renders, and a static cache keyed by prefix plus instance id holds per-instance properties.
 */
package com.quaridor.ccmd.ui;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.percentlayout.widget.PercentLayoutHelper;

import app.action.ActionDispatcher;
import app.action.MessageLog;
import app.action.ViewUtils;
import app.member.ContentAnalytics;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import app.action2.ChangeListener;
import app.action2.ContentRegistry;
import app.action2.Data;
import app.action2.DataStore;
import app.action2.ValueStore;
import app.paging.PagingViewPager;
import app.log.Binding;
import app.log.GradientBuilder;
import app.log.ColorValue;
import app.log.ImageLoader;
import app.log.ValueFormatter;
import style.VisibilityState;
import app.data.TemplateUtils;
import app.fonts.BoundedLayoutParams;
import app.fonts.DynamicReferenceElement;
import widget.ElementException;
import app.fonts.FontCache;
import app.fonts.HorizontalContainer;
import app.fonts.VerticalContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Abstract node shared by containers and leaf widgets; subclasses supply initialize() and
 * createView(), and everything else (definition parsing, action lists, caching, layout and border
 * styling) is driven from here.
 */
@SuppressLint("NewApi")
public abstract class BaseElement implements ChangeListener {
    /**
     * Raw tag as written in the definition; it may hold "${" or "|~" tokens that
     * resolveAnalyticsTag expands into resolvedAnalyticsTag.
     */
    protected String analyticsTag = "";
    protected String backImage;
    protected boolean selected;
    protected GradientBuilder backColor;
    protected GradientBuilder borderColor;
    protected ColorValue foreColor;
    protected boolean enabled;
    protected boolean changed;
    protected GradientBuilder textColor;
    protected String value;
    protected String name;
    protected String resolvedAnalyticsTag = "";
    /**
     * Sizes, margins, limits and border dimensions, each read with a default in
     * readLayoutParameters or setBorder; applyLayoutParams converts them into pixel margins and
     * percent layout info.
     */
    protected Binding widthSpec, heightSpec, marginTop, marginLeft, marginRight, marginBottom, maxWidth, maxHeight, minWidth, minHeight, borderSize, borderRadius;
    /**
     * For the root node this points to the node itself, so code walking parents must stop by
     * comparing with getRoot() rather than testing for null.
     */
    protected BaseElement parent;
    protected boolean oneTimeContent;
    protected Binding textSize;
    private String binding;
    private String actionKey;
    private String type;
    protected boolean autoSelect;
    protected Data parameters;
    /**
     * Single-object action definitions, set only when the matching key holds an object rather than
     * an array; getActionByName returns these and getActions returns the list fields below.
     */
    private Data clickAction, loadAction, swipeAction, deepLinkAction, swipeLeftAction, swipeRightAction, swipeUpAction, swipeDownAction;
    /**
     * mergedStaticParameters is what StaticParameters tokens are resolved against;
     * originalParameters is a copy of the resolved definition taken in the constructor, which
     * reloadState reads again.
     */
    private Data mergedStaticParameters, originalParameters;
    protected String style;
    private Fragment fragment;
    /**
     * Sequential id from nextId(); together with the root's name it forms the key into
     * componentCache.
     */
    public Integer instanceId;
    private static int idCounter;
    /**
     * Default font name; root nodes replace it with the project's textFont and child nodes inherit
     * their parent's value in readTextStyle.
     */
    protected String textFont = "OPENSANS-REGULAR";
    private String selectedElement;
    private CcmdActivity activity;
    /**
     * Measured sizes recorded by the layout listeners; -1 means "not measured yet", and
     * getMeasuredWidth/Height fall back to the live view for -1 or 0.
     */
    private int fixedWidth = -1;
    private int fixedHeight = -1;
    /**
     * Set once the VISIBLE actions have fired, so they run once per view; resetView, onPageLoaded
     * and onMessage clear it again.
     */
    private boolean loadHandled = false;
    protected int alignH, alignV;
    protected boolean loggedOutAllowed, locationRequired, loggedOutRequired, shadow;
    private Data staticParameters;
    private String extraTag;
    private String stateKey;
    protected String boundActionParam;
    /**
     * Process-wide map from "prefix + instanceId" to cached property Data, created lazily by
     * ensureCache.
     */
    private static HashMap<String, Data> componentCache;
    protected GestureTargetView componentView;
    /**
     * Binding rewritten with a reference-name prefix by replaceReferenceName; getBinding prefers
     * it over the plain binding whenever it is non-empty.
     */
    private String resolvedBinding;
    protected String elevation;
    /**
     * Action lists start as empty lists; readActions either replaces them with the definition's
     * arrays or, for click and swipe kinds, shares the parent's list objects.
     */
    private List<Data> actions = new ArrayList<>(), loadActions = new ArrayList<>(), swipeActions = new ArrayList<>(), swipeLeftActions = new ArrayList<>(),
            swipeRightActions = new ArrayList<>(), swipeUpActions = new ArrayList<>(), deepLinkActions = new ArrayList<>(),
            swipeDownActions = new ArrayList<>();
    protected List<Data> changeActions = new ArrayList<>(), focusActions = new ArrayList<>(), lostFocusActions = new ArrayList<>(),
            keyActions = new ArrayList<>(), visibleActions = new ArrayList<>();
    protected BaseElement selectedComponent;
    protected boolean bindingDependent;
    protected ValueFormatter format = null;
    /**
     * Index set by setCurrentIndex and also written into parameters as "currentIndex"; -1 until
     * then.
     */
    private int currentIndex = -1;
    protected BaseElement root;
    protected VisibilityState visibility;

    /**
     * The order matters: the parent and root must be linked before static parameters can fall back
     * to the parent's, and the merged static parameters must exist before StaticParameters tokens
     * are resolved. The snapshot in originalParameters is taken after token resolution but before
     * any of the read steps in loadParameters run.
     */
    public BaseElement(Data parameters, BaseElement parent) {
        this.initParent(parent);
        this.readStaticParameters(parameters);
        this.mergedStaticParameters = this.mergeStaticParameters();

        this.parameters = this.resolveStaticContent(parameters);
        this.name = this.parameters.getString("name");
        originalParameters = new Data(this.parameters.toString());
        instanceId = nextId();
        loadParameters(this.parameters);
    }


    /**
     * Reads the static parameters, falling back to the parent's.
     *
     * @param parameters
     */
    private void readStaticParameters(Data parameters) {
        if (parameters.has("staticParameters")
                && !parameters.getString("staticParameters").equalsIgnoreCase("{}")) {
            staticParameters = parameters.getData("staticParameters");
        } else {
            staticParameters = parent.staticParameters;
        }
    }

    /**
     * Ids increase by one per element created, starting from 0 or from wherever resetIdCounter
     * last reset them.
     */
    private static int nextId() {
        try {
            return idCounter++;
        } catch (ElementException e) {
        }
        return 0;
    }

    /**
     * Detaches the view wrapper, lets container nodes release their children, then clears the view
     * reference and the loadHandled flag so the node can be rendered again from scratch.
     */
    public void dispose() {
        try {
            if (componentView != null) {
                componentView.detach();
            }

            if (isPageComponent()) {
                ((ContainerElement) this).releaseChildren();
            }
            resetView();
        } catch (ElementException e) {
        }
    }

    /**
     * Maps the definition's MIN/MID/MAX keywords, in any case, to Gravity flags; any other text is
     * logged and treated as MIN, which gives LEFT.
     */
    protected int parseHorizontalAlignment(String alignment) {
        switch (alignment.toUpperCase(Locale.ROOT)) {
            case "MAX" -> {
                return Gravity.RIGHT;
            }
            case "MID" -> {
                return Gravity.CENTER_HORIZONTAL;
            }
            case "MIN" -> {
                return Gravity.LEFT;
            }
        }
        MessageLog.append("Invalid Alignment : " + alignment);
        return Gravity.LEFT;
    }

    /**
     * Same mapping on the vertical axis: MIN is TOP, MID is CENTER_VERTICAL and MAX is BOTTOM, and
     * unknown text is logged and becomes TOP.
     */
    protected int parseVerticalAlignment(String alignment) {
        switch (alignment.toUpperCase(Locale.ROOT)) {
            case "MAX" -> {
                return Gravity.BOTTOM;
            }
            case "MID" -> {
                return Gravity.CENTER_VERTICAL;
            }
            case "MIN" -> {
                return Gravity.TOP;
            }
        }
        MessageLog.append("Invalid Alignment : " + alignment);
        return Gravity.TOP;
    }

    /** resolve the  static value of the tokens to actual value*/
    private Data resolveStaticContent(Data parameters) {
        // Only string values that mention StaticContent or StaticParameters are rewritten, and the
        // "children" key is skipped so nested definitions are resolved by their own elements. A
        // resolved value beginning with "{" is stored as an object, one beginning with "[" as an
        // array, and anything else as a plain string.
        try {
            String value;
            // This is a quick check on the whole serialized definition so that definitions with no
            // tokens skip the per-key scan.
            if (parameters.toString().contains("StaticContent")
                    || parameters.toString().contains("StaticParameters")) {
                Iterator<String> temp = parameters.keys();
                while (temp.hasNext()) {
                    String key = temp.next();
                    if (key.equalsIgnoreCase("children")) {
                        continue;
                    }
                    value = parameters.getString(key);

                    if (value.contains("StaticContent")) {
                        String expression = TemplateUtils.replaceNestedTokens("|~ StaticContent.", value, null);

                        if (!TextUtils.isEmpty(expression)) {

                            if (expression.startsWith("{")) {
                                parameters.putData(key, new Data(expression));
                            } else if (expression.startsWith("[")) {
                                parameters.putJsonArrayString(key, expression);
                            } else {
                                parameters.putString(key, expression);
                            }
                        } else {
                            // When static content is not available yet, the root's full definition
                            // is registered as pending in ContentRegistry, or this definition when
                            // no root parameters exist yet; the value stays unresolved for now.
                            BaseElement root = getRoot();
                            if (root != null && root.getParameters() != null) {
                                ContentRegistry.getInstance().addPending(root.getName(), root.getParameters());
                            } else {
                                ContentRegistry.getInstance().addPending(parameters.getString("name"), parameters);
                            }
                        }
                    }

                    // Resolution needs mergedStaticParameters, which is null when neither this
                    // node nor any ancestor supplied staticParameters; in that case the tokens are
                    // left as written.
                    if (value.contains("StaticParameters")
                            && mergedStaticParameters != null) {
                        String expression = TemplateUtils.replaceNestedTokens("|~ StaticParameters.", value, mergedStaticParameters);
                        if (!TextUtils.isEmpty(expression)) {
                            if (expression.startsWith("{")) {
                                parameters.putData(key, new Data(expression));
                            } else if (expression.startsWith("[")) {
                                parameters.putJsonArrayString(key, expression);
                            } else {
                                parameters.putString(key, expression);
                            }
                        }
                    }
                }
            }
            return parameters;
        } catch (ElementException e) {
        }
        return null;
    }

    /**
     * The root is its own parent and root, and only the root reads the project-level default font,
     * because children inherit the font through readTextStyle.
     */
    private void initParent(BaseElement parent) {
        if (parent == null) {
            this.parent = this;
            this.root = this;
            loadTextFont();
        } else {
            this.parent = parent;
            this.root = parent.root;

        }
    }


    /*
     * Loads the default text font from the project data.
     *
     * */
    private void loadTextFont() {
        // Passing null asks DataStore for the current project's data; if there is none, the
        // built-in default font stays in place.
        Data data = DataStore.getInstance().getProjectData(null);

        if (data != null) {
            this.textFont = data.getStringOr("textFont", "OPENSANS-REGULAR");
        }


    }

    /**
     * Looks up a named element by widening the search outward. It starts at this node when it is a
     * container, otherwise at its parent container or, for a map, the map's parent container. It
     * then checks that container and its descendants and, if nothing is found, recurses from the
     * container one or two levels up. scannedComponents collects the names of containers already
     * searched and is passed down so descendant searches can use it.
     */
    public BaseElement findComponent(String name, HashSet<String> scannedComponents) {

        // findby-name
        if (scannedComponents == null)
            scannedComponents = new HashSet<>();

        ContainerElement parent = null;
        BaseElement result = null;

        if (this instanceof ContainerElement) {
            // lookup own children components
            parent = (ContainerElement) this;
        } else {
            // loop root or parent
            if (this.parent == null || this.parent.getName().equalsIgnoreCase(this.getName())
                    || this.root.getName().equalsIgnoreCase(this.getName())) {
            } else if (this.parent instanceof ContainerElement || this.parent instanceof MapElement) {
                if (this.parent instanceof MapElement && ((MapElement) this.parent).parent instanceof ContainerElement)
                    parent = (ContainerElement) ((MapElement) this.parent).parent;
                else
                    parent = (ContainerElement) this.parent;
            }

        }

        if (parent == null)
            return null;

        if (parent.getName().equalsIgnoreCase(name))
            result = parent;

        if (result == null) {

            // look in children of own children
            result = parent.findDescendant(name, scannedComponents);
        }

        // The container is recorded as scanned only after its subtree has been searched, so a
        // later recursion from an ancestor can skip it.
        scannedComponents.add(parent.getName());

        if (result == null) {
            BaseElement otherContainer = null;
            if (this.parent == null || this.parent.getName().equalsIgnoreCase(this.getName())
                    || this.root.getName().equalsIgnoreCase(this.getName())) {
            } else if (this.parent instanceof ContainerElement) {


                // The climb tries the grandparent container first and then the one above it. For
                // example, a label inside a horizontal container inside a vertical page continues
                // the search from the page.
                if (parent.parent instanceof ContainerElement)
                    otherContainer = (ContainerElement) parent.parent;
                else if (parent.parent.parent instanceof ContainerElement)
                    otherContainer = (ContainerElement) parent.parent.parent;
            }

            if (otherContainer != null) {

                return otherContainer.findComponent(name, scannedComponents);
            }

        }
        return result;

    }

    /**
     * Matches only this node, ignoring case; containers can widen it to their children.
     */
    public BaseElement findByName(String name, HashSet<String> scannedComponents) {
        try {
            if (this.getName().equalsIgnoreCase(name)) {
                return this;
            }
        } catch (ElementException e) {
        }
        return null;
    }

    public boolean isSelected() {
        return selected;
    }

    public int getInstanceId() {
        try {
            return instanceId;
        } catch (ElementException e) {
        }
        return 0;
    }

    public String getType() {
        return type;
    }

    public String getExtraTag() {
        return extraTag;
    }

    public void setExtraTag(String extraTag) {
        try {
            this.extraTag = extraTag;
        } catch (ElementException e) {
        }
    }

    public void setBinding(String binding) {
        try {
            this.binding = binding;
        } catch (ElementException e) {
        }
    }

    /**
     * A reference-prefixed binding wins over the plain one once replaceReferenceName has produced
     * it.
     */
    public String getBinding() {
        try {
            if (TextUtils.isEmpty(resolvedBinding)) {
                return this.binding;
            }
            return resolvedBinding;
        } catch (ElementException e) {
        }
        return null;
    }

    /**
     * Only the part before the first dot is compared. For "cart.total" the node matches when its
     * binding contains "cart" or its loadActions text contains "cart". The first test on the whole
     * serialized definition rejects most nodes cheaply.
     */
    public boolean matchesBinding(String binding) {
        String baseName = binding.split("\\.")[0];

        boolean finalStatus = false;
        if (!getParameters().toString().contains(baseName)) {
            return finalStatus;
        }

        if (!TextUtils.isEmpty(getParameters().getString("binding"))
                && getParameters().getString("binding").contains(baseName)) {
            return true;
        }

        if (getParameters().getDataListString("loadActions").contains(baseName)) {
            return true;
        }

        return finalStatus;
    }


    /**
     * Reports a view event only when a non-empty tag resolves for "View", so untagged elements are
     * never tracked.
     */
    public void trackView() {

        try {

            String viewTag = resolveTag("View");

            if (TextUtils.isEmpty(viewTag)) {
                return;
            }
            // track with tag
            ContentAnalytics.Companion.getInstance().track("View", this);
        } catch (ElementException e) {
        }
    }

    /**
     * Must be called before resolveTag is used; until then resolvedAnalyticsTag stays "". Tags
     * with "${" or "|~" tokens are expanded through TemplateUtils, and any other text is copied
     * unchanged.
     */
    public void resolveAnalyticsTag() {

        if (TextUtils.isEmpty(this.analyticsTag)) {
            return;
        }

        if (this.analyticsTag.contains("${") || this.analyticsTag.contains("|~")) {

            this.resolvedAnalyticsTag = TemplateUtils.resolve(this.analyticsTag, null);
        } else {
            this.resolvedAnalyticsTag = this.analyticsTag;
        }
    }

    public CcmdActivity getActivity() {
        return activity;
    }

    /**
     * Forwards the notification to the view wrapper's render only when a real View exists; before
     * createView or after resetView nothing happens.
     */
    public void sendEvent(Data notification) {
        if (this.componentView != null && this.componentView.getView() != null) {
            this.componentView.render(notification);
        }
    }


    /**
     * Entry point for scroll-driven checks, passing the scroll container on to
     * dispatchVisibleActions, which decides whether VISIBLE actions fire.
     */
    public void checkVisibility(ScrollView scrollableContainer) {
        try {

            dispatchVisibleActions(scrollableContainer);
        } catch (ElementException e) {
        }
    }

    /**
     * The image is loaded into componentView, so this must run after the view wrapper exists;
     * readColors only reads a backColor when no backImage is given.
     */
    protected void registerBackImage() {
        if (!TextUtils.isEmpty(this.backImage)) {
            ImageLoader.getInstance().loadResource(backImage, componentView);
        }
    }

    /**
     * The state key and value are refreshed before rendering, so a render always shows the current
     * DataStore value for the binding.
     */
    public void refreshView() {
        this.updateStateKey();
        if (this.componentView != null) {

            this.componentView.render();
        }
    }

    /**
     * Merges this node's staticParameters into mergedStaticParameters, creating it on first use.
     * In the constructor the field is still null, so a fresh "{}" object receives the merge.
     */
    public Data mergeStaticParameters() {
        if (this.staticParameters != null) {

            if (this.mergedStaticParameters == null) {
                this.mergedStaticParameters = new Data("{}");
            }
            this.mergedStaticParameters.merge(this.staticParameters);
            return this.mergedStaticParameters;
        }
        return null;
    }

    /**
     * Background and typeface do not depend on size and are applied at once; border, gradient
     * radius and percentage text sizes wait for the first pre-draw pass, when measured sizes
     * exist.
     */
    protected void setupPreDrawListener(View component) {

        ViewTreeObserver vto = component.getViewTreeObserver();
        setBackground(component);
        applyTypeface(component, this.getActivity());

        vto.addOnPreDrawListener(new PreDrawListener(this, component));
    }

    public void setBackground(View component) {
        if (backColor != null) {
            component.setBackground(backColor.toDrawable());
        }
    }

    /**
     * Only TextViews are styled. The font is looked up in FontCache by the upper-cased textFont
     * name and falls back to the OPENSANS-REGULAR entry when that name is not cached; only the
     * start color of a text gradient is used.
     */
    protected void applyTypeface(View component, CcmdActivity activity) {
        if (component instanceof TextView) {
            if (textColor != null) {
                ((TextView) component).setTextColor(textColor.getStartColor());
            }

            try {
                Map<String, Typeface> fontMap = FontCache.typefaces;
                Typeface typeface = fontMap.get("OPENSANS-REGULAR");
                if (fontMap.get(this.textFont.toUpperCase(Locale.ROOT)) != null) {
                    typeface = fontMap.get(this.textFont.toUpperCase(Locale.ROOT));
                }
                ((TextView) component).setTypeface(typeface, Typeface.NORMAL);
            } catch (Exception e) {
            }
        }
    }

    /**
     * With autoSelect on and nothing stored under "<binding>[selected]", the store is seeded with
     * the entry "<binding>[selected]:0". For binding "cart" the lookup key is "cart[selected]" and
     * the stored entry is "cart[selected]:0".
     */
    protected void initSelectedEntry() {
        if (this.autoSelect) {

            ValueStore store = ValueStore.getInstance();
            StringBuilder builder = new StringBuilder();
            builder.append(this.getBinding());
            builder.append("[selected]");

            String val = store.getValueString(builder.toString());
            if (val.length() == 0) {
                store = ValueStore.getInstance();
                builder = new StringBuilder();
                builder.append(this.getBinding());
                builder.append("[selected]:0");
                store.storeValue(builder.toString());
            }
        }
    }

    /**
     * Prefixes the binding with a reference name and rewrites every place the binding's base name
     * appears right after a quote or a space in the definition. For example, reference "row1." and
     * binding "item.title" give resolvedBinding "row1.item.title", and "\"item" becomes
     * "\"row1.item". Nodes without a binding are left untouched.
     */
    public void replaceReferenceName(String referenceName) {
        if (this.binding == null) {
            return;
        }

        StringBuilder builder = new StringBuilder();
        builder.append(referenceName);
        builder.append(this.binding);

        this.resolvedBinding = builder.toString();

        String baseName = this.binding.split("\\.")[0];

        builder = new StringBuilder();
        builder.append(referenceName);
        builder.append(baseName);

        String newRef = builder.toString();

        String data = this.parameters.toString();
        data = data.replace("\"" + baseName, "\"" + newRef)
                .replace(" " + baseName, " " + newRef);

        this.parameters = new Data(data);
    }

    public String getActionKey() {
        return actionKey;
    }

    public void setActionKey(String actionKey) {
        try {
            this.actionKey = actionKey;
        } catch (ElementException e) {
        }
    }

    /**
     * Removes this node's cache entry, keyed by the root's name and this instance id.
     */
    public boolean removeCachedSelf() {
        try {
            return removeCached(root.name, instanceId);
        } catch (ElementException e) {
        }
        return false;
    }

    /**
     * Each visibility setter replaces the state object and re-renders; these changes are not
     * written into parameters.
     */
    public void setVisibilityVisible() {
        try {
            this.visibility = new VisibilityState(true);
            this.refreshView();
        } catch (ElementException e) {
        }
    }


    public void setVisibilityHidden() {
        try {
            this.visibility = new VisibilityState(false);
            this.refreshView();
        } catch (ElementException e) {
        }
    }

    public void setVisibilityCollapsed() {
        try {
            this.visibility = new VisibilityState("collapsed");
            this.refreshView();
        } catch (ElementException e) {
        }
    }

    public void setActivity(CcmdActivity activity) {
        try {
            this.activity = activity;
        } catch (ElementException e) {
        }
    }

    /**
     * Goes through applyParameters so that the index is stored in the definition and all
     * attributes are re-read before the refresh.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
        String[] keys = {"currentIndex"};
        String[] values = {"" + index};
        this.applyParameters(keys, values);
    }

    /**
     * An array value fills the list field and an object value fills the single-action field. When
     * the key is missing, click and swipe actions are taken over from the parent: the same list
     * objects, not copies. Load, deep-link, change, focus, key and visible actions are never
     * inherited.
     */
    protected void readActions(Data parameters) {

        if (parameters.has("actions")) {
            if (parameters.isArray("actions")) {
                actions = parameters.getDataList("actions");
            } else {
                clickAction = parameters.getData("actions");
            }
        } else {
            // For the root, parent is this node, so the fields are reassigned to themselves and
            // stay empty or null.
            actions = parent.actions;
            clickAction = parent.clickAction;
        }

        if (parameters.has("swipeActions")) {
            if (parameters.isArray("swipeActions")) {
                swipeActions = parameters.getDataList("swipeActions");
            } else {
                swipeAction = parameters.getData("swipeActions");
            }
        } else {
            swipeActions = parent.swipeActions;
            swipeAction = parent.swipeAction;
        }

        if (parameters.has("swipeLeftActions")) {
            if (parameters.isArray("swipeLeftActions")) {
                swipeLeftActions = parameters.getDataList("swipeLeftActions");
            } else {
                swipeLeftAction = parameters.getData("swipeLeftActions");
            }
        } else {
            swipeLeftActions = parent.swipeLeftActions;
            swipeLeftAction = parent.swipeLeftAction;
        }

        if (parameters.has("swipeRightActions")) {
            if (parameters.isArray("swipeRightActions")) {
                swipeRightActions = parameters.getDataList("swipeRightActions");
            } else {
                swipeRightAction = parameters.getData("swipeRightActions");
            }
        } else {
            swipeRightActions = parent.swipeRightActions;
            swipeRightAction = parent.swipeRightAction;
        }

        if (parameters.has("swipeUpActions")) {
            if (parameters.isArray("swipeUpActions")) {
                swipeUpActions = parameters.getDataList("swipeUpActions");
            } else {
                swipeUpAction = parameters.getData("swipeUpActions");
            }
        } else {
            swipeUpActions = parent.swipeUpActions;
            swipeUpAction = parent.swipeUpAction;
        }

        if (parameters.has("swipeDownActions")) {
            if (parameters.isArray("swipeDownActions")) {
                swipeDownActions = parameters.getDataList("swipeDownActions");
            } else {
                swipeDownAction = parameters.getData("swipeDownActions");
            }
        } else {
            swipeDownActions = parent.swipeDownActions;
            swipeDownAction = parent.swipeDownAction;
        }

        // Load and deep-link actions keep their previous values when the key is absent, so a
        // reload with a definition lacking them keeps the old lists.
        if (parameters.has("loadActions")) {
            if (parameters.isArray("loadActions")) {
                loadActions.clear();
                loadActions = parameters.getDataList("loadActions");
            } else {
                loadAction = parameters.getData("loadActions");
            }
        }

        if (parameters.has("deepLinkActions")) {
            if (parameters.isArray("deepLinkActions")) {
                deepLinkActions.clear();
                deepLinkActions = parameters.getDataList("deepLinkActions");
            } else {
                deepLinkAction = parameters.getData("deepLinkActions");
            }
        }

        if (parameters.has("changeActions") && parameters.isArray("changeActions")) {
            changeActions.clear();
            changeActions = parameters.getDataList("changeActions");
        }

        if (parameters.has("focusActions") && parameters.isArray("focusActions")) {
            focusActions.clear();
            focusActions = parameters.getDataList("focusActions");
        }

        if (parameters.has("lostFocusActions") && parameters.isArray("lostFocusActions")) {
            lostFocusActions.clear();
            lostFocusActions = parameters.getDataList("lostFocusActions");
        }

        if (parameters.isArray("keyActions")) {
            keyActions.clear();
            keyActions = parameters.getDataList("keyActions");
        }

        // Having visible actions marks this node and every ancestor as changed.
        if (parameters.isArray("visibleActions")) {
            visibleActions.clear();
            visibleActions = parameters.getDataList("visibleActions");

            markChanged(true);
        }
    }

    /**
     * Optional keys overwrite a field only when present, apart from value, which is reset to ""
     * when missing.
     */
    private void readAttributes(Data parameters) {

        if (parameters.has("value")) {
            this.value = parameters.getString("value");
        } else {
            this.value = "";
        }

        if (parameters.has("binding")) {
            this.setBinding(parameters.getString("binding"));
        }

        if (parameters.has("selected")) {

            selected = Boolean.parseBoolean(parameters.getString("selected"));
        }

        // Binding dependence flows down the tree: a node depends on bindings when its parent has a
        // binding or is itself dependent. For the root the parent is the node itself, so a root
        // with its own binding is marked dependent.
        if (this.getParent().hasBinding() || this.getParent().isBindingDependent()) {
            this.bindingDependent = true;
        }

        if (parameters.has("analyticsTag")) {
            this.analyticsTag = parameters.getString("analyticsTag");
        }

        if (parameters.has("boundedActionParam")) {
            this.boundActionParam = parameters.getString("boundedActionParam");
        }

        if (parameters.has("format")) {
            this.format = new ValueFormatter(parameters.getString("format"));
        }

        if (parameters.has("style")) {
            this.style = parameters.getString("style");
        }

        if (parameters.has("oneTimeContent")) {
            this.oneTimeContent = parameters.getBooleanOrFalse("oneTimeContent");

        }

        if (parameters.has("locationRequired")) {
            this.locationRequired = parameters.getBooleanOrFalse("locationRequired");
        }

        if (parameters.has("loggedOutAllowed")) {
            this.loggedOutAllowed = parameters.getBooleanOrFalse("loggedOutAllowed");
        }


        if (parameters.has("loggedOutRequired")) {
            this.loggedOutRequired = parameters.getBooleanOrFalse("loggedOutRequired");
        }

        if (parameters.has("type")) {
            this.type = parameters.getString("type");
        }

        if (parameters.has("selectedElement")) {
            this.selectedElement = parameters.getString("selectedElement");
        }

        if (parameters.has("autoSelect")) {
            String val = parameters.getString("autoSelect");
            if (!TextUtils.isEmpty(val)) {
                this.autoSelect = Boolean.parseBoolean(val);
            }
        }
    }

    /**
     * Text size defaults to "10m" and color to Black. The font falls back to the parent's; for the
     * root the parent is the node itself, so its project-level font is kept.
     */
    protected void readTextStyle(Data parameters) {
        textSize = parameters.getText("textSize", "10m");
        textColor = parameters.getStyle("textColor", "Black");
        String defaultFont = (this.parent != null) ? this.parent.textFont : "OPENSANS-REGULAR";
        this.textFont = parameters.getStringOr("textFont", defaultFont);
    }

    public void setName(String name) {
        try {
            this.name = name;
        } catch (ElementException e) {
        }
    }

    /**
     * Margins default to 0% and both sizes to 100%. Min and max sizes stay null when unset, and
     * alignment defaults to MIN, which gives LEFT and TOP.
     */
    protected void readLayoutParameters(Data parameters) {
        this.marginLeft = parameters.getText("marginL", "0%");
        this.marginTop = parameters.getText("marginT", "0%");
        this.marginRight = parameters.getText("marginR", "0%");
        this.marginBottom = parameters.getText("marginB", "0%");
        this.heightSpec = parameters.getText("sizeV", "100%");
        this.widthSpec = parameters.getText("sizeH", "100%");

        this.maxHeight = parameters.getText("maxSizeV", null);
        this.maxWidth = parameters.getText("maxSizeH", null);
        this.minHeight = parameters.getText("minSizeV", null);
        this.minWidth = parameters.getText("minSizeH", null);

        String _alignH = parameters.getStringOr("alignH", "MIN");
        this.alignH = parseHorizontalAlignment(_alignH);

        String _alignV = parameters.getStringOr("alignV", "MIN");
        this.alignV = parseVerticalAlignment(_alignV);

        // This runs after readAttributes in loadParameters and applyParameters, so the value read
        // here, defaulting to false, decides the final selected state.
        this.selected = parameters.getBoolean("selected", false);
        String enableString = parameters.getStringOr("enabled", "true");
        this.enabled = Boolean.parseBoolean(enableString);

        this.visibility = new VisibilityState(parameters.getStringOr("visibility", "VISIBLE"));
    }

    /**
     * backColor is read only when there is no backImage, so with an image it keeps its previous
     * value. Elevation is stored as text, default "10", and parsed as an integer in
     * applyBorderStyle.
     */
    protected void readColors(Data parameters) {

        backImage = parameters.getString("backImage");
        if (TextUtils.isEmpty(backImage)) {
            backColor = parameters.getStyle("backColor", "Transparent");
        }


        if (parameters.has("foreColor")) {
            this.foreColor = parameters.getColor("foreColor");
        }

        if (parameters.has("shadow")) {
            this.shadow = Boolean.parseBoolean(parameters.getString("shadow"));
        }

        if (parameters.has("elevation")) {
            this.elevation = parameters.getStringOr("elevation", "10");
        } else {
            this.elevation = "10";
        }
    }

    /**
     * Fixed reading order. Attributes come first because readActions and later steps rely on the
     * parent link and flags set there. The selected component is resolved last, since it searches
     * the tree by name.
     */
    public void loadParameters(Data parameters) {
        this.readAttributes(parameters);
        this.readActions(parameters);
        this.readLayoutParameters(parameters);
        this.readColors(parameters);
        this.readTextStyle(parameters);
        this.setBorder(parameters);

        this.resolveSelectedComponent();
    }

    public void initialize(Data parameters) {
    }

    public void onReset() {

    }

    /**
     * Told when an action has changed this element's parameters; elements that show a value in
     * their view override it to update the view.
     */
    public void onParametersChanged(Data parameters) {
    }

    /**
     * Told when the element's data is refreshed as a whole; nothing to do by default.
     */
    public void onRefresh() {
    }

    /**
     * The named element is found at most once and removed from this node's parent container, which
     * is cast to ContainerElement. It is then drawn only through createSelectedView.
     */
    private void resolveSelectedComponent() {
        if (!TextUtils.isEmpty(this.selectedElement)) {
            if (this.selectedComponent == null) {
                this.selectedComponent = findComponent(this.selectedElement, null);
            }

            if (this.selectedComponent != null) {
                ContainerElement dock = (ContainerElement) getParent();
                dock.removeChild(this.selectedComponent);
            }
        }
    }

    /**
     * Reads the cached Data for this prefix and id, or starts a new one, sets one property and
     * stores it back. Negative ids and empty property names are ignored.
     */
    public static void setCachedProperty(String prefix, Integer instanceId, String property, String value) {

        if (prefix == null) {
            prefix = "";
        }

        if (instanceId < 0) {
            return;
        }

        if (property == null || property.length() == 0) {
            return;
        }

        Data data = getCachedParameters(prefix, instanceId);
        if (data == null) {
            data = new Data();
        }

        data.putString(property, value);
        putCachedParameters(prefix, instanceId, data);

    }

    /**
     * Restarts instance numbering at 0 for elements created afterwards.
     */
    public static void resetIdCounter(String s) {
        idCounter = 0;
    }

    /**
     * Type names are upper-cased before matching, so "label" and "LABEL" both give a TextLinkView.
     * Unknown types are logged and give null. References are resolved from a copy, because
     * resolveReference removes keys from the definition it receives.
     */
    public static BaseElement createComponent(Data parameters, BaseElement parent) {
        try {

            String type = parameters.getString("type").toUpperCase(Locale.ROOT);

            BaseElement element;

            switch (type) {

                case "CONTAINERHORIZONTAL" -> {
                    return (new HorizontalContainer(parameters, parent));
                }
                case "CONTAINERVERTICAL" -> {
                    return (new VerticalContainer(parameters, parent));
                }

                case "CONTAINEROVERLAY" -> {
                    return (new ScrollablePageNode(parameters, parent));
                }
                case "CONTAINERTAB" -> {
                    element = new TabbedComponent(parameters, parent);
                    return element;
                }

                case "MAP" -> {
                    return new MapElement(parameters, parent);
                }

                case "LABEL" -> {
                    return new TextLinkView(parameters, parent);
                }

                case "IMAGE" -> {
                    return new ImageField(parameters, parent);

                }
                case "INPUTTEXT" -> {
                    return new TextInput(parameters, parent);

                }

                case "DATEPICKER" -> {
                    return new DatePickerField(parameters, parent);
                }
                case "BUTTON" -> {
                    return new ButtonComponent(parameters, parent);
                }
                case "TOGGLE" -> {
                    return new BooleanField(parameters, parent);
                }

                case "WEB" -> {
                    return new WebViewComponent(parameters, parent);
                }

                case "CONTAINERPUNCHES" -> {
                    return new PunchesContainer(parameters, parent);
                }

                case "SPLITVIEW" -> {
                    return new SplitPaneComponent(parameters, parent);
                }

                case "CONTAINERPROGRESS" -> {
                    return new ScalableComponent(parameters, parent);
                }

                case "REFERENCE" -> {
                    return resolveReference(new Data(parameters.toString()), parent);
                }
                case "DYNAMICREFERENCE" -> {
                    return new DynamicReferenceElement(parameters, parent);
                }
                default -> MessageLog.append("Invalid Type :" + type + "  name" + parameters.getString("name"));

            }
        } catch (ElementException e) {
        }
        return null;
    }

    /**
     * Resolves the reference token into a stored definition. When nothing resolves, the root's
     * definition (or the parent's, if there is no root) is registered as pending and null is
     * returned. Otherwise the reference's remaining keys are merged into the loaded definition,
     * and that result replaces the reference's text inside the parent's definition, so later reads
     * of the parent see the resolved content.
     */
    private static BaseElement resolveReference(Data parameters, BaseElement parent) {

        String reference = parameters.getString("reference");
        // Captured before "reference" and "type" are removed, so the replacement below can find
        // the original text in the parent's definition.
        String referenceJson = parameters.toString();

        if (TextUtils.isEmpty(reference)) {
            return null;
        }

        String data = TemplateUtils.resolveTokens(reference, null);

        if (TextUtils.isEmpty(data)) {
            BaseElement root = parent.getRoot();
            if(root != null) {
                ContentRegistry.getInstance().addPending(root.getName(), root.getParameters());
            }else {
                ContentRegistry.getInstance().addPending(parent.getName(), parent.getParameters());
            }
            return null;
        }
        Data refData = new Data(data);

        parameters.remove("reference");
        parameters.remove("type");
        refData.merge(parameters);
        // replace the reference's own definition inside the parent's parameters with the resolved one
        String parentJson = parent.getParameters().toString();
        parentJson = parentJson.replace(referenceJson, refData.toString());
        parent.parameters = new Data(parentJson);

        // An empty object has the same effect in readStaticParameters as a missing key: the new
        // element falls back to the parent's static parameters.
        if (!refData.has("staticParameters")) {
            refData.putData("staticParameters", new Data("{}"));
        }
        return createComponent(refData, parent);

    }

    /**
     * Returns "" for a missing definition or empty key; otherwise whatever Data.getString gives
     * for the key.
     */
    public String getParameter(String key) {
        try {

            if (parameters == null) {
                return "";
            }

            if (key == null || key.length() == 0) {
                return "";
            }

            return parameters.getString(key);
        } catch (ElementException e) {
        }
        return null;
    }

    /**
     * Keys are the prefix text followed by the id, so prefix "Home" and id 12 give "Home12". A
     * null prefix counts as "" and negative ids give null.
     */
    public static Data getCachedParameters(String prefix, Integer instanceId) {

        try {
            if (prefix == null) {
                prefix = "";
            }

            if (instanceId < 0) {
                return null;
            }

            ensureCache();

            StringBuilder builder = new StringBuilder();
            builder.append(prefix);
            builder.append(instanceId.toString());

            return componentCache.get(builder.toString());
        } catch (ElementException e) {
        }
        return null;
    }

    public static void ensureCache() {
        if (componentCache == null) {
            componentCache = new HashMap<>();
        }
    }

    public static String getCachedProperty(String prefix, int instanceId, String property) {
        try {
            if (prefix == null) {
                prefix = "";
            }

            if (property == null || property.length() == 0) {
                return null;
            }

            Data data = getCachedParameters(prefix, instanceId);
            if (data == null) {
                return null;
            }

            return data.getString(property);
        } catch (ElementException e) {
        }
        return null;
    }

    /**
     * Same lookup as getCachedProperty but reads an integer, with 0 when the property is absent or
     * unreadable according to Data.getInt.
     */
    public static Integer getCachedInteger(String prefix, int instanceId, String property) {

        if (prefix == null) {
            prefix = "";
        }

        if (property == null || property.length() == 0) {
            return null;
        }

        Data data = getCachedParameters(prefix, instanceId);
        if (data == null) {
            return null;
        }

        return data.getInt(property, 0);
    }

    /**
     * Removes every key that starts with the given text, through the iterator so the map can be
     * changed during the loop. Prefix "Home" also removes entries stored under any longer prefix
     * beginning with "Home". Empty or null prefixes remove nothing and return false.
     */
    public static boolean removeCachedPrefix(String prefix) {

        if (prefix == null || prefix.length() == 0) {
            return false;
        }

        ensureCache();
        Iterator<Map.Entry<String, Data>> it = componentCache.entrySet().iterator();
        while (it.hasNext()) {
            String key = it.next().getKey();
            if (key.startsWith(prefix)) {
                it.remove();
            }
        }
        return true;
    }

    public static boolean removeCached(String prefix, Integer instanceId) {
        if (prefix == null) {
            prefix = "";
        }

        if (instanceId < 0) {
            return false;
        }

        ensureCache();
        StringBuilder builder = new StringBuilder();
        builder.append(prefix);
        builder.append(instanceId.toString());

        componentCache.remove(builder.toString());

        return true;
    }

    public static boolean putCachedParameters(String prefix, Integer instanceId, Data data) {

        if (prefix == null) {
            prefix = "";
        }

        if (instanceId < 0) {
            return false;
        }

        if (data == null) {
            return false;
        }

        ensureCache();
        StringBuilder builder = new StringBuilder();

        builder.append(prefix);
        builder.append(instanceId.toString());
        componentCache.put(builder.toString(), data);
        return true;
    }

    /**
     * Prefers a recorded fixed height. With no view the fixed value is returned even when it is
     * still -1. With a view but no recorded size (0 or -1), the live measured height is used.
     */
    public int getMeasuredHeight() {

        try {
            if (this.getComponentView() == null) {
                return fixedHeight;
            } else if (this.getComponentView().getView() == null) {
                return fixedHeight;
            } else if (fixedHeight == 0 || fixedHeight == -1) {
                return this.getComponentView().getView().getMeasuredHeight();
            } else {
                return fixedHeight;
            }
        } catch (ElementException e) {
        }
        return 0;
    }

    public int getMeasuredWidth() {
        if (this.getComponentView() == null) {
            return fixedWidth;
        } else if (this.getComponentView().getView() == null) {
            return fixedWidth;
        } else if (fixedWidth == 0 || fixedWidth == -1) {
            return this.getComponentView().getView().getMeasuredWidth();
        } else {
            return fixedWidth;
        }
    }

    public int getFixedWidth() {
        return fixedWidth;
    }

    public int getFixedHeight() {
        return fixedHeight;
    }

    public void setFixedWidth(int fixedWidth) {
        try {
            this.fixedWidth = fixedWidth;
        } catch (ElementException e) {
        }
    }

    public void setFixedHeight(int fixedHeight) {
        try {
            this.fixedHeight = fixedHeight;
        } catch (ElementException e) {
        }
    }

    public boolean hasBinding() {
        try {
            return !TextUtils.isEmpty(this.getBinding());
        } catch (ElementException e) {
        }
        return false;
    }

    public boolean isBindingDependent() {
        return bindingDependent;
    }

    public String getName() {
        return name;
    }

    public boolean isPageComponent() {
        return this.isPage();
    }

    public BaseElement getRoot() {
        return root;
    }

    public boolean isChanged() {
        return changed;
    }

    /**
     * Sets the flag on this node and each ancestor up to the root; the root's parent is itself, so
     * the walk stops there.
     */
    public void markChanged(boolean forceLoad) {
        this.changed = forceLoad;

        if (this != this.getRoot()) {
            this.getParent().markChanged(forceLoad);
        }
    }

    /**
     * getLocalVisibleRect overwrites the rectangle filled by getHitRect, and the result is true
     * when any part of the view is visible.
     */
    public boolean isVisibleInScroll(ScrollView scrollableContainer2) {

        if (this.getComponentView() == null) {
            return false;
        }

        if (this.getComponentView().getView() == null) {
            return false;
        }

        Rect scrollBounds = new Rect();
        scrollableContainer2.getHitRect(scrollBounds);
        if (this.getComponentView().getView().getLocalVisibleRect(scrollBounds)) {
            return true;
        }
        return false;
    }

    public void deselect() {
        try {
            setSelected(false);
        } catch (ElementException e) {
        }
    }

    public void toggleSelected() {
        try {
            setSelected(!isSelected());
        } catch (ElementException e) {
        }
    }

    public void selectComponent() {
        try {
            setSelected(true);
        } catch (ElementException e) {
        }
    }

    /**
     * The flag is also written into parameters, so a later re-read through readLayoutParameters
     * keeps the new state instead of the definition's original.
     */
    public void setSelected(boolean selected) {
        try {
            this.selected = selected;
            this.setParameter("selected", Boolean.toString(this.selected));
            this.refreshView();
        } catch (ElementException e) {
        }
    }

    public void disableSelf() {
        try {
            setEnabled(false);
        } catch (ElementException e) {
        }
    }

    public void enableSelf() {
        try {
            setEnabled(true);
        } catch (ElementException e) {
        }
    }

    /**
     * Like setSelected, the new state is stored in parameters so re-reading attributes does not
     * undo it.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        this.setParameter("enabled", Boolean.toString(this.enabled));
        this.refreshView();
    }

    public void setParameter(String key, String val) {
        try {
            if (TextUtils.isEmpty(key)) {
                return;
            }
            this.parameters.putString(key, val);
        } catch (ElementException e) {
        }
    }

    public void clearView() {
        if (componentView != null) {
            componentView.releaseView();
        }
    }

    public void resetView() {
        try {

            this.componentView = null;
            this.loadHandled = false;
        } catch (ElementException e) {
        }
    }

    /**
     * Matches keys ignoring case, unlike a direct getString lookup.
     */
    boolean hasParameter(String name) {
        try {
            if (parameters == null) {
                return false;
            }

            Iterator<String> iterator = parameters.keys();
            while (iterator.hasNext()) {
                if (iterator.next().equalsIgnoreCase(name)) {
                    return true;
                }
            }
        } catch (ElementException e) {
        }
        return false;
    }

    public Data getParameters() {
        return parameters;
    }

    /**
     * Snapshot of name, value, action lists, visibility and keyPress.
     */
    public Data buildState() {
        Data data = new Data();
        data.putString("name", name);
        data.putString("value", value);
        if (actions != null) {
            data.putDataList("actions", actions);
        }
        if (loadActions != null) {
            data.putDataList("loadActions", loadActions);
        }
        data.putString("visibility", visibility.toString());
        data.putString("keyPress", getParameter("keyPress"));
        return data;
    }

    public void setFragment(Fragment fragment) {
        try {

            this.fragment = fragment;
        } catch (ElementException e) {
        }
    }

    public String getStateKey() {
        return stateKey;
    }

    public Fragment getFragment() {
        return fragment;
    }

    /**
     * Walks from the parent toward the root and uses the child fragment manager of the first
     * ancestor that has both a view and a fragment. For the root itself, the parent is the root,
     * so the activity's active manager is returned.
     */
    public FragmentManager getFragmentManager() {
        if (this.getActivity() == null) {
            return null;
        }
        // if component view is not null and fragment is not null
        // then take this.componentView.fragment.childFragmentManager
        // otherwise getActivity.getActiveFragmentManager
        FragmentManager manager = getActivity().getActiveFragmentManager();

        BaseElement rootComponent = this.getRoot();
        BaseElement currentNode = this.getParent();

        while (rootComponent.getName() != currentNode.getName()) {
            if (currentNode.getComponentView() != null && currentNode.getFragment() != null) {
                return currentNode.getFragment().getChildFragmentManager();
            }
            currentNode = currentNode.getParent();
        }
        return manager;
    }

    public void refreshIfVisible() {

        if (isFullyVisible()) {
            trackView();
        }
    }

    public BaseElement getParent() {
        return parent;
    }

    public GestureTargetView getComponentView() {
        return componentView;
    }

    /**
     * Binds to the given view when its tag equals the name, ignoring case. Otherwise it binds to a
     * descendant found by findViewWithTag, which compares tags with equals; tagViewInstance sets
     * that tag to the name.
     */
    public void attachView(View view) {
        if (view.getTag() != null && view.getTag().toString().equalsIgnoreCase(name)) {
            componentView = new GestureTargetView(view, this);
        } else {
            View taggedView = view.findViewWithTag(name);
            if (taggedView != null) {
                componentView = new GestureTargetView(taggedView, this);
            }
        }
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Written into the definition, like selected, then re-rendered.
     */
    public void setValue(String value) {
        this.value = value;
        this.setParameter("value", value);
        this.refreshView();
    }

    public int getIndex() {
        return currentIndex;
    }

    /**
     * Binding-dependent nodes build the key through ViewUtils.restoreIndexedPath from the action
     * key and binding; others use the binding as it stands. With a key, the stored value replaces
     * both the value field and the definition's value, overwriting anything set by setValue.
     */
    public void updateStateKey() {
        String id = this.isBindingDependent() ? ViewUtils.restoreIndexedPath(this.getActionKey(), this.getBinding()) : this.getBinding();
        this.stateKey = id;
        if (!TextUtils.isEmpty(id)) {
            DataStore store = DataStore.getInstance();
            this.value = store.getValue(id);
            this.parameters.putString("value", this.value);
        }
    }

    /**
     * Reacts only when a view exists and the page event matches this node's load condition.
     * Binding-dependent nodes have their parent page reload them. Others clear loadHandled so
     * visible actions can fire again, then post a first-load render to the activity's UI thread.
     */
    @Override
    public void onPageLoaded(String val) {


        try {
            if (this.getComponentView() == null) {
                return;
            }

            if (this.matchesLoadAction(val)) {

                if (this.bindingDependent) {
                    refreshPage();
                } else {
                    this.loadHandled = false;

                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Data data = new Data();
                                data.putBoolean("isFirstTimePageLoad", true);
                                sendEvent(data);
                            }
                        });
                    }
                }
            }
        } catch (ElementException e) {
        }
    }

    /**
     * Scans each |~ ... ~| segment in turn for the token, removing checked segments and recursing
     * on what is left. For example, "|~a.b~| x |~cart[selected]~|" with token "cart" checks "a.b",
     * drops it, then finds "cart[selected]". When the first "~|" comes before the first "|~", the
     * result is false.
     */
    protected boolean containsAction(String token, String action) {

        if (TextUtils.isEmpty(action)) {
            return false;
        }

        if (!action.contains("|~")) {
            return false;
        }

        if (!action.contains("~|")) {
            return false;
        }

        int startIndex = action.indexOf("|~") + 2;
        int endIndex = action.indexOf("~|");
        if (startIndex < endIndex) {
            String expression = action.substring(action.indexOf("|~") + 2, action.indexOf("~|"));

            if (expression.contains(token)) {
                return true;
            }

            StringBuilder builder = new StringBuilder();
            builder.append("|~");
            builder.append(expression);
            builder.append("~|");

            action = action.replace(builder.toString(), "");

            return containsAction(token, action);
        }

        return false;
    }

    /**
     * Like onPageLoaded, but uses matchesBinding and never reloads through the parent page: a
     * matching node clears loadHandled and is re-rendered as a first load on the UI thread.
     */
    @Override
    public void onMessage(String val) {
        try {
            if (this.getComponentView() == null) {

                return;
            }

            if (this.matchesBinding(val)) {
                this.loadHandled = false;

                if (activity != null) {

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Data data = new Data();
                                data.putBoolean("isFirstTimePageLoad", true);
                                sendEvent(data);
                            } catch (ElementException e) {
                            }
                        }
                    });
                }
            }
        } catch (ElementException e) {
        }
    }

    /**
     * Returns the single-object action for a kind, or null. Only load, click, swipe variants and
     * deep link are known here; change, focus, key and visible actions exist only as lists through
     * getActions.
     */
    public Data getActionByName(String type) {
        switch (type.toUpperCase(Locale.ROOT)) {
            case "LOAD":
                return loadAction;
            case "CLICK":
                return clickAction;
            case "SWIPE":
                return swipeAction;
            case "SWIPEUP":
                return swipeUpAction;
            case "SWIPEDOWN":
                return swipeDownAction;
            case "SWIPELEFT":
                return swipeLeftAction;
            case "SWIPERIGHT":
                return swipeRightAction;
            case "DEEPLINK":
                return deepLinkAction;
        }
        return null;
    }

    /**
     * Kind names match in any case, and unknown kinds give null. The returned lists are the live
     * fields, which may be shared with the parent for click and swipe kinds.
     */
    public List<Data> getActions(String type) {
        try {
            switch (type.toUpperCase(Locale.ROOT)) {
                case "LOAD":
                    return loadActions;
                case "CLICK":
                    return actions;
                case "SWIPE":
                    return swipeActions;
                case "SWIPEUP":
                    return swipeUpActions;
                case "SWIPEDOWN":
                    return swipeDownActions;
                case "SWIPELEFT":
                    return swipeLeftActions;
                case "SWIPERIGHT":
                    return swipeRightActions;
                case "DEEPLINK":
                    return deepLinkActions;
                case "CHANGE":
                    return changeActions;
                case "ON_FOCUS":
                    return focusActions;
                case "LOST_FOCUS":
                    return lostFocusActions;

                case "KEYPRESS":
                    return keyActions;
                case "VISIBLE":
                    return visibleActions;
            }
            return null;
        } catch (ElementException e) {
        }
        return null;
    }

    /**
     * Only click and swipe actions count here; load, deep-link, change, focus, key and visible
     * actions do not make this true.
     */
    public boolean hasActions() {
        return this.actions.size() > 0 || this.swipeActions.size() > 0 || this.swipeLeftActions.size() > 0
                || this.swipeUpActions.size() > 0 || this.swipeRightActions.size() > 0 || this.swipeDownActions.size() > 0
                || clickAction != null || swipeAction != null || swipeUpAction != null || swipeDownAction != null || swipeLeftAction != null || swipeRightAction != null;

    }

    /**
     * Builds the view of the component named by selectedElement, which resolveSelectedComponent
     * removed from the parent container; null when there is none.
     */
    public View createSelectedView(CcmdActivity activity, Data data) {
        try {
            BaseElement selectedComponent = this.selectedComponent;
            if (selectedComponent != null) {
                return selectedComponent.createView(activity, data);
            }
        } catch (ElementException e) {
        }
        return null;
    }

    public void tagView(View component) {

        try {
            this.tagViewInstance(component, null);
        } catch (ElementException e) {
        }
    }

    /**
     * The plain tag holds the name, which attachView and findViewWithTag rely on. The keyed tags
     * carry the instance id, action parameter and raw analytics tag for code that reads them back
     * from the View.
     */
    public void tagViewInstance(View v, String actionParam) {
        v.setTag(this.name);
        v.setTag(com.quaridor.shellfleet.R.id.instance_tag, this.instanceId);
        v.setTag(com.quaridor.shellfleet.R.id.action_param_tag, actionParam);
        v.setTag(com.quaridor.shellfleet.R.id.analytics_tag, this.analyticsTag);
    }

    /**
     * Expects exactly one of the three parameter objects; the last non-null one provides the
     * percent info and becomes the view's params. Pixel margins come from resolve(0); percent
     * values are then set for each binding that reports isSet, as value/100, so "5%" gives 0.05. A
     * size of 0 is not turned into a percent and keeps the wrap-content size chosen in
     * applyLayout.
     */
    public void applyLayoutParams(BoundedLayoutParams boundedLayoutParams,
                                  PercentLinearLayout.LayoutParams percentLinearLayoutParams,
                                  PagingViewPager.PercentLayoutParams pagerLayoutParams,
                                  View component) {
        int left, top, right, bottom;

        left = this.marginLeft.resolve(0);
        top = this.marginTop.resolve(0);
        right = this.marginRight.resolve(0);
        bottom = this.marginBottom.resolve(0);

        ViewGroup.LayoutParams resultLayoutParams = null;
        PercentLayoutHelper.PercentLayoutInfo percentInfo = null;

        if (boundedLayoutParams != null) {

            boundedLayoutParams.setMargins(left, top, right, bottom);
            boundedLayoutParams.gravity = this.alignV | this.alignH;
            percentInfo = boundedLayoutParams.getPercentLayoutInfo();
            resultLayoutParams = boundedLayoutParams;
        }

        if (percentLinearLayoutParams != null) {

            percentLinearLayoutParams.setMargins(left, top, right, bottom);
            percentLinearLayoutParams.gravity = this.alignV | this.alignH;
            percentInfo = percentLinearLayoutParams.getPercentLayoutInfo();
            resultLayoutParams = percentLinearLayoutParams;
        }

        // Pager params receive gravity but no pixel margins; only the percent margins below apply
        // to them.
        if (pagerLayoutParams != null) {
            pagerLayoutParams.gravity = this.alignV | this.alignH;
            percentInfo = pagerLayoutParams.getPercentLayoutInfo();
            resultLayoutParams = pagerLayoutParams;
        }

        if (this.marginLeft.isSet()) {
            percentInfo.leftMarginPercent = (this.marginLeft.getValue() / 100.0f);
        }

        if (this.marginTop.isSet()) {
            percentInfo.topMarginPercent = (this.marginTop.getValue() / 100.0f);
        }

        if (this.marginRight.isSet()) {
            percentInfo.rightMarginPercent = (this.marginRight.getValue() / 100.0f);
        }

        if (this.marginBottom.isSet()) {
            percentInfo.bottomMarginPercent = (this.marginBottom.getValue() / 100.0f);
        }

        if (this.heightSpec.isSet() && this.heightSpec.getValue() != 0.0f) {
            percentInfo.heightPercent = (this.heightSpec.getValue() / 100.0f);
        }

        if (this.widthSpec.isSet() && this.widthSpec.getValue() != 0.0f) {
            percentInfo.widthPercent = (this.widthSpec.getValue() / 100.0f);
        }

        // SET LAYOUT SIZES
        component.setLayoutParams(resultLayoutParams);
    }

    /**
     * Tags the view, applies the enabled state and measured size, then chooses the parameter
     * class. Overlay and map parents use BoundedLayoutParams. Other parents, or the root, use the
     * pager or percent-linear variant, depending on the view's actual parent. A size value of 0
     * means WRAP_CONTENT.
     */
    protected void applyLayout(View component) {

        this.tagView(component);
        component.setEnabled(this.enabled);
        ViewMeasureHelper.Companion.applyMeasuredSize(this, component);
        int _height = this.heightSpec.resolve(0);
        int _width = this.widthSpec.resolve(0);

        // The && binds tighter than ||, so the root always takes this branch, whatever kind its
        // parent field points to.
        if (!(this.parent instanceof ScrollablePageNode) && !(this.parent instanceof MapElement) || this.parent == this) {

            if (component.getParent() instanceof PagingViewPager) {

                PagingViewPager.PercentLayoutParams layoutParams = new PagingViewPager.PercentLayoutParams(
                        (widthSpec.getValue() == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : _width),
                        (heightSpec.getValue() == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : _height), minWidth, minHeight, maxWidth, maxHeight);

                this.applyLayoutParams(null, null, layoutParams, component);
            } else {

                PercentLinearLayout.LayoutParams layoutParams = new PercentLinearLayout.LayoutParams(
                        (widthSpec.getValue() == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : _width),
                        (heightSpec.getValue() == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : _height), minWidth, minHeight, maxWidth, maxHeight);

                this.applyLayoutParams(null, layoutParams, null, component);
            }
        } else {

            BoundedLayoutParams layoutParams = new BoundedLayoutParams(
                    (widthSpec.getValue() == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : _width),
                    (heightSpec.getValue() == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : _height), minWidth, minHeight, maxWidth, maxHeight);

            this.applyLayoutParams(layoutParams, null, null, component);
        }
    }

    /**
     * True only when the whole view is on screen: the global visible rectangle must exist and
     * match the view's full width and height.
     */
    public boolean isFullyVisible() {

        if (this.getComponentView() == null) {
            return false;
        }

        if (this.getComponentView().getView() == null) {
            return false;
        }

        Rect scrollBounds = new Rect();
        return this.getComponentView().getView().getGlobalVisibleRect(scrollBounds)
                && this.getComponentView().getView().getHeight() == scrollBounds.height()
                && this.getComponentView().getView().getWidth() == scrollBounds.width();
    }


    public abstract void initialize();

    public abstract View createView(CcmdActivity activity, Data pvars);

    /**
     * A percentage size needs the view's width. When the width is still 0, a layout listener
     * records the measured width as the fixed width and sets the size on every later layout pass.
     * Other units are resolved against 0 and applied at once, in pixels.
     */
    protected void applyTextSize(int componentWidth, View component, CcmdActivity activity) {
        if (component instanceof TextView) {
            if (this.textSize.getUnit() == Binding.Unit.PERCENTAGE) {
                if (componentWidth == 0) {
                    View.OnLayoutChangeListener listener = new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                                   int oldTop, int oldRight, int oldBottom) {
                            int width = v.getMeasuredWidth();
                            setFixedWidth(width);
                            ((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.resolve(width));
                        }
                    };
                    component.addOnLayoutChangeListener(listener);

                } else {
                    ((TextView) component).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.resolve(componentWidth));
                }
            } else {
                ((TextView) component).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.resolve(0));
            }
        }

    }


    private void setBorder(Data parameters) {
        this.borderSize = parameters.getText("borderSize", "0m");
        this.borderRadius = parameters.getText("borderRadius", "0m");
        this.borderColor = parameters.getStyle("borderColor", "Transparent");
    }

    /**
     * Lengths are resolved against the given size. Border drawing only happens when the border
     * size is above 0. On API 23 and later the border also becomes the foreground and the
     * background's corners are rounded. Older versions use square border corners and pad the view
     * by the border width instead. The view is clipped to its background outline.
     */
    final void applyBorderStyle(int componentWidth, View component) {

        component.setOutlineProvider(ViewOutlineProvider.BACKGROUND);

        int borderPx = this.borderSize.resolve(componentWidth);

        int radius = this.borderRadius.resolve(componentWidth);
        if (componentView != null) {
            componentView.setCornerRadius(radius);
        }


        GradientDrawable border = new GradientDrawable();
        border.setColor(0);
        border.setStroke(borderPx, this.borderColor.getStartColor());
        border.setCornerRadius(radius);

        if (this.borderSize.getValue() > 0) {
            Drawable background = component.getBackground();
            if (background != null) {
                // Layering keeps an existing background, such as the color from setBackground,
                // under the stroke instead of replacing it.
                component.setBackground(new LayerDrawable(new Drawable[]{background, border}));

            } else {
                component.setBackground(border);
            }

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (background instanceof GradientDrawable) {
                    ((GradientDrawable) background).setCornerRadius(radius);
                }else if(background instanceof RoundedBitmapDrawable){
                    ((RoundedBitmapDrawable) background).setCornerRadius(radius);
                }
                component.setForeground(border);
            } else {
                border.setCornerRadius(0);
                component.setPadding(borderPx, borderPx, borderPx, borderPx);
            }
            component.setClipToOutline(true);
        }

        // Elevation is given in dp and converted with the screen density: "10" at density 2.0
        // gives 20.5 pixels. A non-numeric elevation text would make parseInt throw.
        if (shadow) {
            float scale = getActivity().getResources().getDisplayMetrics().density;

            component.setElevation((Integer.parseInt(elevation) * scale + 0.5f));
        }
    }

    /**
     * With a size of 0 the border is deferred to a LayoutChangeListener that supplies the measured
     * height. That listener stays attached and re-applies the border on each layout change.
     */
    final void setupLayoutListener(int componentWidth, View component) {
        try {
            if (componentWidth == 0) {
                component.addOnLayoutChangeListener(new LayoutChangeListener(this));
                return;
            }
            applyBorderStyle(componentWidth, component);
        } catch (ElementException e) {
        }
    }

    /**
     * The cache entry is dropped unless withPreviousState is "true"; null data keeps it. The
     * definition is then re-read from the constructor-time snapshot, so changes made later through
     * setValue, setSelected or applyParameters are not carried over.
     */
    public void reloadState(Data data) {

        if (data != null && (!data.has("withPreviousState")
                || !data.getString("withPreviousState").equalsIgnoreCase("true"))) {
            removeCachedSelf();
        }
        resetView();

        loadParameters(getOriginalParameters());
    }

    public Data getOriginalParameters() {
        return originalParameters;
    }

    /**
     * Rejects mismatched arrays up front. An empty name stops the loop and returns false after
     * earlier pairs have already been written. Null values are stored as "" and written back into
     * the caller's array. Everything except actions is then re-read, and the view refreshed.
     */
    public boolean applyParameters(String[] names, String[] vals) {

        if (this.parameters == null) {
            return false;
        }
        if (names.length != vals.length) {
            return false;
        }

        for (int i = 0; i < names.length; i++) {

            String name = names[i];
            if (name == null || name.length() == 0) {
                return false;
            }

            String val = vals[i];
            if (val == null) {
                val = "";
                vals[i] = val;
            }

            this.parameters.putString(name, val);
        }

        readAttributes(this.parameters);
        readLayoutParameters(this.parameters);
        readColors(this.parameters);
        readTextStyle(this.parameters);
        setBorder(this.parameters);
        this.refreshView();

        return true;
    }

    /**
     * Takes a "component.property" token. "title.textColor" returns that parameter when this node
     * is named title; "title" alone returns the whole definition as text; "title." splits to one
     * word and behaves like "title". Three or more parts give "". An empty component part, as in
     * ".color", matches any node.
     */
    public String getParameterValue(String token) {
        try {
            if (TextUtils.isEmpty(token)) {
                return "";
            }

            String component = token, property = "";
            if (token.contains(".")) {
                String[] words = token.split("\\.");
                if (words.length == 2) {
                    component = words[0];
                    property = words[1];
                } else if (words.length == 1) {
                    component = words[0];
                } else {
                    return "";
                }
            }

            if (!(TextUtils.isEmpty(component) || getName().equalsIgnoreCase(component))) {
                return "";
            }

            return TextUtils.isEmpty(property) ? getParameters().toString() : (hasParameter(property)
                    ? getParameter(property)
                    : "");
        } catch (ElementException e) {
        }
        return null;

    }

    /**
     * Matches when the binding contains the event's base name and "[selected]". It also matches
     * when the loadActions text has token segments containing each of them; they need not be in
     * the same segment. For "cart.total" the base name is "cart".
     */
    public boolean matchesLoadAction(String name) {
        try {
            boolean status = false;
            String baseName = name.split("\\.")[0];

            if (!TextUtils.isEmpty(this.getBinding())) {
                if (this.getBinding().contains(baseName) && this.getBinding().contains("[selected]")) {
                    return true;
                }
            }

            if (containsAction(baseName, this.getParameters().getString("loadActions"))
                    && containsAction("[selected]", this.getParameters().getString("loadActions"))) {
                status = true;
            }

            return status;
        } catch (ElementException e) {
        }
        return false;
    }

    /**
     * Only page containers can reload a child; under any other parent nothing happens.
     */
    public void refreshPage() {
        if (getParent().isPage()) {
            ((ContainerElement) getParent()).reloadChild(getInstanceId());
        }
    }

    /**
     * Fires VISIBLE actions at most once per view, and only when this node has such actions, a
     * real View, and is at least partly visible in the given scroll container. A null container
     * fires nothing. loadHandled blocks repeats until it is cleared.
     */
    public void dispatchVisibleActions(ScrollView scrollableContainer) {
        try {
            if (this.loadHandled) {
                return;
            }

            if (this.getActions("VISIBLE").isEmpty()) {
                return;
            }

            if (this.getComponentView() == null) {
                return;
            }

            if (this.getComponentView().getView() == null) {
                return;
            }

            if (scrollableContainer != null) {
                if (this.isVisibleInScroll(scrollableContainer)) {

                    ActionDispatcher.onEvent(this, "VISIBLE",
                            activity, this.getComponentView().getView());
                    this.loadHandled = true;
                }
            }

        } catch (ElementException e) {
        }
    }

    /**
     * For "Tap" on a node without its own tag, the request climbs the tree until a node with a
     * tag, or the root, answers. For example, an untagged button inside a tagged card reports the
     * card's tag. Other events use only this node's resolved tag.
     */
    public String resolveTag(String event) {
        if ("Tap".equalsIgnoreCase(event) && TextUtils.isEmpty(this.analyticsTag)) {
            if (getRoot() == this) {
                return this.resolvedAnalyticsTag;
            }
            return getParent().resolveTag(event);
        }
        return this.resolvedAnalyticsTag;
    }

    public boolean isPage() {
        return this instanceof ContainerElement;
    }

    public List<Data> getLoadActions() {
        return loadActions;
    }

    public Binding getHeightSpec() {
        return heightSpec;
    }

    public Binding getWidthSpec() {
        return widthSpec;
    }

}
