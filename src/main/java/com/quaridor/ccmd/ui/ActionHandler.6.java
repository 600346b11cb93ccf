package com.quaridor.ccmd.ui;


import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import app.log.AppCrypto;
import app.action2.ApiActionManager;
import app.action2.Data;
import app.action2.DataStore;
import app.data.TemplateUtils;
import app.fonts.AnimationHelper;
import app.fonts.ErrorTheta;
import app.location2.LocationPermissionStateKt;

public class ActionHandler {
    BaseElement controller;
    private boolean active;
    private Data actionData;
    private String actionName;
    private String label;
    private CcmdActivity activity;
    private String action;
    private Data request = new Data();

    private String statusText = "";
    private Map<String, Boolean> flags = new HashMap<>();

    private String viewId = "";

    private Data formData;
    private View view;

    private Data fetchTransactionHistory(Data requestData, Data responseData) {
        // The load runs at most once per handler. Later calls report success without reloading.
        if (flags.containsKey("GETTRANSACTIONSHISTORY") && flags.get("GETTRANSACTIONSHISTORY")) {
            responseData.putString("status", "success");
            return responseData;
        } else {
            ApiActionManager.Companion.getContext().load(activity, "GETTRANSACTIONSHISTORY", request);
            flags.put("GETTRANSACTIONSHISTORY", true);
            responseData.putString("status", "success");
            return responseData;
        }
    }

    private Data togglePasswordVisibility(Data requestData, Data responseData) {
        if (resolveParent() == null) {
            onStatusChanged("failed");
            responseData.putString("status", "failed");
            return responseData;
        }
        String targetId = actionData.getString("target");
        final EditText targetView;

        // An open popup takes precedence, so the tag is looked up there instead of on the page.
        if (activity.customPopupRoot.isShown()) {
            targetView = (EditText) activity.customPopupRoot.findViewWithTag(targetId);
        } else {
            targetView = (EditText) activity.pageRoot.findViewWithTag(targetId);
        }
        // No transformation means the text is currently visible, so this hides it. Otherwise it
        // shows it.
        if (targetView.getTransformationMethod() == null) {
            // Hide password
            targetView.setTransformationMethod(new PasswordTransformationMethod());
        } else {
            // Show password
            targetView.setTransformationMethod(null);

        }
        onStatusChanged("success");
        responseData.putString("status", "success");
        return responseData;
    }

    private Data submitRewardCode(Data requestData, Data responseData) {
        if (!validateState(view) || formData == null) {
            onStatusChanged("failed");
            responseData.putString("status", "failed");
            return responseData;
        }

        // The encoded value replaces the raw input in formData itself, so sending the same
        // formData again encodes it a second time.
        String rewardCode = TemplateUtils.urlEncode(formData.getString("RewardCodeInput"));
        formData.putString("RewardCodeInput", rewardCode);
        request.putData("formData", formData);
        ApiActionManager.Companion.getContext().load(activity, "SUBMITREWARDCODEACTIVATION", request);
        responseData.putString("status", "success");
        return responseData;
    }

    private Data updateSingleSwipeCards(Data requestData, Data responseData) {
        if (actionData == null) {
            actionData = new Data();
        }
        Data postParams = actionData.getData("postParams");

        if (postParams == null) {
            postParams = new Data("{}");
        }
        Data retailerCards = DataStore.getInstance().getData("RetailerCardsData");
        // Any value other than "true" (ignoring case), including a missing one, parses as false,
        // so the new toggle state is the opposite of the stored global one and a missing value
        // turns cards on.
        boolean toggleStatus = !Boolean.parseBoolean(retailerCards.getValueAsString("derivedData.paymentCards.globalSingleSwipeToggleStatus"));
        List<Data> enrolledCardList = retailerCards.getDataList("paymentCards");
        List<Data> enrolledAddressList = new ArrayList<>();
        // Cards still INPROGRESS or without the toggle enabled are skipped, and so are cards
        // already in the target state. With global status "true", every other enabled card gets
        // OPTOUT.
        for (Data cardData : enrolledCardList) {
            if (!cardData.getValueAsString("enrollmentStatus.SingleSwipe").equalsIgnoreCase("INPROGRESS")) {

                if (cardData.getValueAsString("derivedData.singleSwipeToggleEnabled").equalsIgnoreCase("true")) {
                    Data cards = new Data();
                    cards.putString("virtualCardNumber", cardData.getString("virtualCardNumber"));
                    cards.putString("retailerId", cardData.getString("orgRetailerId"));
                    Data status = new Data("{}");
                    if (toggleStatus && !cardData.getValueAsString("enrollmentStatus.SingleSwipe").equalsIgnoreCase("OPTIN")) {
                        status.putString("singleSwipe", "OPTIN");
                        cards.putData("enrollmentStatus", status);
                        enrolledAddressList.add(cards);
                    } else if (!toggleStatus && !cardData.getValueAsString("enrollmentStatus.SingleSwipe").equalsIgnoreCase("OPTOUT")) {
                        status.putString("singleSwipe", "OPTOUT");
                        cards.putData("enrollmentStatus", status);
                        enrolledAddressList.add(cards);
                    }

                }
            }
        }
        // The request goes out only when at least one card changes, but success is reported either
        // way.
        if (enrolledAddressList.size() > 0) {
            postParams.putDataList("cards", enrolledAddressList);
            actionData.putData("postParams", postParams);
            request.putData("actionsData", actionData);
            ApiActionManager.Companion.getContext().load(activity, "OPTCARDFORSINGLESWIPE", request);
        }
        responseData.putString("status", "success");
        return responseData;
    }

