package com.quaridor.ccmd.ui;
import android.text.TextUtils;
import android.view.View;
import app.action.ActionDispatcher;
import app.action2.ApiActionManager;
import app.action2.Data;
import app.action2.DataStore;
import app.action2.ValueStore;
import app.data.Binding;
import app.data.TemplateUtils;
import app.fonts.ErrorTheta;
import app.log.AppCrypto;
import app.log.Logger;
import app.network.LogoutHandler;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Handles the actions carried by UI modules and rule components.
 *
 * Actions produce runtime effects in the Android client: page navigation,
 * API requests, rule evaluation and state updates.
 *
 * Binding and interpolation are delegated to {@link TemplateUtils}, while
 * requests go through {@link ApiActionManager}.
 */
public class ActionHandler {

    private String action;
    private Data actionData;
    BaseElement controller;
    private ActionHandler parentAction;
    private CcmdActivity activity;
    private Data formData;
    private Data request = new Data();
    private Stack<Data> actionStack = new Stack<>();
    private Map<String, Boolean> flags = new HashMap<>();
    private View view;
    private String contentType;
    private String statusText = "";
    private String cachedValue;
    private boolean active;

    private Data loadPaymentTerms(Data requestData, Data responseData) {
        // Each GET runs at most once per handler. The flag is set only after load is issued, and a
        // stored false still allows a reload. The shared request field is sent, not requestData.
        if (flags.containsKey("GETPAYMENTTERMS") && flags.get("GETPAYMENTTERMS")) {
            responseData.setValue("status", "success");
            return responseData;
        }
        ApiActionManager.Companion.getManager().load(activity, "GETPAYMENTTERMS", request);
        flags.put("GETPAYMENTTERMS", true);
        responseData.setValue("status", "success");
        return responseData;
    }

    private Data submitPaymentCard(Data requestData, Data responseData) {
        Logger.debug("frictionDebugging*** ", "Submit PaymentCard ");

        // The transaction token is the AES key for the card fields. A missing store entry, token
        // object or empty token string fails the submit before anything is sent.
        Data txnTokenData = DataStore.getInstance().getData("TxnTokenData");
        Data txnToken = txnTokenData != null ? txnTokenData.getData("token") : null;

        if (!validateState(view) || formData == null || txnToken == null || TextUtils.isEmpty(txnToken.getString("txnToken"))) {
            onStatusChanged("failed");
            responseData.setValue("status", "failed");
            return responseData;
        }

        String txnTokenEnc = txnToken.getString("txnToken");
        Data secureFormData = new Data();
        Iterator<String> keys = formData.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Only card number and expiry month and year are encrypted, with case-insensitive key
            // matching. Their values in formData are masked in place, and every other field is
            // copied as plain text.
            if (key.equalsIgnoreCase("CardNumberInput") || key.equalsIgnoreCase("ExpirationMonthInput") || key.equalsIgnoreCase("ExpirationYearInput")) {
                secureFormData.setValue(key, AppCrypto.encryptAes(txnTokenEnc, formData.getString(key)));
                formData.setValue(key, "XXXXXXXXXX");
            } else {
                secureFormData.setValue(key, formData.getString(key));
            }
        }

