package com.quaridor.ccmd.ui;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import app.log.AppCrypto;
import app.log.ActionCallback;
import app.log.EventBus;
import app.log.Logger;
import app.log.ValueFormatter;
import app.action.ActionDispatcher;
import app.action.ActionMergerHolder;
import app.action2.ApiActionManager;
import app.action2.Data;
import app.action2.DataStore;
import app.data.Binding;
import app.data.TemplateUtils;
import app.fonts.ErrorTheta;

public class ActionHandler {
    private static final String TAG;
    private String instanceId;
    BaseElement controller;

    private Data formData;

    private View view;

    private CcmdActivity activity;

    private Stack<Data> actionStack = new Stack<>();


    private String contentType;

    private Data extras;

    private Data actionData;

    private Data request = new Data();

    private Binding binder;

    private ActionHandler base;

    private boolean active;

    private String statusText = "";

    // Commands already requested, keyed by command name
    private Map<String, Boolean> flags = new HashMap<>();

    /**
     * Runs the event's actions and, while the action asks to repeat, schedules itself again.
     */
    private class RepeatingActionRunnable implements Runnable {
        Handler handler;
        Data actionData;
        Data eventData;
        int delay;

        public RepeatingActionRunnable(int delay, Data actionData, Data eventData, Handler handler) {
            this.delay = delay;
            this.actionData = actionData;
            this.eventData = eventData;
            this.handler = handler;
        }

        @Override
        public void run() {
            // With no action data nothing runs and the chain of repeats ends.
            if (actionData != null) {
                executeActions(eventData);
                if (actionData.getBooleanOrFalse("repeat")) {
                    // The repeat flag comes from the action data captured at scheduling time, so
                    // once it is true every run posts a fresh runnable with the same delay.
                    handler.postDelayed(new RepeatingActionRunnable(delay, actionData, extras, handler), delay);
                }
            }
        }
    }

    private Data fetchRewardsInProgress(Data extras, Data data) {
        // Once a command has been requested, later calls report success without loading again.
        // Nothing in this class resets a flag, so each of these commands loads at most once per
        // handler.
        if (flags.containsKey("GETREWARDSINPROGRESS") && flags.get("GETREWARDSINPROGRESS")) {
            data.putString("status", "success");
            return data;
        }
        Data requestData = new Data();
        if (actionData != null) {
            requestData.putData("actionsData", actionData);
        }
        ApiActionManager manager = null;
        if (Integer.parseInt("0") == 0) {
            manager = ApiActionManager.Companion.getManager();
        }
        CcmdActivity ccmdActivity = null;
        if (Integer.parseInt("0") == 0) {
            ccmdActivity = activity;
        }
        if (Integer.parseInt("0") == 0) {
            manager.load(ccmdActivity, "GETREWARDSINPROGRESS", requestData);
        }
        flags.put("GETREWARDSINPROGRESS", true);
        data.putString("status", "success");
        return data;
    }

    private Data processSyncActions(Data extras, Data data) {
        this.extras = extras;
        boolean pushChildren = false;
        // The action data must be set here. Without a "cmd" key nothing is pushed, and the status
        // is reported as failed, but no status is written into data.
        if (actionData.has("cmd")) {
            pushChildren = true;
            List<Data> actions = actionData.getDataList("syncActions");
            // Pushed in reverse so the first action ends up on top
            for (int index = actions.size() - 1; index >= 0; index--) {
                actionStack.push(actions.get(index));
            }
            goBack(extras);
        }
        if (pushChildren) {
            data.putString("status", "success");
        } else {
            onStatusChanged("failed");
        }
        return data;
    }

    private Data fetchSecurityQuestions(Data extras, Data data) {
        if (flags.containsKey("GETSECURITYQUESTIONS") && flags.get("GETSECURITYQUESTIONS")) {
            data.putString("status", "success");
            return data;
        }
        // The flag is set before validation, so a call that fails validation still blocks later
        // requests for security questions.
        flags.put("GETSECURITYQUESTIONS", true);
        if (validateState(view) && formData != null) {
            request.putData("formData", formData);
            ApiActionManager manager = ApiActionManager.Companion.getManager();
            manager.load(activity, "GETSECURITYQUESTIONS", request);
            data.putString("status", "success");
            return data;
        }
        onStatusChanged("failed");
        data.putString("status", "failed");
        return data;
    }

    private Data checkResult(Data extras, Data data) {
        try {
            if (activity.showSystemPopup(actionData)) {
                onStatusChanged("success");
                data.putString("status", "success");
            } else {
                onStatusChanged("failed");
                data.putString("status", "failed");
            }
            return data;
        } catch (ErrorTheta e) {
            // On ErrorTheta this returns null rather than data, so callers must handle a null
            // result.
            return null;
        }
    }

