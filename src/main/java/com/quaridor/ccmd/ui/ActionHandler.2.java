package com.quaridor.ccmd.ui;

import android.view.View;

import app.action2.ApiActionManager;
import app.action2.Data;
import app.data.TemplateUtils;
import app.fonts.ErrorTheta;
import com.quaridor.ccmd.data.content.ContentRepoServiceKotlin;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Runs UI actions for one view. Load flags and the shared request belong to this instance, so a
 * new handler starts with no flags set.
 */
public class ActionHandler {
    private String statusText = "";
    private CcmdActivity activity;
    private View view;
    BaseElement controller;
    private Data formData;
    private String viewId = "";
    private Data actionData;
    private Map<String, Boolean> flags = new HashMap<>();
    /**
     * Entries written into this request are never removed, so later loads from the same handler
     * also send the formData, actionsData or dataManagerKey set by earlier actions.
     */
    private Data request = new Data();
    private Stack<Data> actionStack = new Stack<>();

    private Data reportStatus(Data action, Data handler) {
        try {
            if (AppActionHelper.getInstance().openNotificationSettings()) {
                onStatusChanged("success");
                handler.putString("status", "success");
            } else {
                onStatusChanged("failed");
                handler.putString("status", "failed");
            }
            return handler;
        } catch (ErrorTheta errortheta) {
            return null;
        }
    }

    private Data fetchCatalogRewards(Data action) {
        // After the first load in this handler, later calls skip the request and still report
        // success.
        if (flags.containsKey("GETCATALOGREWARDS") && flags.get("GETCATALOGREWARDS")) {
            action.putString("status", "success");
            return action;
        } else {
            // A fresh local request, so only actionsData is sent and the shared request is left
            // untouched.
            Data request = new Data();
            if (actionData != null) {
                request.putData("actionsData", actionData);
            }
            ApiActionManager.Companion.getManager().load(activity, "GETCATALOGREWARDS", request);
            flags.put("GETCATALOGREWARDS", true);
            action.putString("status", "success");
            return action;
        }
    }

    private Data sendMessage(Data action, Data handler) {
        String subject = actionData.getValueAsString("subject");
        String message = actionData.getValueAsString("message");
        subject = TemplateUtils.resolveAll(subject);
        message = TemplateUtils.resolveAll(message);
        if (AppActionHelper.getInstance().shareText(subject, message)) {
            onStatusChanged("success");
            handler.putString("status", "success");
        } else {
            onStatusChanged("failed");
            handler.putString("status", "failed");
        }
        return handler;
    }

    private Data fetchCategories(Data action, Data handler) {
        if (flags.containsKey("GETCATEGORIES") && flags.get("GETCATEGORIES")) {
            handler.putString("status", "success");
            return handler;
        } else {
            ApiActionManager.Companion.getManager().load(activity, "GETCATEGORIES", request);
            flags.put("GETCATEGORIES", true);
            handler.putString("status", "success");
            return handler;
        }
    }

    private Data validateTarget(Data action, Data handler) {
        String target = actionData.getString("target");
        target = TemplateUtils.resolve(target, null);
        if (AppActionHelper.getInstance().openUrl(target)) {
            onStatusChanged("success");
            handler.putString("status", "success");
        } else {
            onStatusChanged("failed");
            handler.putString("status", "failed");
        }

        return handler;
    }

    private boolean goBack(Data action) {
        if (!actionStack.empty()) {
            // The popped action runs in a new handler with this one as parent. The method returns
            // true whether or not anything was popped.
            ActionHandler handler = new ActionHandler(this.controller, actionStack.pop(), activity, this.view);
            handler.setParent(this);
            handler.execute(action);
        }
        return true;
    }

    private Data fetchEarnedRewards(Data action, Data handler) {
        if (flags.containsKey("GETEARNEDREWARDS") && flags.get("GETEARNEDREWARDS")) {
            handler.putString("status", "success");
            return handler;
        } else {
            ApiActionManager.Companion.getManager().load(activity, "GETEARNEDREWARDS", request);
            flags.put("GETEARNEDREWARDS", true);
            handler.putString("status", "success");
            return handler;
        }
    }