        // Reset the form data and clear the stored transaction token
        formData = new Data("{}");
        // Clearing the stored token makes it single-use, so a second submit fails until a new
        // token is stored.
        DataStore.getInstance().put("TxnTokenData", null, "secure");
        request.setData("secureFormData", secureFormData);
        ApiActionManager.Companion.getManager().load(activity, "SUBMITPAYMENTCARD", request);
        responseData.setValue("status", "success");
        return responseData;
    }

    private Data submitCheckIn(Data responseData) {
        ApiActionManager.Companion.getManager().load(activity, "SUBMITCHECKIN", request);
        responseData.setValue("status", "success");
        return responseData;
    }

    private Data submitSweepstake(Data responseData) {

        if (!validateState(view) || formData == null) {
            onStatusChanged("failed");
            responseData.setValue("status", "failed");
            return responseData;
        }
        request.setData("formData", formData);
        ApiActionManager.Companion.getManager().load(activity, "SUBMITSWEEPSTAKE", request);
        responseData.setValue("status", "success");
        return responseData;
    }


    private Data loadPersonalPrice(Data requestData, Data responseData) {
        if (flags.containsKey("GETPERSONALPRICE") && flags.get("GETPERSONALPRICE")) {
            responseData.setValue("status", "success");
            return responseData;
        }
        ApiActionManager.Companion.getManager().load(activity, "GETPERSONALPRICE", request);
        flags.put("GETPERSONALPRICE", true);
        responseData.setValue("status", "success");
        return responseData;
    }

    private Data loadRetailerCards(Data requestData, Data responseData) {
        if (flags.containsKey("GETRETAILERCARDS") && flags.get("GETRETAILERCARDS")) {
            responseData.setValue("status", "success");
            return responseData;
        }
        ApiActionManager.Companion.getManager().load(activity, "GETRETAILERCARDS", request);
        flags.put("GETRETAILERCARDS", true);
        responseData.setValue("status", "success");
        return responseData;
    }

    private Data loadRetailerDetails(Data requestData, Data responseData) {
        // No once-only flag here, so every call issues a new request.
        ApiActionManager.Companion.getManager().load(activity, "GETRETAILERDETAILS", request);
        responseData.setValue("status", "success");
        return responseData;
    }

    private Data loadRetailers(Data requestData, Data responseData) {
        if (flags.containsKey("GETRETAILERS") && flags.get("GETRETAILERS")) {
            responseData.setValue("status", "success");
            return responseData;
        }
        // The flag is set before the store check, so a later call skips both the clearing and the
        // request even if no request was sent.
        flags.put("GETRETAILERS", true);
        // Clear the matching store card data
        DataStore.getInstance().put("MatchingLoyaltyCardRangeData", null, "no");
        // The matching card range and its selected retailer are cleared on the first call whether
        // or not retailers are requested.
        ValueStore.getInstance().removeValue("MatchingLoyaltyCardRangeData.retailers[selected]");

        // Only request the retailers when no retailer details are stored
        Data retailerData = DataStore.getInstance().getData("RetailerDetailsData");
        if (retailerData == null || retailerData.size() <= 0) {
            ApiActionManager.Companion.getManager().load(activity, "GETRETAILERS", request);
        }
        responseData.setValue("status", "success");
        return responseData;
    }

    private Data loadRetailerRules(Data requestData, Data responseData) {
        if (flags.containsKey("GETRETAILERRULES") && flags.get("GETRETAILERRULES")) {
            // Unlike the other loaders, this returns without setting any status.
            return responseData;
        }
        ApiActionManager.Companion.getManager().load(activity, "GETRETAILERRULES", request);
        flags.put("GETRETAILERRULES", true);

        return responseData;
    }

    private Data runRules(Data requestData, Data responseData) {
        boolean ruleMatched = false;
        List<Data> cases;
        List<Data> actions;

        // With "cmd", rules come from "cases". Otherwise the list is keyed by this handler's
        // action name. In both cases only the first case whose condition evaluates to "true",
        // case-insensitively, runs its actions.
        if (actionData.has("cmd")) {
            cases = actionData.getDataList("cases");
            for (Data ruleCase : cases) {
                String expression = ruleCase.getString("condition");
                actions = ruleCase.getDataList("actions");

                // Conditions containing "|~" are resolved as templates against requestData. All
                // others are resolved without data and then evaluated as a Binding.
                String conditionEvaluationResult = expression.contains("|~")
                        ? TemplateUtils.resolve(expression, requestData)
                        : new Binding(TemplateUtils.resolve(expression, null)).evaluate(requestData);

                if ("true".equalsIgnoreCase(conditionEvaluationResult)) {
                    if (cases.size() <= 0) {
                        responseData.setValue("status", "failed");
                        return responseData;
                    }
                    ruleMatched = true;
                    for (Data actionDef : actions) {
                        ActionHandler handler = new ActionHandler(resolveParent(), actionDef, activity, view);
                        handler.execute(requestData);
                    }
                    break;
                }
            }
        } else {
            List<Data> ruleElements = actionData.getDataList(action);
            for (Data ruleElement : ruleElements) {
                String expression = ruleElement.getString("condition");
                Data actionList = ruleElement.getData("actions");

                // Here "|~" conditions are resolved with no data, unlike the "cmd" branch.
                String conditionEvaluationResult = expression.contains("|~")
                        ? TemplateUtils.resolve(expression, null)
                        : new Binding(TemplateUtils.resolve(expression, null)).evaluate(requestData);


                if ("true".equalsIgnoreCase(conditionEvaluationResult)) {
                    ruleMatched = true;
                    List<ActionHandler> actionPayload = ActionDispatcher.buildActionsFromPayload(resolveParent(), actionList, activity, view);
                    if (resolveParent() != null) {
                        ActionDispatcher.applyEach(actionPayload, requestData);
                    } else {
                        ActionDispatcher.applyEach(actionPayload, requestData);
                    }
                    break;
                }
            }
        }
        // Status is "failed" when no condition matched, including an empty rule list.
        String status = ruleMatched ? "success" : "failed";
        onStatusChanged(status);
        responseData.setValue("status", status);
        return responseData;
    }

    private Data submitSignup(Data requestData, Data responseData) {
        if (!validateState(view) || formData == null) {
            onStatusChanged("failed");
            responseData.setValue("status", "failed");
            return responseData;
        }
        request.setData("formData", formData);
        ApiActionManager.Companion.getManager().load(activity, "SUBMITSIGNUP", request);
        Data biometricData = new Data("{\"AcquireBiometricAuthentication\": {}}");
        // A biometric-authentication action is queued after the signup request has been issued.
        actionStack.push(biometricData);
        LogoutHandler.post(this::sendEmptyReport);
        responseData.setValue("status", "success");
        return responseData;
    }

    private Data updateTarget(Data requestData, Data responseData) {
        try {
            // Page opening is posted to the UI thread, so "success" is returned before the page
            // opens.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {


                    String target = actionData.getString("target");
                    // A resolved target is written back into actionData, so later runs use the
                    // stored value and skip resolution.
                    if (target.startsWith("|~")) {
                        target = TemplateUtils.resolve(target, controller.mergeStaticParameters());

                        actionData.setValue("target", target);
                    }


                    activity.openPage(actionData);

                }
            });
        } catch (ErrorTheta ignored) {
            // Returns null instead of a status map.
            return null;
        }

        return responseData;
    }

}
