/*
 * Runs the delayed part of a button click: it records a "Tap" analytics event for the button, then
 * dispatches a "CLICK" event through ActionDispatcher with the button, its activity and the
 * clicked view.
 */
package com.quaridor.ccmd.ui;

import android.view.View;

import app.action.ActionDispatcher;
import app.member.ContentAnalytics;

class DelayedClickRunnable implements Runnable {
    /**
     * Gives access to the clicked ButtonComponent through listener.component.
     */
    final ButtonClickListener listener;
    final View view;

    DelayedClickRunnable(ButtonClickListener buttonClickListener, View view) {
        this.listener = buttonClickListener;
        this.view = view;
    }

    @Override // java.lang.Runnable
    public void run() {
        // Integer.parseInt("0") is 0 and i starts at 13, so the branches pick "Tap", the
        // component's self reference and "CLICK", and tracking runs before dispatch.
        ContentAnalytics contentAnalytics = ContentAnalytics.Companion.getInstance();
        String str = "0";
        int parseInt = Integer.parseInt("0");
        String str2 = "35";
        BaseElement baseElement = null;
        int i;
        String str3;
        String str4;
        DelayedClickRunnable delayedClickRunnable;
        if (parseInt != 0) {
            i = 9;
            str3 = "0";
            str4 = null;
            delayedClickRunnable = null;
        } else {
            i = 13;
            str4 = "Tap";
            delayedClickRunnable = this;
            str3 = "35";
        }
        BaseElement baseElement2;
        int i2;
        if (i != 0) {
            baseElement2 = delayedClickRunnable.listener.component.self;
            i2 = 0;
            str3 = "0";
        } else {
            i2 = i + 5;
            baseElement2 = null;
        }
        ButtonClickListener buttonClickListener;
        if (Integer.parseInt(str3) != 0) {
            i2 += 10;
            buttonClickListener = null;
            str2 = str3;
        } else {
            contentAnalytics.track(str4, baseElement2);
            buttonClickListener = this.listener;
            i2 += 12;
        }
        ButtonComponent buttonComponent;
        String str5;
        if (i2 != 0) {
            buttonComponent = buttonClickListener.component;
            str5 = "CLICK";
        } else {
            str = str2;
            buttonComponent = null;
            str5 = null;
        }
        // str is still "0", so the activity comes from this.listener.component, the same component
        // passed as the event source.
        ActionDispatcher.onEvent(buttonComponent, str5, (Integer.parseInt(str) == 0 ? this.listener.component : baseElement).getActivity(), this.view);
    }
}