    private Data updateSingleSwipeOptIn(Data action, Data handler) {
        // Created so the postParams built below have somewhere to be stored.
        if (actionData == null) {
            actionData = new Data();
        }

        Data postParams = actionData.getData("postParams");
        if (postParams == null) {
            postParams = new Data("{}");
        }

        String selectedPaymentCardDataJson = TemplateUtils.resolve("|~ RetailerCardsData.paymentCards[selected].virtualCardNumber ~|", null);
        String retailerId = TemplateUtils.resolve("|~ RetailerCardsData.paymentCards[selected].orgRetailerId ~|", null);
        String singleSwipeCardStatus = TemplateUtils.resolve("|~ RetailerCardsData.paymentCards[selected].enrollmentStatus.SingleSwipe ~|", null);
        // While enrollment is in progress, no request is sent and the status is set without
        // notifying onStatusChanged.
        if (singleSwipeCardStatus.equalsIgnoreCase("INPROGRESS")) {
            handler.putString("status", "failed");
            return handler;
        }
        // Toggle: a card already opted in is opted out
        Data enrollmentStatus = new Data("{\"singleSwipe\":\"OptIn\"}");
        if ("OptIn".equalsIgnoreCase(singleSwipeCardStatus)) {
            enrollmentStatus.putString("singleSwipe", "OptOut");
        }
        Data optinCard = new Data();
        optinCard.putString("virtualCardNumber", selectedPaymentCardDataJson);
        optinCard.putString("retailerId", retailerId);
        optinCard.putData("enrollmentStatus", enrollmentStatus);
        // The selected card is appended to any cards already in postParams.
        postParams.addToDataList("cards", optinCard);
        actionData.putData("postParams", postParams);
        request.putData("actionsData", actionData);
        ApiActionManager.Companion.getManager().load(activity, "OPTCARDFORSINGLESWIPE", request);
        handler.putString("status", "success");
        return handler;
    }

    private Data fetchOffers(Data action, Data handler) {
        if (flags.containsKey("GETFROFFERS") && flags.get("GETFROFFERS")) {
            handler.putString("status", "success");
            return handler;
        } else {
            ApiActionManager.Companion.getManager().load(activity, "GETFROFFERS", request);
            flags.put("GETFROFFERS", true);
            handler.putString("status", "success");
            return handler;
        }
    }

    private Data optInOffer(Data action, Data handler) {
        ApiActionManager.Companion.getManager().load(activity, "OFFEROPTIN", this.request);
        handler.putString("status", "success");
        return handler;
    }

    private Data focusTarget(Data action, Data handler) {
        BaseElement parent = resolveParent();
        if (parent == null) {
            onStatusChanged("failed");
            handler.putString("status", "failed");
            return handler;
        }

        String targetName = actionData.getString("target");
        View targetView = null;
        // A visible popup takes precedence, so the tag is looked up only inside it and the page is
        // not searched.
        if (activity.customPopupRoot.isShown()) {
            targetView = activity.customPopupRoot.findViewWithTag(targetName);
        } else {
            targetView = activity.pageRoot.findViewWithTag(targetName);
        }

        if (targetView != null) {
            targetView.requestFocus();
        }
        // Success is reported even when no view carries the tag.
        onStatusChanged("success");
        handler.putString("status", "success");
        return handler;
    }

    private Data orderFrCard(Data action, Data handler) {
        // Both the view state and non-null form data are required. Only the failure path calls
        // onStatusChanged.
        if (validateState(view) && formData != null) {
            request.putData("formData", formData);

            ApiActionManager.Companion.getManager().load(activity, "ORDERFRCARD", request);
            handler.putString("status", "success");
        } else {
            onStatusChanged("failed");
            handler.putString("status", "failed");
        }
        return handler;
    }

    private Data fetchJsonFromUrl(Data actionData, Data handler) {
        String key = "";
        // The assignment inside the condition runs before containsKey is evaluated, so key is
        // always "GETJSONFROMURL" when it is stored in flags below.
        if (flags.containsKey(key = "GETJSONFROMURL") && flags.get("GETJSONFROMURL")) {
            return handler;
        } else {
            // The parameter shadows the field, so the container key comes from this.actionData,
            // not from the argument.
            String containerKey = this.actionData.getString("dataContainer");
            request.putString("dataManagerKey", containerKey);
            ApiActionManager.Companion.getManager().load(activity, "GETJSONFROMURL", request);
            flags.put(key, true);
            handler.putString("status", "success");
            return handler;
        }
    }

    private Data submitPasswordChange(Data action, Data handler) {
        try {
            if (validateState(view) && formData != null) {
                request.putData("formData", formData);
                ApiActionManager.Companion.getManager().load(activity, "SUBMITPASSWORDCHANGE", request);
                handler.putString("status", "success");
            } else {
                onStatusChanged("failed");
                handler.putString("status", "failed");
            }
            return handler;
        } catch (ErrorTheta errortheta) {
            return null;
        }
    }

    private Data fetchLocationOffers(Data action, Data handler) {
        String key = "";
        // Here too the key is assigned inside the condition, so the load below uses
        // "GETLOCATIONOFFERS" even though the flag is set first.
        if (flags.containsKey(key = "GETLOCATIONOFFERS") && flags.get("GETLOCATIONOFFERS")) {
            handler.putString("status", "success");
            return handler;
        } else {
            flags.put("GETLOCATIONOFFERS", true);
            ApiActionManager.Companion.getManager().load(activity, key, request);
            handler.putString("status", "success");
            return handler;
        }
    }

    private Data loadRemoteRepo(Data data, Data handler) {
        // Progress is shown before the fetch is queued. The handler comes back without a status.
        activity.showProgress();
        ContentRepoServiceKotlin.Companion.enqueueFetch(activity, "RepoTypeRemote", "", new Data("{}"));
        return handler;
    }

}
