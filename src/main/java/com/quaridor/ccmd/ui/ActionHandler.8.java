package com.quaridor.ccmd.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.quaridor.shellfleet.R;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import app.action.ActionCache;
import app.action.ActionDispatcher;
import app.action.ActionMergerHolder;
import app.action2.ApiActionManager;
import app.action2.Data;
import app.action2.DataList;
import app.action2.DataStore;
import app.action2.ValueStore;
import app.data.DataUtil;
import app.data.RetailerMatcher;
import app.fonts.ErrorTheta;
import app.log.ActionCallback;
import app.log.CallbackRegistry;
import app.log.Logger;

public class ActionHandler {

    private Map<String,Boolean> flags = new HashMap<>();
    private boolean active;
    private ActionHandler parentAction;
    private String contentType;
    private CcmdActivity activity;
    private View view;
    private BaseElement callbackHandler;
    private Data request = new Data();
    private Data formData;
    private Data actionData;

    private String action;
    private String targetId;
    private String statusMessage = "";
    private String viewId = "";
    private int actionId = -1;
    private Stack<Data> actionStack = new Stack<Data>();
    BaseElement controller;

    class SubmitPaymentCardCallback implements ActionCallback {
        private final ActionHandler handler;

        SubmitPaymentCardCallback(ActionHandler handler) {
            this.handler = handler;
        }

        @Override
        public void onComplete() {
            try {
                Data requestData = ActionMergerHolder.Companion.merge(new Data(), handler.getRequestData());
                // The cmd is set after merging, so it overrides any cmd carried in the request
                // data.
                requestData.putString("cmd", "SUBMITPAYMENTCARD");
                ActionDispatcher.dispatch(handler, requestData);
            } catch (ErrorTheta errorTheta) {
                // failures of the payment card submission are ignored
            }
        }
    }

   private Data saveDataContainer(Data data, Data returnValue) {
        try {
            String key = actionData.getString("key");
            String data1 = actionData.getString("dataContainer");
            String key2 = actionData.getString("target");
            // strip the "|~" and "~|" markers around the target name
            key2 = key2.replace("|~", "");
            key2 = key2.replace("~|", "").trim();
            DataList dataList = new DataList(DataStore.getInstance().getList(key2));
            Data innerData = dataList.findFirstWithKey(key);
            // The container path is split on literal dots. For "cart.items", the keys are [cart,
            // items], and the wrapped data is stored under "cart".
            ArrayList<String> keys = new ArrayList<String>(Arrays.asList(data1.split("\\.")));
            innerData.wrapKeys(keys);
            DataStore.getInstance().putDefault(keys.get(0), innerData);
            onStatusChanged("success");
        } catch (Exception e) {
            onStatusChanged("failed");
        }
        return returnValue;
    }

    private Data updateOfferRequirementStatus(Data data, Data returnValue) {
        Logger.log("frictionDebugging*** ", "cmdUpdateOfferRequirementStatus");
        Data frictionData = DataStore.getInstance().getData("Internal_FrictionData");
        // Without a pending requirement popup, nothing is stacked, but the status update is still
        // loaded and reported as success.
        if (frictionData != null && frictionData.has("currentRequirementPopUp")) {
            Data activateOfferActionData = frictionData.getData("activateOfferActionData");
            // A cmd already present in the stored activation data is kept; ACTIVATEOFFER is only a
            // default.
            if (!activateOfferActionData.has("cmd")) {
                activateOfferActionData.putString("cmd", "ACTIVATEOFFER");
            }
            // This is pushed before the close-popup action, so a pop from the stack returns the
            // close-popup action first and the offer activation after it.
            actionStack.push(activateOfferActionData);
            StringBuilder cmdBuilder = new StringBuilder();
            cmdBuilder.append("{\"cmd\":\"CLOSECUSTOMPOPUP\",\"target\":\"");
            cmdBuilder.append(frictionData.getString("currentRequirementPopUp"));
            cmdBuilder.append("\",\"targetEffect\":\"FadeOut\"}");
            String closeCustomPopupAction = cmdBuilder.toString();
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("closeCustomPopupAction = ");
            stringBuilder.append(closeCustomPopupAction);
            Logger.log("frictionDebugging*** ", stringBuilder.toString());
            actionStack.push(new Data(closeCustomPopupAction));
        }
        ApiActionManager.Companion.getManager().load(activity,"UPDATEOFFERREQUIREMENTSTATUS", request);
        flags.put("UPDATEOFFERREQUIREMENTSTATUS",true);
        returnValue.putString("status","success");
        return returnValue;
    }