    /**
     * Returns true for a null component. Each field's value is written into formData even when the
     * field is invalid, so formData must be set first.
     */
    private boolean fillFormData(BaseElement input) {
        boolean valid = true;
        if (input == null) {
            return true;
        }
        if (input.isPage()) {
            for (Object child : ((ContainerElement) input).getChildren()) {
                // The &= operator still evaluates the right side after a failure, so every child
                // is visited and stored. This cast relies on isPage() meaning the component is a
                // ContainerElement.
                valid &= fillFormData((BaseElement) child);
            }
        } else if (input instanceof TextInput) {
            TextInput textInput = (TextInput) input;
            String value = textInput.getText2();
            ValueFormatter formatter = textInput.format;
            if (formatter != null) {
                value = formatter.format(value);
            }
            if (TextUtils.isEmpty(value) && textInput.isRequired()) {
                valid = false;
            }
            formData.putString(input.name, value);
        } else if (input instanceof DatePickerField) {
            // Date fields are read like text inputs but no formatter is applied to them.
            TextInput dateView = (DatePickerField) input;
            String value = dateView.getText2();
            if (TextUtils.isEmpty(value) && dateView.isRequired()) {
                valid = false;
            }
            formData.putString(input.name, value);
        } else if (input instanceof ImageField) {
            ImageField checkbox = (ImageField) input;
            formData.putBoolean(input.name, checkbox.selected);
            if (!checkbox.isSelected() && checkbox.isRequired()) {
                valid = false;
            }
        } else if (input instanceof SwitchView) {
            // A switch is stored but never makes the form invalid.
            formData.putBoolean(input.name, ((SwitchView) input).selected);
        }
        return valid;
    }

    private Data awaitTxnToken(Data extras, Data data) {
        Logger.d("frictionDebugging*** ", "TXN Token");
        // The callback is registered before the load starts so it is already in place when the
        // token event arrives. The status stays "waiting" until then.
        EventBus.register("TxnTokenDataAvailable", new PaymentCardSubmitter(this));
        onStatusChanged("waiting");
        ApiActionManager manager = ApiActionManager.Companion.getManager();
        manager.load(this.activity, "LINKPAYMENTCARD", this.request);
        data.putString("status", "waiting");
        return data;
    }

    private Data scheduleRepeat(Data extras, Data data) {
        // The parsed interval is used both as the first delay and as the delay between repeats.
        int parseDurationMillis = AppCrypto.parseDurationMillis(actionData.getString("timeInterval"));

        Handler handler;
        // Page content posts to the main handler, and any other content type posts to the UI
        // handler. The match ignores case.
        if ("page".equalsIgnoreCase(contentType)) {
            handler = activity.getMainHandler();
        } else {
            handler = activity.getUiHandler();
        }

        handler.postDelayed(new RepeatingActionRunnable(parseDurationMillis, actionData, extras, handler), parseDurationMillis);
        onStatusChanged("success");
        data.putString("status", "success");
        return data;
    }

    private Data refreshCcmd(Data extras, Data data) {
        try {
            activity.showFingerprintPrompt();
            onStatusChanged("success");
            data.putString("status", "success");
            return data;
        } catch (ErrorTheta e) {
            return null;
        }
    }

    private Data fetchTransactionDetail(Data extras, Data data) {
        if (flags.containsKey("GETTRANSACTIONDETAIL") && flags.get("GETTRANSACTIONDETAIL")) {
            data.putString("status", "success");
            return data;
        }
        flags.put("GETTRANSACTIONDETAIL", true);
        ApiActionManager manager = ApiActionManager.Companion.getManager();
        CcmdActivity ccmdActivity = activity;
        manager.load(ccmdActivity, "GETTRANSACTIONDETAIL", this.request);
        data.putString("status", "success");
        return data;
    }

    private Data submitMemberIdStatus(Data extras, Data data) {
        if (validateState(this.view) && formData != null) {
            this.request.putData("formData", formData);
            ApiActionManager manager = ApiActionManager.Companion.getManager();
            manager.load(activity, "SUBMITMEMBERIDSTATUS", this.request);
            data.putString("status", "success");
            return data;
        }
        onStatusChanged("failed");
        data.putString("status", "failed");
        return data;
    }

