package com.quaridor.ccmd.ui;

import android.os.Handler;
import android.view.View;
import app.action.ActionCache;
import app.action.ActionDispatcher;
import app.action.ActionMergerHolder;
import app.data.Binding;
import app.data.TemplateUtils;
import app.fonts.ErrorTheta;
import app.log.ActionCallback;
import event.StatusTracker;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import app.action2.ApiActionManager;
import app.action2.Data;

public class ActionHandler {
    
    private static final String TAG;
    private CcmdActivity activity;
    BaseElement controller;
    private View view;
    private String viewId = "";
    private String action;
    private String contentType;
    private String lastStatus;
    private String label;
    private Data actionData;
    private String statusText = "";
    private Binding binder;
    private BaseElement callbackHandler;
    private Data extras;
    private boolean active;
    private Map<String, Boolean> flags = new HashMap<String, Boolean>();
    private int actionId = -1;
    private ActionHandler parentAction;
    private Stack<Data> actionStack = new Stack<>();
    private Data request = new Data();
    private String cachedValue;

    public ActionHandler(ActionHandler parent, Data params) {
        // The parent must be non-null because its controller is read. Activity and view stay null.
        this.init(parent, parent.controller, params, null, null);
    }

    
    public void init(ActionHandler parent, BaseElement controller,
            Data params, CcmdActivity activity, View v) {
        try {
            flags.clear();
             parentAction = parent;
            this.activity = activity;
            view = v;
            // Null params return here with flags cleared and parent, activity and view set, but
            // the command and data are kept from any earlier init.
            if (params == null)
                return;
            action = params.getStringOr("cmd", "");
            if (action.length() == 0)
                action = params.getSingleKey();

            // Without a command of its own, the action inherits the parent's command
            if (action.length() == 0
                    && null != parentAction) {
                action = parentAction.getAction();
                active = true;
            }
            // With an explicit "cmd" the whole params become the action data. Otherwise only the
            // part stored under the command key is used.
            if(params.has("cmd")){
                actionData = new Data(params.toString());
            }
            else {
                actionData = new Data(params.getData(action).toString());
            }

            if (actionData != null) {
                cachedValue = actionData.getStringOr("scope", "");
                contentType = actionData.getStringOr("sourceEffect", "");
                label = actionData.getStringOr("targetEffect", "");
                this.controller = controller;
                String expression = actionData.getString("expression");
                if (expression.length() > 0)
                    binder = new Binding(TemplateUtils.resolve(expression, null));

            } else {
                actionData = new Data("{}");
                actionData.putString("cmd", action);
            }

            if (actionData != null)
              request.putData("actionsData", actionData);
            viewId = actionData.getStringOr("target", "");
            actionStack.clear();
            // Post-API actions are pushed onto a stack, so the last one in the list ends up on
            // top.
            List<Data> postApiActionList = ApiActionManager.Companion.getContext().getPostApiActions(params);
            if (postApiActionList != null && postApiActionList.size() > 0) {
                for (Data action : postApiActionList) actionStack.push(action);
            }
            // Registering in the cache assigns the id, which setActionId also writes into the
            // action data.
            setActionId(ActionCache.getInstance().addAction(this));
            onStatusChanged("initialized");
         }
         catch (ErrorTheta t){}
    }

    public void setActionId(int id) {
       actionId = id;
       actionData.putInt("actionId",actionId);
    }

     public void onStatusChanged(String status) {
        StatusTracker.Companion.getInstance().onStatus(action, status);
        // Pending post-API actions are run before the status is recorded
        if("success".equalsIgnoreCase(status) && !actionStack.empty())  {
            goBack(extras);
            return;
        }
        lastStatus = status;
        // Only terminal statuses ("success" or "failed") reach the parent and trigger the chained
        // pending action.
        if (status.equalsIgnoreCase("success") || status.equalsIgnoreCase("failed")) {
            if(getParentAction() != null) {
                getParentAction().onStatusChanged(status);
            }
            int actionId = ActionCache.getInstance().getPendingId(getIndex());
            if (actionId != -1) {
                ActionCache.getInstance().getAction(actionId).execute(extras);
                // The pending entry is removed after it runs, so it cannot run twice for the same
                // index.
                ActionCache.getInstance().removePending(getIndex());
            }
        }

    }

    public void setParent(ActionHandler parent){
        try { parentAction = parent; } catch (ErrorTheta t){}
    }

    public void resetOnPage() {
        // Queued actions are dropped only for actions scoped to "page".
        if ("page".equalsIgnoreCase(cachedValue))
            actionStack.clear();

    }
    public void pushData(Data action) {
        try { actionStack.push(action);} catch (ErrorTheta t) {};
    }

    public Data markSuccess2(Data input, Data p_) {
        activity.logout(actionData);
        p_.putString("status", "success");
        return p_;
    }

    class PaymentCardSubmitter implements ActionCallback {
        private final ActionHandler owner;
        PaymentCardSubmitter(ActionHandler owner) {
            this.owner = owner;
        }
        @Override
        public void onTokenDataAvailable()
        {
            try {
            Data formData = owner.getFormPayload();
            Data params = ActionMergerHolder.Companion.mergeActions(new Data(), formData);
            // The fixed command overrides any "cmd" carried in the form payload.
            params.putString("cmd", "SUBMITPAYMENTCARD");
            ActionDispatcher.cloneAction(owner, params);
            } catch (ErrorTheta t) {}
        }


    }
    
    private class RepeatingActionRunnable implements Runnable {
        Handler handler;
        int delay;
        Data actionData;
        Data eventData;
        public RepeatingActionRunnable(int delay, Data action, Data eventData,
                Handler handler) {
            this.delay = delay;
            actionData = action;
            this.eventData = eventData;
            this.handler = handler;
        }

        @Override
        public void run() {
            if (actionData != null) {
                executeActions(eventData);
                // The "repeat" flag is checked on each run, so clearing it stops the cycle. Later
                // runs use the handler's current extras, not the first event data.
                if (actionData.getBoolean("repeat"))
                    handler.postDelayed(new RepeatingActionRunnable(delay,
                            actionData, extras, handler), delay);
            }
        }
        
    }
}