    private Data disableTarget(Data data, Data returnValue) {
        if(resolveParent() != null){
            // The parent component takes precedence. Otherwise the view is looked up by viewId,
            // and a missing view still reports success.
            resolveParent().disable();
        }
        else{
            View targetView = activity.findViewByTag(viewId);
            if(targetView != null){
                targetView.setEnabled(false);
            }
        }

        onStatusChanged("success");

        returnValue.putString("status","success");
        return returnValue;
    }

    private Data matchLoyaltyCardRetailers(Data data, Data returnValue) {
        try {
            // Retailer matching only applies to text input controllers.
            if (!(controller instanceof TextInput)) {
                onStatusChanged("failed");
                returnValue.putString("status", "failed");
                return returnValue;
            }

            boolean valid = validateState(view);
            if (valid && formData != null) {
                String text = formData.getString(controller.getName());
                // Input shorter than 8 characters clears any earlier match list and selection
                // before failing, so stale retailers are not left selected.
                if (TextUtils.isEmpty(text) || text.length() < 8) {
                    DataStore.getInstance().put("MatchingLoyaltyCardRangeData", null, "no");
                    ValueStore.getInstance().removeValue("MatchingLoyaltyCardRangeData.retailers[selected]");
                    onStatusChanged("failed");
                    returnValue.putString("status", "failed");
                    return returnValue;
                }

                Data matchingData = new Data("{}");
                Data apiData = DataStore.getInstance().getData("RetailerDetailsData");
                if (apiData == null) {
                    onStatusChanged("failed");
                    returnValue.putString("status", "failed");
                    return returnValue;
                }

                for (Iterator<String> iter = apiData.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    Data data1 = apiData.getData(key);
                    boolean match = RetailerMatcher.matches(text, data1);
                    if (match) {
                        matchingData.addToDataList("retailers", data1);
                    }
                }

                DataStore.getInstance().put("MatchingLoyaltyCardRangeData", matchingData, "no");
                int count = matchingData.getDataList("retailers").size();
                // A single match is selected automatically at index 0. Zero matches, or several
                // matches without a cmd in the action data, fall through to failed.
                if (count == 1) {
                    ValueStore.getInstance().storeValue("MatchingLoyaltyCardRangeData.retailers[selected]:0");
                    onStatusChanged("success");
                    returnValue.putString("status", "success");
                    return returnValue;
                }

                if (count > 1 && actionData.has("cmd")) {
                    List<Data> conflictActions = actionData.getDataList("conflictActions");
                    if (conflictActions.size() > 0) {
                        // The keyboard is hidden before the conflict actions run. An empty
                        // conflictActions list still reports success.
                        InputMethodManager imm = (InputMethodManager) controller.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        for (Data action : conflictActions) {
                            // Each conflict action gets its own handler with the same parent,
                            // activity and view, and is run with this call's data.
                            ActionHandler handler = new ActionHandler(resolveParent(), action, activity, view);
                            handler.execute(data);
                        }
                    }
                    onStatusChanged("success");
                    returnValue.putString("status", "success");
                    return returnValue;
                }
            }
            onStatusChanged("failed");
            returnValue.putString("status", "failed");
            return returnValue;
        } catch (ErrorTheta errorTheta) {
            return null;
        }
    }

    private Data updateRetailerRules(Data data, Data returnValue) {
        // The load runs at most once per handler. The flag map belongs to this instance, so a new
        // handler loads again.
        if (flags.containsKey("UPDATERETAILERRULES") && flags.get("UPDATERETAILERRULES")) {
            return returnValue;
        }
        ApiActionManager.Companion.getManager().load(activity, "UPDATERETAILERRULES", request);
        flags.put("UPDATERETAILERRULES",true);
        return returnValue;
    }

    private Data enableTarget(Data data, Data returnValue) {
        if(resolveParent() != null){
            resolveParent().enable();
        }
        else{
            View targetView = activity.findViewByTag(viewId);
            if(targetView != null){
                targetView.setEnabled(true);
            }
        }

        onStatusChanged("success");

        returnValue.putString("status","success");
        return returnValue;
    }