    private Data activateOffer(Data extras, Data data) {
        Logger.d("frictionDebugging*** ", "cmdActivateOffer");
        String DPvalue = "";
        String DataManagerKey = "";
        Data frictionData = new Data();
        frictionData.putData("activateOfferActionData", actionData);
        String offerId = actionData.getData("pathParams").getString("offerId");
        if (!TextUtils.isEmpty(offerId)) {
            // Strip the template markers around the offer's binding
            if (offerId.contains(".id ~|")) {
                DataManagerKey = offerId.replace(".id ~|", "").replace("|~", "");
            }
            if (offerId.contains(".id~|")) {
                DataManagerKey = offerId.replace(".id~|", "").replace("|~", "");
            }
            frictionData.putString("currentBinding", DataManagerKey);
            // split always returns at least one element, so index 0 exists.
            String[] bindingparams = DataManagerKey.split("\\.");
            frictionData.putString("currentDataManagerKey", bindingparams[0]);
            DataStore.getInstance().put("Internal_FrictionData", frictionData, "no");
            String tempResolvedReport = new StringBuilder().append("|~ ").append(DataManagerKey).append(".derivedData.allRequirementsMet ~|").toString();
            tempResolvedReport = TemplateUtils.resolveAll(tempResolvedReport);
            // Only a resolved "No" (any case) starts the requirement check. Any other value opts
            // in to the offer directly.
            if (tempResolvedReport.equalsIgnoreCase("No")) {
                Data frictionSettingData = DataStore.getInstance().getData("SettingsData");
                List<String> friction_requirement_order;
                if (frictionSettingData != null && frictionSettingData.has("frictionOfferRequirementOrder")) {
                    // The order in SettingsData takes precedence. The static fallback is
                    // pipe-separated, so "a|b|c" becomes [a, b, c].
                    friction_requirement_order = DataStore.getInstance().getData("SettingsData").getStringList("frictionOfferRequirementOrder");
                } else {
                    String allMetKeys = TemplateUtils.resolveAll("|~ StaticContent.AppFrictionSettings.frictionOfferRequirementOrder.value ~|");
                    String[] allMetKeyArr = allMetKeys.split("\\|");
                    friction_requirement_order = new ArrayList<>(Arrays.asList(allMetKeyArr));
                }
                // The first unmet requirement (or the one asked for) picks the popup to show
                for (String requirement : friction_requirement_order) {
                    String value = new StringBuilder().append("|~ ").append(DataManagerKey).append(".requirements.").append(requirement).append(" ~|").toString();
                    value = TemplateUtils.resolveAll(value);
                    // Requirements that are not "NO" are skipped. When satisfyRequirement is
                    // given, every other requirement is skipped as well.
                    if (!value.equalsIgnoreCase("NO")
                            || actionData.has("satisfyRequirement") && !actionData.getString("satisfyRequirement").equalsIgnoreCase(requirement)) {
                        continue;
                    }
                    if (frictionSettingData != null && frictionSettingData.has("frictionOfferRequirementPageMapping")) {
                        DPvalue = TemplateUtils.resolveAll(new StringBuilder().append("|~ SettingsData.frictionOfferRequirementPageMapping.").append(requirement).append(" ~|").toString());
                    } else {
                        DPvalue = TemplateUtils.resolveAll(new StringBuilder().append("|~ StaticContent.AppFrictionSettings.frictionOfferRequirementPageMapping.").append(requirement).append(".value ~|").toString());
                    }
                    frictionData.putString("currentRequirement", requirement);
                    frictionData.putString("currentRequirementPopUp", DPvalue);
                    // This stores the friction data again so that it also holds the chosen
                    // requirement and its popup.
                    DataStore.getInstance().put("Internal_FrictionData", frictionData, "no");
                    break;
                }
                // If no requirement matched, no popup is shown and the result is still success.
                if (!TextUtils.isEmpty(DPvalue)) {
                    String popupAction = new StringBuilder().append("{\"cmd\":\"ShowCustomPopup\",\"target\":\"").append(DPvalue).append("\",\"targetEffect\":\"FadeIn\"}").toString();
                    // The popup action runs in a new handler that shares this controller, activity
                    // and view.
                    new ActionHandler(controller, new Data(popupAction), activity, this.view).execute(null);
                }
            } else {
                optInOffer((Data) null, data);
            }
        }
        // Success is reported even when offerId is empty and nothing was done.
        data.putString("status", "success");
        return data;
    }

    class PaymentCardSubmitter implements ActionCallback {
        private final ActionHandler owner;

        PaymentCardSubmitter(ActionHandler owner) {
            this.owner = owner;
        }

        @Override
        public void onTokenDataAvailable() {
            try {
                ActionMergerHolder.ActionDataMerger actionDataMerger = ActionMergerHolder.instance;
                // The form payload is merged onto empty data, then the command is forced to
                // SUBMITPAYMENTCARD.
                Data mergedData = actionDataMerger.mergeActions(new Data(), this.owner.getFormPayload());
                mergedData.putString("cmd", "SUBMITPAYMENTCARD");
                ActionDispatcher.cloneAction(this.owner, mergedData);
            } catch (ErrorTheta e) {
            }
        }
    }
}
