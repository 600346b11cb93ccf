/*
 * Builds a tab container whose tab labels come from a "tabNames" list, from a field of each item
 * in a bound list, or from child numbers. The constructor and reloadState call setTabs, which
 * loads the labels, may build a filtered copy of the bound list named "<root>_<name>_Filtered_",
 * creates the header, reloads children and rebuilds the label-to-index map. createView stores the
 * fragment manager and builds a PercentLinearLayout into which a TabFragment is placed by a
 * fragment transaction. It then restores a cached tab position. Page-load and message callbacks
 * run on the UI thread. They either re-render and notify the fragment, or rebuild the tabs when
 * there is no fragment. resetView removes the fragment before the base reset.
 */
package com.quaridor.ccmd.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.action2.Data;
import app.action2.DataStore;
import app.data.TemplateUtils;
import app.fonts.ErrorBeta;
import app.paging.TabContainer;
import app.paging.TabFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TabbedComponent extends ContainerElement {
	/**
	 * Maps a tab label to its position; rebuilt at the end of each setTabs call.
	 */
	private HashMap<String, Integer> tabIndexMap = new HashMap<>();
	private FragmentManager fragmentManager =null;
	private TabFragment tabContent;
	private TabContainer tabHeader;
	/**
	 * Tab labels; with auto-scroll select, an empty label pads each end.
	 */
	private ArrayList<String> tabNames = new ArrayList<>();
	public Data pageData = null;

	TabbedComponent(Data parameters, BaseElement parent) {
		super(parameters, parent, 1);
		setTabs();
	}

	/**
	 * Sources are tried in order: explicit names, then the bound list, then children. With
	 * padding, ["", "A", "B", ""] maps A to 1, B to 2 and "" to 3, because the later duplicate
	 * overwrites the earlier one.
	 */
	private HashMap<String, Integer> initTabindex() {
		HashMap<String, Integer> indexMap = new HashMap<String, Integer>();

		int tabIndex = 0;
		if (tabNames.size() > 0) {
			for (String name : tabNames) {
				indexMap.put(name, tabIndex);
				tabIndex++;
			}
		} else if (getOriginalParameters().has("tabNamesBinding")) {
			String tabNamesBinding;
			if(Integer.parseInt("0")!=0){
				tabNamesBinding = null;
			}else {
				tabNamesBinding = getOriginalParameters().getString("tabNamesBinding");
				// replace removes every occurrence of the binding text, so "list.title" with
				// binding "list" becomes ".title".
				tabNamesBinding = tabNamesBinding.replace(getBinding(),"");
			}
			final List<Data> items = DataStore.getInstance().getList(getBinding());
			if (items != null && items.size() > 0) {
				for (Data item : items) {
					String obtainedTabNamesBindingvalue;
					if(Integer.parseInt("0")!=0){
						obtainedTabNamesBindingvalue = null;
					}else {
						 obtainedTabNamesBindingvalue = item.getValueAsString(tabNamesBinding);
					}
					// Items with an empty label get no entry but still advance the index, so
					// indices keep matching list positions.
					if (!TextUtils.isEmpty(obtainedTabNamesBindingvalue)) {
						indexMap.put(obtainedTabNamesBindingvalue, tabIndex);
					}
					tabIndex++;
				}
			}
		} else if (getChildren().size() > 0) {
			// Starts at 1, so the first child gets no entry; three children give {"1":1, "2":2}.
			for (int i = 1; i < getChildren().size(); i++) {
				indexMap.put(i + "", i);
			}
		}
		return indexMap;
	}

	@Override
	public View createDefaultView(Data data) {
		return createContentView();
	}

	/**
	 * The page count is the bound value parsed as an integer, or the child count, or the tab count
	 * when there are no children. The fragment is attached only with a positive count, a stored
	 * fragment manager and an activity that is not finishing.
	 */
	private View createContentView() {
		updateStateKey();
		int pageSize = 0;
		if (hasBinding()) {
			if (!TextUtils.isEmpty(getValue())) {
				// A non-numeric bound value makes parseInt throw NumberFormatException.
				pageSize = Integer.parseInt(getValue());
			}
		} else {
			pageSize = getChildren().size();
			if (pageSize == 0) {
				pageSize = this.getTabCount();
			}
		}


		PercentLinearLayout component = null;
		if (this.componentView == null) {
			component = new PercentLinearLayout(getActivity(),null);
		} else {
			component = (PercentLinearLayout) this.componentView.getView();
		}
		component.setOrientation(LinearLayout.VERTICAL);
		// A fresh id is set on each call, so the replace below targets this layout even when an
		// existing view is reused.
		component.setId(View.generateViewId());


		if (pageSize > 0 && fragmentManager != null && !getActivity().isFinishing()) {
			TabFragment fragment;
			FragmentTransaction fragmentTransaction;
			if(Integer.parseInt("0")!=0){
				fragmentTransaction = null;
				fragment = null;
			}else {
				 fragmentTransaction = fragmentManager.beginTransaction();
				 fragment = new TabFragment();
			}


			tabContent = fragment;

			// The model is set before the transaction so the fragment can reach this component
			// once it attaches.
			tabContent.setModel(this);
			int parseInt;
			if(Integer.parseInt("0")!=0){
				parseInt = 0;
				component = null;
			}else {
				parseInt = component.getId();
			}
			fragmentTransaction.replace(parseInt, tabContent);
			 // commit only schedules the transaction; the fragment is not yet attached when this
			 // method returns.
			 fragmentTransaction.commit();
		}

		component.setGravity(alignV | alignH);
		return component;
	}

	public int getTabCount() {
		try {
			return tabNames.size();
		} catch (ErrorBeta e) {
			return 0;
		}
	}

	/**
	 * Unknown labels give -1, while a caught ErrorBeta gives 0.
	 */
	public int getTabIndex(String itemName) {
		try {
			if (tabIndexMap.size()> 0 && tabIndexMap.containsKey(itemName)) {
				return tabIndexMap.get(itemName);
			}
			return -1;
		} catch (ErrorBeta e) {
			return 0;
		}
	}

	/**
	 * Order matters: labels, then optional list filtering, then header, then children, then the
	 * index map, which depends on both labels and children.
	 */
	private void setTabs() {
		String NamesBindingValue ;
		Data tabNameParam;
		if(Integer.parseInt("0")!=0){
			tabNameParam = null;
			NamesBindingValue =  null;
		}else {
			tabNameParam = getOriginalParameters();
			NamesBindingValue = "";
		}

		if (tabNameParam.has("tabNames")) {
			Data parameters;
			String tabName = "tabNames";
			if(Integer.parseInt("0")!=0){
				parameters = null;
			}else {
				tabName= "tabNames";
				parameters = getOriginalParameters();
			}
			tabNames = parameters.getStringList(tabName);
			if (isAutoScrollSelect()) {
				tabNames.add(0, "");
				tabNames.add(tabNames.size(), "");
			}
		}
		if (getOriginalParameters().has("tabNamesBinding")) {
			NamesBindingValue = getOriginalParameters().getString("tabNamesBinding");
		}
		// Skipped when the binding already names a filtered list, so repeated calls do not filter
		// a filtered list.
		if (tabNames.size() > 0 && !TextUtils.isEmpty(NamesBindingValue) && !getBinding().contains("_Filtered_")) {
			String originaltabNames = null;
			String listName=null;
			if(Integer.parseInt("0")!=0){
				listName=getBinding();
			}else {
				originaltabNames = getBinding();
				StringBuilder stringBuilder;
				stringBuilder = new StringBuilder();
				String getRootName;
				if (Integer.parseInt("0") != 0) {
					getRootName = null;
				} else {
					getRootName =  getRoot().getName();
				}
				stringBuilder
						.append(getRootName)
						.append("_");
				// Example: root "home" and component "tabs" give "home_tabs_Filtered_".
				String listName1 = stringBuilder.append(getName())
						.append("_Filtered_")
						.toString();
				listName = listName1;
			}

			// Only when the store reports success are references switched to the filtered list
			// name.
			boolean result = DataStore.getInstance().updateListItems(listName, originaltabNames, NamesBindingValue, tabNames);
			if (result) {
				StringBuilder stringBuilder;
				stringBuilder = new StringBuilder();
				String getRootName;
				if (Integer.parseInt("0") != 0) {
					getRootName = null;
				} else {
					getRootName =  getRoot().getName();
				}
				stringBuilder
						.append(getRootName)
						.append("_");
				stringBuilder.append(getName());
				getRootName = "_Filtered_";
				stringBuilder.append(getRootName)
						.toString();

				replaceReferenceName(stringBuilder.toString());
			}
		}
		if (parameters.has("tabHeader")) {
			tabHeader = new TabContainer(parameters.getData("tabHeader"), this);
		}
		// Children are reloaded before initTabindex so the child-number fallback counts the
		// current children.
		clearChildren();
		List<BaseElement> components = new ArrayList<BaseElement>();
		addChildren(loadChildren(components));
		tabIndexMap = initTabindex();
	}

	@Override
	public View createGroupView(Data data) {
		return createContentView();
	}

	@Override
	public View createCarouselView(Data data) {
		return null;
	}

	@Override
	public View createView(CcmdActivity parent, Data data) {
		this.pageData = data;
		FragmentManager fragmentManager;
		if(Integer.parseInt("0")!=0){
			fragmentManager = null;
		}else {
			 fragmentManager = getFragmentManager();
		}

		// Stored before super.createView, because createContentView skips the fragment while this
		// field is null.
		this.fragmentManager = fragmentManager;
		View view = super.createView(parent, data);


		if (getComponentView() != null) {
			setFragment(tabContent);
		}

		String tabPosition;
		BaseElement root;
		String name;
		Integer instanceId;
		if(Integer.parseInt("0")!=0){
			root =null;
			name = null;
			instanceId = null;
		}else {
			root = getRoot();
			 name = root.getName();
			 instanceId = this.instanceId;
		}


		String cachedProperty;
		int mInstanceId;
		if(Integer.parseInt("0")!=0){
			cachedProperty = null;
			mInstanceId=1;
		}else {
			 cachedProperty = "tabPosition";
			 mInstanceId= instanceId;
		}
		// The cached position is keyed by root name and instance id, so a re-created view reopens
		// the tab selected before.
		tabPosition = BaseElement.getCachedProperty(name, mInstanceId, cachedProperty);

		if (!TextUtils.isEmpty(tabPosition)) {
			selectTab(tabPosition);
		}
		return view;
	}

	@Override
	public void reloadState(Data stateData) {
		try {
			super.reloadState(stateData);
			resetView();
			setTabs();
		} catch (ErrorBeta e) {
		}
	}

	public TabContainer getTabHeader() {
		return tabHeader;
	}

	@Override
	public void onPageLoaded(final String pageName) {
		try {
			// With no view yet, nothing is scheduled.
			final GestureTargetView view = getComponentView();
			if (view == null) {
				return;
			}
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (matchesLoadAction(pageName)) {
						Data data1;
						Data data = new Data();
						if(Integer.parseInt("0")!=0){
							data1 = null;
							data = null;
						}else {
							data1 =  data;
							data.putBoolean("isFirstTimePageLoad", true);
						}

						GestureTargetView componentView = TabbedComponent.this.componentView;
						if (componentView != null) {
							componentView.render(data1);
						}
						// Without a fragment, the labels and content view are rebuilt instead,
						// which may attach a new fragment.
						if (tabContent != null) {
							tabContent.notifyTab(pageName);
						} else {
							setTabs();
							createContentView();
						}
					} else {
						// Pages that do not match this component are passed on to every child.
						for (BaseElement child: getChildren()) {
							child.onPageLoaded(pageName);
						}
					}
				}
			});
		} catch (ErrorBeta e) {
		}
	}

	@Override
	public void onMessage(final String binding) {
		try {
			GestureTargetView view = getComponentView();
			if (view == null) {
				return;
			}
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (matchesBinding(binding)) {
						Data data1;
						Data data = new Data();
						if(Integer.parseInt("0")!=0){
							data1 = null;
							data = null;
						}else {
							data1 =  data;
							data.putBoolean("isFirstTimePageLoad", true);
						}

						GestureTargetView componentView = TabbedComponent.this.componentView;
						if (componentView != null) {
							componentView.render(data1);
						}
						if (tabContent != null) {
							tabContent.notifyTab(binding);
						} else {
							setTabs();
							createContentView();
						}
					} else {
						for (BaseElement child: getChildren()) {
							child.onMessage(binding);
						}
					}
				}
			});
		} catch (ErrorBeta e) {
		}
	}

	@Override
	public void resetView() {
		FragmentTransaction fragmentTransaction =null;
		tabHeader = null;
		if (tabContent != null && !getActivity().isFinishing()) {
			if(Integer.parseInt("0")==0){
			 	 fragmentTransaction = fragmentManager.beginTransaction();
				 fragmentTransaction.remove(tabContent);
			}
			fragmentTransaction.commit();
		}

		super.resetView();
	}

	/**
	 * True only when "tabHeader.autoScrollSelect" reads "true", ignoring case; anything else,
	 * including a caught ErrorBeta, gives false.
	 */
	public boolean isAutoScrollSelect() {
		boolean l_isAutoScrollSelect = false;
		String getValueForTabHeaderAutoScrollSelect;
		try {
			if(Integer.parseInt("0")!=0){
				getValueForTabHeaderAutoScrollSelect = null;
			}else {
				if(!TextUtils.isEmpty(getOriginalParameters().getValueAsString("tabHeader.autoScrollSelect"))) {
					 getValueForTabHeaderAutoScrollSelect = getOriginalParameters().getValueAsString("tabHeader.autoScrollSelect");
					if (getValueForTabHeaderAutoScrollSelect.equalsIgnoreCase("true")) {
						l_isAutoScrollSelect = true;
					}
				}

			}
		} catch (ErrorBeta e) {
		}

		return l_isAutoScrollSelect;
	}

	public HashMap<String, Integer> getTabIndexMap() {
		return tabIndexMap;
	}
    public void selectTab(String tabName){
		// Placeholders in the name are resolved against the original parameters; with no fragment
		// the call does nothing.
		String updatedTabName = TemplateUtils.resolve(tabName,getOriginalParameters());
		if (tabContent != null) {
			tabContent.selectTab(updatedTabName);
		}
	}
	/**
	 * Selects by position through the fragment's refreshTab; with no fragment the call does
	 * nothing.
	 */
	public void selectTabAt(int index){
		if (tabContent != null) {
			tabContent.refreshTab(index);
		}
	}
}