    private Data loadPaymentCardConfig(Data data, Data returnValue){
        Data configData = DataStore.getInstance().getData("PaymentCardConfigData");
        boolean isCardValid = false;

        // The config is fetched only when none is stored and no earlier fetch exists or the
        // earlier fetch failed. Validation is deferred by binding a fetch handler to this actionId
        // and returning waiting.
        if(configData == null && (CallbackRegistry.Companion.getInstance().getStatus("GETPAYMENTCARDCONFIG") == null ||
                CallbackRegistry.Companion.getInstance().getStatus("GETPAYMENTCARDCONFIG").equalsIgnoreCase("failed"))){
            Data cardConfig = new Data("{\"cmd\":\"GETPAYMENTCARDCONFIG\",\"suppressProgress\":\"true\"}");
            ActionHandler configAction = new ActionHandler(controller, cardConfig, activity, view);
            ActionCache.getInstance().bindAction(actionId, configAction);
            returnValue.putString("status", "waiting");
            return returnValue;
        }
        else if(getLabel().equalsIgnoreCase("running") || getLabel().equalsIgnoreCase("continue")){

            if(controller instanceof TextInput) {
                // An empty field leaves isCardValid false, so the result is failed.
                if (((TextView) controller.getComponentView().getView()).getText().toString().length() > 0) {
                    if (validateState(view) && formData != null) {
                        isCardValid =  matchPaymentCardRange(formData.getString(controller.getName()), configData);
                    }
                }
            }

            if(isCardValid){
                onStatusChanged("success");
                returnValue.putString("status", "success");
            }
            else{
                onStatusChanged("failed");
                returnValue.putString("status", "failed");
            }
        }
        return returnValue;
    }

    private Data validateEmail(Data data, Data returnValue) {
        try {
            if (validateState(view) && formData != null) {
                // formData is attached to the shared request before the load so that it goes with
                // it.
                request.putData("formData", formData);
                ApiActionManager.Companion.getManager().load(activity, "VALIDATEEMAIL", request);
                // Success here only means the request was issued; onStatusChanged is not called on
                // this path.
                returnValue.putString("status", "success");
                return returnValue;
            }
            onStatusChanged("failed");
            returnValue.putString("status", "failed");
            return returnValue;
        } catch (ErrorTheta errorTheta) {
            return null;
        }
    }

    private Data sendVisibleRegion(Data data, Data returnValue) {

            String targetName =  actionData.getString("target");
            // With no explicit target, the parent component's name is used and its component
            // becomes the callback handler.
            if(TextUtils.isEmpty(targetName)){
                targetName = controller.getParentComponent().getName();
                callbackHandler = controller.findComponent(targetName, null);
            }

            View tv;
            if(TextUtils.isEmpty(targetName)){
                // If there is still no name, the map is taken to be this view's parent.
                tv = (View)view.getParent();
            }
            else{
                tv = activity.findViewByTag(targetName);
            }
            // Nothing is sent unless the map view carries its bounds tag. The result is still
            // success.
            if(tv != null && tv.getTag(R.id.maplatlongBounds) != null){

                Data regionData = new Data();
                regionData.putString("latlongBoundForVisibleRegion", DataUtil.helper.boundsToString((LatLngBounds)tv.getTag(R.id.maplatlongBounds)));
                String parentData;
                if(!TextUtils.isEmpty(targetName)){
                    parentData = resolveParent().getBinding();
                }
                else{
                    // Without a named target, this view is hidden and the controller's parent
                    // binding is used.
                    view.setVisibility(View.GONE);
                    parentData = controller.parent.getBinding();
                }
                if(!TextUtils.isEmpty(parentData)){
                    String[] parts = parentData.split("\\.");
                    // The binding needs at least one dot. For "Stations.list", the data path is
                    // "Stations", and "Stations.list[selected]" is cleared before reloading.
                    if(parts.length>1){
                        String dataPath = parts[0];
                        ValueStore.getInstance().removeValue(parentData+"[selected]");
                        ApiActionManager.Companion.getManager().loadDataManager(activity,dataPath,regionData);
                    }
                }

            }
            returnValue.putString("status", "success");
            return returnValue;

    }

}
