/*
 * Base for UI components that hold child elements. The constructor builds the children from the
 * child entries of the parameter definition, reads the carousel, scrollSnap and padding settings,
 * and links an optional scroll target. createView picks one of three abstract view factories,
 * wraps the result in a GestureTargetView and adds a layout listener that runs a pending callback.
 * After the base class handles them, activity, reset, reload, refresh, index, visibility and
 * action-key calls are passed on to each child. When a binding exists, the first child becomes a
 * template, and children are then made per view through getChildForView and cached in viewCache.
 */
package com.quaridor.ccmd.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.ScrollView;
import android.view.ViewTreeObserver;

import app.action2.Data;
import app.fonts.StateException;
import app.log.Binding;
import app.pages.PageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public abstract class ContainerElement extends BaseElement {
    /**
     * Set only by attachToScrollParent, to the container whose scroll element names this one.
     */
    protected ContainerElement parent2;
    /**
     * Container named by the "scrollElement" parameter and found through findComponent; linking
     * marks it as scroll-parented by this container.
     */
    public ContainerElement scrollTarget;
    protected int firstChild;
    protected int startIndex;
    protected int pageIndex;
    /**
     * Live list: getChildren returns this same reference, so changes made by callers affect
     * lifecycle propagation.
     */
    private List<BaseElement> children = new ArrayList<>();
    protected boolean active = true;
    protected String scrollElementName = "";
    /**
     * removeChild moves children here instead of dropping them; clearChildren does not add to this
     * list.
     */
    protected List<BaseElement> removedChildren = new ArrayList<>();
    protected int pendingIndex = -1;
    protected String selectedChild = "";
    /**
     * Set by selectChild from the child's getIndex and used to resolve "[selected]" paths; it
     * starts at -1, but resetState sets it to 0.
     */
    protected int selectedChildIndex = -1;
    protected int selectedPage = -1;
    /**
     * First child taken out of the list when the container has a binding; getChildForView builds
     * every per-view child from its original parameters.
     */
    private BaseElement template;
    protected int containerType;
    protected boolean carousel; //whether or not to use carousel layout
    /**
     * Maps each view handed to getChildForView to the child made for it, so that each view gets
     * exactly one child.
     */
    protected HashMap<View, BaseElement> viewCache = new HashMap<>();

    /**
     * Read in the constructor from "paddingT", "paddingB", "paddingL" and "paddingR", each
     * defaulting to "0%".
     */
    protected Binding paddingTop,
                    paddingBottom,
                    paddingLeft,
                    paddingRight;

    /**
     * Run on the next global layout of the group view and then cleared, so each assignment fires
     * at most once.
     */
    protected LayoutCallback pendingCallback;



    /**
     * Becomes true only in attachToScrollParent and is never reset; when true and there is no
     * binding, chooseView uses the carousel view.
     */
    private boolean scrollParented;
    public interface LayoutCallback {
        void onReady();
    }

    /**
     * Children are loaded before the scroll link and padding reads. Boolean.parseBoolean gives
     * true only for "true" in any letter case, so a value such as "yes" turns carousel off. With
     * carousel "true" and scrollSnap "false", the result is false.
     */
    public ContainerElement(Data parameters, BaseElement parent, int containerType) {
        super(parameters, parent);
        this.containerType = containerType;
        loadChildren(children);
        if (parameters.has("carousel")) {
            carousel = Boolean.parseBoolean(parameters.getString("carousel"));
        }
        // "scrollSnap" takes precedence over "carousel"
        if (parameters.has("scrollSnap")) {
            carousel = Boolean.parseBoolean(parameters.getString("scrollSnap"));
        }
        // The same lookup is repeated from createView, because it only searches while scrollTarget
        // is still null.
        linkScrollElement();
        paddingTop = parameters.getText("paddingT", "0%");
        paddingBottom = parameters.getText("paddingB", "0%");
        paddingLeft = parameters.getText("paddingL", "0%");
        paddingRight = parameters.getText("paddingR", "0%");
    }

    /**
     * The checks run in a fixed order: a binding gives the group view; otherwise carousel or
     * scroll-parenting gives the carousel view; otherwise the default view. Every case assigns a
     * view, so the incoming groupView is never returned unchanged. The Data parameter named
     * template hides the field of the same name.
     */
    private View chooseView(View groupView, Data template){
        if(hasBinding()){
            if(getChildren().size() > 0){
                // Only the first child is kept, as the template; all children, this one included,
                // are then removed from the list by clearChildren. With no children, the template
                // keeps its earlier value.
                this.template = getChildren().get(0); // populating template
                this.clearChildren();
            }
            groupView = createGroupView(template);
        } else if(carousel && !hasBinding()){
            groupView = createCarouselView(template);
        } else if(isScrollParent() && !hasBinding()){
            groupView = createCarouselView(template);
        } else if(!hasBinding() && !carousel){
            groupView = createDefaultView(template);
        }
        return groupView;
    }

    public abstract View createGroupView(Data groupStyle);

    public abstract View createCarouselView(Data groupStyle);

    public abstract View createDefaultView(Data groupStyle);


    public void addChildren(List<BaseElement> childrenList){
        try {
            for(BaseElement child : childrenList)
                this.addChild(child);
        }catch (StateException ex){
        }
    }

    /**
     * There is no duplicate check, so adding the same child twice lists it twice and it receives
     * every propagated call twice.
     */
    public void addChild(BaseElement child){
        try {
            children.add(child);
        }catch (StateException ex){
        }
    }

    @Override
    public void refreshIfVisible(){
        try {
            super.refreshIfVisible();
            for (BaseElement child : getChildren()) {
                child.refreshIfVisible();
            }
        }catch (StateException ex){
        }
    }

    /**
     * Unlike removeChild, this neither records the children in removedChildren nor disposes of
     * them.
     */
    public void clearChildren(){
        try {
            children.clear();
        }catch (StateException ex){
        }
    }

    @Override
    public Data buildState(){
        Data state = super.buildState();
        state.putString("selectedChild", selectedChild);
        state.putInt("firstChild", firstChild);
        return state;
    }


    public void clearViewCache(){
        try {
            viewCache.clear();
        }catch (StateException ex){
        }
    }

    protected void resetState(){
        startIndex = 0;
        pageIndex = 0;
        firstChild = 0;
        selectedChild = "";
        selectedChildIndex = 0;
        active = true;
    }

    @Override
    public boolean matchesLoadAction(String actionbinding){
        if (!carousel){
            return super.matchesLoadAction(actionbinding);
        } else {
            String [] acts = actionbinding.split("\\.");
            return (!TextUtils.isEmpty(getBinding()) && getBinding().contains(acts[0])) ;
        }
    }

    // creates a child from the template once per view and reuses it afterwards
    public BaseElement getChildForView(View view, int position) {
        // Each new child is parsed from the string form of the template's original parameters and
        // then added to children, so activity, reset and visibility calls also reach it. This
        // needs the template to be set, which happens only for a bound container that had at least
        // one child.
        BaseElement child;
        if (!viewCache.containsKey(view)) {
            Data definition = new Data(template.getOriginalParameters().toString());
            child = BaseElement.createComponent(definition, this);
            child.setActivity(getActivity());
            viewCache.put(view, child);
            addChild(child);
        } else {
            child = viewCache.get(view);
        }
        return child;
    }


    @Override
    public View createView(CcmdActivity activity, Data component) {
        this.setActivity(activity);
        View groupView = null;
        linkScrollElement();
        groupView = chooseView(groupView,component);
        // The listener stays registered for the life of the view; each layout pass only checks for
        // a pending callback.
        ViewTreeObserver observer = groupView.getViewTreeObserver();
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
                public void onGlobalLayout() {

                // The callback is read into a local variable before the call and the field is
                // cleared after it, so one assignment runs once.
                LayoutCallback cb = pendingCallback;
                if(cb != null){
                    cb.onReady();
                }
                pendingCallback = null;
            }
        };
        observer.addOnGlobalLayoutListener(layoutListener);
        this.componentView = new GestureTargetView(groupView, this);
        registerBackImage();
        sendEvent(component);
        return this.componentView.getView();
    }

    @Override
    public void setActivity(CcmdActivity activity){
        try {
            super.setActivity(activity);
            for (BaseElement child : children) {
                child.setActivity(activity);
            }
        }catch (StateException ex){
        }
    }

    @Override
    public void resetView(){
        try {
            super.resetView();
            for(BaseElement child : children){
                child.resetView();
            }
        }catch (StateException ex){
        }
    }

    @Override
    public String getParameterValue(String path){
        try{
            String container = path.contains(".") ? path.split("\\.")[0] : "";
            if(!TextUtils.isEmpty(container) && !getName().equalsIgnoreCase(container.replace("[selected]", ""))){
                return "";
            }
            String reqValue = super.getParameterValue(path);
            if(TextUtils.isEmpty(reqValue) && path.contains("[selected]")){
                if(TextUtils.isEmpty(path)){
                    return "";
                } else {
                    String selectedContainer =  path.contains(".") ? path.split("\\.")[0] : "";
                    String selectedChildPath = path.replaceFirst(getName() + "\\[selected]" + ".", "");
                    if(selectedContainer.contains("[selected]")){
                        BaseElement child = findChildById(selectedChildIndex);
                        if (child != null) {
                            reqValue = child.getParameterValue(selectedChildPath);
                        }
                    }
                }
            }

            if(TextUtils.isEmpty(reqValue)){
                String replaceString = getName() + ".";
                // For "list.title", each child is asked for "title" in list order, and the first
                // non-empty answer wins.
                String childPath = path.replaceFirst(replaceString, "");
                for(BaseElement child : children){
                    reqValue = child.getParameterValue(childPath);
                    if(!TextUtils.isEmpty(reqValue)){
                        break;
                    }
                }
            }
            return reqValue;


        }catch (StateException ex){
            return null;
        }
    }

    /**
     * PageView children detach their scroll view before they are disposed; the disposed children
     * stay in the list.
     */
    public void releaseChildren(){
        try {
            if(getChildren()!= null)
                for(BaseElement child : getChildren()){
                    if(child instanceof PageView)
                        ((PageView)child).detachScrollView();
                    child.dispose();

                }
        }
        catch (StateException ex){

        }

    }


    /**
     * Matches on each child's getIndex, not on list position or instance id, and returns the first
     * match.
     */
    public BaseElement findChildById(int id) {

        try {
            if(children == null)
                return null;
            for (BaseElement child : children) {
                int currentIndex = child.getIndex();
                if (currentIndex == id){
                    return child;
                }
            }
        }catch (StateException ex){
        }
        return null;
    }


    /**
     * Depth-first search. A child whose name is in the filter is skipped together with its whole
     * subtree. Otherwise findByName is tried on the child before descending into it, and the first
     * non-null result ends the search.
     */
    public BaseElement findDescendant(String name, HashSet<String> filter) {
        try {
            if(children == null)
                return null;
            BaseElement result = null;
            for (BaseElement child : children) {
                if(!filter.contains(child.getName())) {
                    result = child.findByName(name, filter);
                    if (result == null && child instanceof ContainerElement) {
                        result = ((ContainerElement) child).findDescendant(name, filter);
                    }
                    if (result != null)
                        return result;
                }
            }
            return result;
        }catch (StateException ex){
        }
        return null;
    }

    public List<BaseElement> getChildren() {
        return children;
    }

    public ContainerElement getParent2() {
        return parent2;
    }

    public int getSelectedPage(){
        return selectedPage;
    }

    public BaseElement getTemplate() { return template; }

    @Override
    public void sendEvent(final Data data){
        super.sendEvent(data);

        if(!hasBinding()) {
            View view;
            if ((getComponentView() != null) && (getComponentView().getView() != null) && (getComponentView().getView() instanceof ScrollView)){
                view = getComponentView().getView();
                view.getViewTreeObserver().addOnGlobalLayoutListener(new ScrollLayoutListener(this));
            }
        }
    }



    @Override
    public void reloadState(Data state){
        try {
            super.reloadState(state);
            for(BaseElement child : children){
                child.reloadState(state);
            }
        }catch (StateException ex){

        }
    }

    // children marked with "selectedElement" are created after all others
    public List<BaseElement> loadChildren(List<BaseElement> result){
        // The given list is filled in place and also returned; null components are skipped, and a
        // StateException returns null. For example, definitions A, B (marked "selectedElement")
        // and C produce A, C, B.
        try {
            Data template = getParameters();
            List<Data> templateChildren = template.getChildren();
            List<Data> deferredChildren = new ArrayList<>();

            for (Data def : templateChildren) {
                if (def.has("selectedElement")) {
                    deferredChildren.add(def);
                } else {
                    BaseElement child = BaseElement.createComponent(def, this);

                    if (child != null) {
                        result.add(child);
                    }
                }
            }

            for (Data def : deferredChildren) {
                BaseElement child = BaseElement.createComponent(def, this);

                if (child != null) {
                    result.add(child);
                }
            }
            return result;
        }catch (StateException ex){
            return null;
        }
    }

    public boolean isScrollParent(){
        return scrollParented;
    }

    public boolean isCarousel(){
        return carousel;
    }

    /**
     * Does nothing for a child not in the list. A removed child is not disposed; it is kept in
     * removedChildren.
     */
    public void removeChild(BaseElement child){
        if(children.contains(child)) {
            children.remove(child);
            removedChildren.add(child);
        }
    }

    /**
     * The index is compared with each child's getIndex, so removeChildAt(3) removes the child
     * whose getIndex is 3, wherever it sits in the list.
     */
    public boolean removeChildAt(int childIndex) {
        try {
            BaseElement child = findChildById(childIndex);
            if (child != null) {
                removeChild(child);
                return true;
            }
        }catch (StateException ex){

        }
        return false;
    }

    /**
     * The name and index are recorded before selectComponent and refreshPage, so both calls
     * already see the new selection; the hook is called last. This always returns true.
     */
    public boolean selectChild(BaseElement child) {
        selectedChild = child.getName();
        selectedChildIndex = child.getIndex();
        child.selectComponent();
        refreshPage();
        onSelectionChanged(selectedChildIndex);
        return true;
    }

    /**
     * This feeds a page index to the same hook that selectChild feeds child indexes, and it always
     * returns true.
     */
    public boolean setSelectedPage(int selectedIndex){
        selectedPage = selectedIndex;
        onSelectionChanged(selectedPage);
        return true;
    }

    public void onSelectionChanged(int index){ }

    @Override
    public void onMessage(String message){ }

    @Override
    public void onRefresh(){ }

    /**
     * Renders the child with this instance id again as a first load, so it re-reads its bound
     * values in place. Runs on the UI thread; a child without a view is left alone.
     */
    public void reloadChild(int instanceId) {
        // Only the first child with a matching instance id and a view is reloaded. A match without
        // a view, or a missing activity, lets the loop continue.
        for (final BaseElement child : children) {
            if (child.getInstanceId() == instanceId && child.getComponentView() != null && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Data data = new Data();
                        data.putBoolean("isFirstTimePageLoad", true);
                        child.sendEvent(data);
                    }
                });
                return;
            }
        }
    }

    @Override
    public void initialize() {
    }

    /**
     * One-way link: nothing in this class clears scrollParented or parent2 once they are set.
     */
    public void attachToScrollParent(ContainerElement container){
        try {
            this.scrollParented = true;
            this.parent2 = container;
        }catch (StateException ex){

        }
    }

    @Override
    public void setCurrentIndex(int index){
        try {
            // Every child receives the same index as this container.
            super.setCurrentIndex(index);
            for (BaseElement child : getChildren())
                child.setCurrentIndex(index);
        }catch (StateException ex){
        }
    }

    public void propagateView(View view){
        // A bound container does not attach the view to itself. Page children are cast to
        // ContainerElement and pass the view on further; other children attach it directly.
        if(!hasBinding()) {
            super.attachView(view);
        }
        for(BaseElement child: children){
            if(child.isPage()){
                ((ContainerElement)child).propagateView(view);
            } else
                child.attachView(view);
        }

    }

    public void propagateScroll(ScrollView view){
        // Does nothing until isChanged() is true. Unlike checkVisibility, this element
        // itself is not dispatched.
        if(!isChanged())
            return;
        for(BaseElement child: children){
            child.dispatchVisibleActions(view);
        }
    }

    @Override
    public void checkVisibility(ScrollView view){
        // When this element has changed, it checks itself and then each child; container children
        // recurse the same way.
        if(!isChanged())
            return;
        super.checkVisibility(view);
        for(BaseElement child: children){
            child.checkVisibility(view);
        }
    }

    /**
     * The name is read from the parameters only while it is still empty, and the search repeats
     * only while no target has been found. Attaching again to the same target sets the same
     * fields.
     */
    private void linkScrollElement() {
        if (parameters.has("scrollElement") && TextUtils.isEmpty(scrollElementName)) {
            scrollElementName = parameters.getString("scrollElement");
        }
        if (scrollTarget == null && !TextUtils.isEmpty(scrollElementName)) {
            scrollTarget = (ContainerElement)this.findComponent(scrollElementName, null);
        }
        if (scrollTarget != null) {
            scrollTarget.attachToScrollParent(this);
        }
    }

    @Override
    public void setActionKey(String action){
        super.setActionKey(action);

        Data evt = new Data();
        evt.putBoolean("isFirstTimePageLoad", true);
        sendEvent(evt);

        for (BaseElement child : children){
            child.setActionKey(action);
            child.sendEvent(evt);
        }
    }

    @Override
    public boolean applyParameters(String[] binding, String[] values){
        boolean result = super.applyParameters(binding, values);

        for(BaseElement child: children){
            child.loadParameters(child.parameters);
            child.readTextStyle(child.parameters);
            child.refreshView();
        }
        return result;
    }
}
