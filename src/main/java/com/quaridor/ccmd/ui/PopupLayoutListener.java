/*
 * Places an element horizontally once layout has measured the widths, scaled by a
 * ScalableComponent's progress ratio. The ActionHandler supplies both the element to move, through
 * resolveParent(), and the controller whose ratio scales the distance. AnimationHelper.animateX
 * performs the move.
 */
package com.quaridor.ccmd.ui;

import android.view.ViewTreeObserver;

import app.fonts.AnimationHelper;

/**
 * One-shot layout listener. Once layout has measured the widths, it moves the element from
 * resolveParent along x by its progress share of the free width (animType holds the duration),
 * then unregisters itself.
 */
class PopupLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Passed unchanged as the third argument to AnimationHelper.animateX.
     */
    final int animType;
    final ActionHandler handler;

    PopupLayoutListener(ActionHandler actionHandler, int i) {
        this.handler = actionHandler;
        this.animType = i;
    }

    @Override // android.view.ViewTreeObserver.OnGlobalLayoutListener
    public void onGlobalLayout() {
        ActionHandler actionHandler = this.handler;
        String str = "0";
        int parseInt = Integer.parseInt("0");
        String str2 = "27";
        int i;
        String str3;
        int i2;
        if (parseInt != 0) {
            i = 1;
            str3 = "0";
            i2 = 14;
        } else {
            // Width of the resolved element's parent. Measured widths are only meaningful after
            // layout, which is why this work runs in onGlobalLayout.
            i = actionHandler.resolveParent().getParent().getMeasuredWidth();
            i2 = 2;
            str3 = "27";
        }
        int i3 = 0;
        GestureTargetView gestureTargetView = null;
        BaseElement baseElement;
        if (i2 != 0) {
            baseElement = this.handler.resolveParent();
            str3 = "0";
            i2 = 0;
        } else {
            i2 += 9;
            baseElement = null;
        }
        float f;
        if (Integer.parseInt(str3) != 0) {
            i2 += 5;
            f = 1.0F;
        } else {
            // Free width is the parent's width minus the element's, for example 400 - 100 = 300;
            // an element wider than its parent gives a negative distance.
            f = i - baseElement.getMeasuredWidth();
            i2 += 4;
            str3 = "27";
        }
        BaseElement baseElement2;
        if (i2 != 0) {
            baseElement2 = this.handler.controller;
            str3 = "0";
            i2 = 0;
        } else {
            i2 += 8;
            baseElement2 = null;
        }
        if (Integer.parseInt(str3) != 0) {
            i2 += 6;
        } else {
            // controller must be a ScalableComponent or this cast throws ClassCastException; a
            // ratio of 0.25 turns 300 free pixels into 75.
            f *= ((ScalableComponent) baseElement2).getProgressRatio();
            i2 += 15;
            str3 = "27";
        }
        PopupLayoutListener popupLayoutListener;
        if (i2 != 0) {
            popupLayoutListener = this;
            str3 = "0";
        } else {
            i3 = i2 + 14;
            popupLayoutListener = null;
        }
        BaseElement baseElement3;
        PopupLayoutListener popupLayoutListener2;
        if (Integer.parseInt(str3) != 0) {
            i3 += 9;
            baseElement3 = null;
            popupLayoutListener2 = null;
            str2 = str3;
        } else {
            baseElement3 = popupLayoutListener.handler.resolveParent();
            i3 += 11;
            popupLayoutListener2 = this;
        }
        PopupLayoutListener popupLayoutListener3;
        if (i3 != 0) {
            // The counters are non-zero at each check, so the move runs before the listener
            // removes itself. Removal goes through the observer of the resolved parent's component
            // view. resolveParent() is called again for the width, the target and the observer, so
            // all three agree only while it keeps returning the same element.
            AnimationHelper.animateX(f, baseElement3, popupLayoutListener2.animType);
            popupLayoutListener3 = this;
        } else {
            str = str2;
            popupLayoutListener3 = null;
        }
        (Integer.parseInt(str) == 0 ? popupLayoutListener3.handler.resolveParent().getComponentView() : gestureTargetView).getView().getViewTreeObserver()
                .removeOnGlobalLayoutListener(this);
    }
}