    private Data refreshPage(Data requestData, Data responseData) {
        try {

            if (resolveParent() == null) {
                onStatusChanged("failed");
                responseData.putString("status", "failed");
                return responseData;
            }
            resolveParent().toggleSelected();
            onStatusChanged("success");
            responseData.putString("status", "success");
            return responseData;
        } catch (ErrorTheta e) {
            // The caller gets null instead of a response with a status.
            return null;
        }
    }

    private Data runTargetEffect(Data requestData, Data responseData) {
        if (resolveParent() == null) {
            responseData.putString("status", "failed");
            return responseData;
        }
        if (resolveParent().getComponentView() == null) {
            responseData.putString("status", "failed");
            return responseData;
        }
        View targetView = resolveParent().getComponentView().getView();
        if (targetView == null) {
            responseData.putString("status", "failed");
            return responseData;
        }
        String effect = getActionString("targetEffect");

        if (TextUtils.isEmpty(effect)) {
            // Fallback if no effect found
            responseData.putString("status", "failed");
            return responseData;
        }

        String durationStr = actionData.getString("duration");

        // Used when no duration is given.
        int durationMillis = 500;
        if (!TextUtils.isEmpty(durationStr)) {
            durationMillis = AppCrypto.parseDurationMillis(durationStr);

        }
        // Effect names match regardless of case. An unrecognised effect still reports success
        // below.
        switch (effect.toUpperCase()) {
            case "COUNTER":
                // Missing start or end values count as 0. A missing end falls back to the parent's
                // value when that parses as a float.
                float start = 0;
                float end = 0;
                String startValue = actionData.getString("start");
                if (!TextUtils.isEmpty(startValue)) {
                    start = Float.parseFloat(startValue);
                }
                String endValue = actionData.getString("end");
                if (!TextUtils.isEmpty(endValue)) {
                    end = Float.parseFloat(endValue);

                } else {
                    if (TemplateUtils.isFloat(resolveParent().getValue2())) {
                        end = Float.parseFloat(resolveParent().getValue2());
                    }
                }
                float total = end;
                AnimationHelper.animateTextValue(start, total, resolveParent(), durationMillis);

                break;

            case "PROGRESSCOUNTER":
                if (controller instanceof ScalableComponent) {
                    float totalValue;
                    float progressValue;
                    if (controller instanceof ScalableComponent) {
                        totalValue = ((ScalableComponent) controller).getTotalValue();
                        progressValue = ((ScalableComponent) controller).getProgressValue();
                    } else {
                        totalValue = actionData.getFloat("totalValue");
                        progressValue = actionData.getFloat("progressValue");
                    }
                    // Counts down from the total to what remains. Total 100 with progress 30
                    // animates from 100 to 70.
                    progressValue = totalValue - progressValue;
                    AnimationHelper.animateTextValue(totalValue, progressValue, resolveParent(), durationMillis);
                }


                break;

            case "PROGRESSFILL":

                if (controller instanceof ScalableComponent) {
                    View progressView = ((ScalableComponent) controller).getInnerView();

                    if (progressView == null) {
                        break;
                    }

                    AnimatorSet animations = new AnimatorSet();
                    ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(progressView,
                            View.SCALE_X, 0f, 1f);
                    // A pivot at the left edge makes the bar grow rightward from 0 to full width
                    // instead of from its centre.
                    progressView.setPivotX(0);
                    progressView.setPivotY(0);

                    scaleXAnim.setDuration(durationMillis);
                    animations.playTogether(scaleXAnim);
                    animations.start();
                }

                break;
            case "PROGRESSMOVE":

                if (controller instanceof ScalableComponent) {
                    // A width of -1 means layout has not happened yet, so the move is retried from
                    // a layout listener with the same duration.
                    if (resolveParent().getParent3().getMeasuredWidth2() == -1 || resolveParent().getMeasuredWidth2() == -1) {
                        resolveParent().getComponentView().getView().getViewTreeObserver().addOnGlobalLayoutListener(new PopupLayoutListener(this, durationMillis));
                        break;
                    }
                    // The travel range is the parent width minus this view's width, scaled by
                    // progress. Parent 300, view 60 and ratio 0.5 give 120.
                    float targetX = resolveParent().getParent3().getMeasuredWidth2() - resolveParent().getMeasuredWidth2();
                    targetX = targetX * ((ScalableComponent) controller).getProgressRatio();

                    AnimationHelper.animateAlpha(targetX, resolveParent(), durationMillis);
                }

                break;
            case "ZOOMIN":
                Animation zoomInAnim = AnimationHelper.loadAnimation(resolveParent().getActivity(), "ZoomIn");
                resolveParent().getComponentView().getView().startAnimation(zoomInAnim);
                break;

            case "ZOOMOUT":
                Animation zoomOutAnim = AnimationHelper.loadAnimation(resolveParent().getActivity(), "ZoomOut");
                resolveParent().getComponentView().getView().startAnimation(zoomOutAnim);
                break;

            case "ZOOMINOUT":
                // The tag keeps a second trigger from restarting the animation while it runs. It
                // is cleared to "Completed" after twice the animation's duration.
                if (TextUtils.isEmpty(resolveParent().getExtraTag()) || resolveParent().getExtraTag().equalsIgnoreCase("Completed")) {
                    // Start the animation only if it is not already running
                    Animation combinedAnim = AnimationHelper.loadAnimation(resolveParent().getActivity(), "ZoomInOut");

                    // Apply animation to target view
                    resolveParent().getComponentView().getView().startAnimation(combinedAnim);

                    // Mark as started
                    resolveParent().setExtraTag("Started");

                    // Set completion handler
                    activity.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                resolveParent().setExtraTag("Completed");

                            } catch (ErrorTheta e) {

                            }

                        }
                    }, combinedAnim.getDuration() * 2);
                }
                break;
        }
        responseData.putString("status", "success");
        return responseData;
    }


    private Data notifyActivityUpdate(Data requestData, Data responseData) {

        // Popups are cleared before navigation is posted to the UI thread. No status is set on the
        // response here.
        activity.clearPopups();


        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                activity.navigateTo(actionData, "");
            }
        });
        return responseData;
    }

    private Data markSuccess(Data requestData, Data responseData) {
        try {

            onStatusChanged("success");
            responseData.putString("status", "success");
            return responseData;
        } catch (ErrorTheta e) {
            // The caller gets null instead of a response with a status.
            return null;
        }
    }

    private Data resetAndSucceed(Data requestData, Data responseData) {
        // Status is reported right away, before the posted call has run.
        activity.runOnUiThread(() -> sendToActivity());
        onStatusChanged("success");
        responseData.putString("status", "success");
        return responseData;
    }

    private Data hideOrClearView(Data requestData, Data responseData) {
        boolean viewHidden = false;
        if (resolveParent() != null) {
            // The hide is posted to the UI thread and counted as success before it runs.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        resolveParent().setVisibilityHidden();


                    } catch (ErrorTheta e) {

                    }
                }
            });
            viewHidden = true;
        } else {
            // Without a parent, the view is looked up by viewId. INVISIBLE keeps its layout space.
            View targetView = activity.findViewByTag(viewId);
            if (targetView != null) {
                targetView.setVisibility(View.INVISIBLE);
                viewHidden = true;
            }
        }
        if (viewHidden) {
            onStatusChanged("success");
            responseData.putString("status", "success");
        } else {
            onStatusChanged("failed");
            responseData.putString("status", "failed");
        }


        return responseData;
    }

    private Data requestLocationPermission(Data requestData, Data responseData) {
        // The refresh happens at most once per handler. Later calls report success.
        if (flags.containsKey("TRIGGERLOCATIONPERMISSIONPROMPT") && flags.get("TRIGGERLOCATIONPERMISSIONPROMPT").booleanValue()) {
            responseData.putString("status", "success");
            return responseData;
        }
        LocationPermissionStateKt.refreshLocationPermissionState(this);
        // The first call returns without setting a status.
        flags.put("TRIGGERLOCATIONPERMISSIONPROMPT", true);
        return responseData;
    }

}
