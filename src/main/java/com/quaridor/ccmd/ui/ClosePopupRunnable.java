/*
 * Closes the custom popup named by the "target" parameter. run hides the keyboard, resolves the
 * target, clears the activity's customPopupTarget on a case-insensitive match and looks up the
 * fragment by that tag. If the popup has a sourceEffect animation, removal is handed to
 * PopupAnimationListener. Without one, run disposes the content, removes the fragment and at once
 * empties and hides customPopupRoot. A "ClosePopupEvent" is posted whenever run reaches its end.
 */
package com.quaridor.ccmd.ui;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.dialog.CustomPopupFragment;
import app.log.EventBus;
import app.action2.Data;
import app.data.TemplateUtils;
import app.fonts.AnimationHelper;

class ClosePopupRunnable implements Runnable {
    /**
     * Supplies the fragment manager and customPopupRoot; PopupAnimationListener reaches the
     * activity through this field.
     */
    final CcmdActivity activity;
    final Data data;

    ClosePopupRunnable(CcmdActivity ccmdActivity, Data data) {
        this.activity = ccmdActivity;
        this.data = data;
    }

    @Override
    public void run() {
        CcmdActivity ccmdActivity = this.activity;
        String str = "0";
        int parseInt = Integer.parseInt("0");
        int i = 4;
        Animation animation = null;
        ClosePopupRunnable closePopupRunnable = null;
        int i2;
        Data data;
        if (parseInt != 0) {
            i2 = 4;
            data = null;
        } else {
            // The keyboard is hidden first, even when no fragment matches the target.
            ccmdActivity.hideKeyboard();
            data = this.data;
            i2 = 5;
        }
        String target;
        if (i2 != 0) {
            target = data.getString("target");
        } else {
            target = null;
        }
        // "|~" marks a target that has to be resolved first
        if (target.startsWith("|~")) {
            target = TemplateUtils.resolveAll(target);
        }
        if (this.activity.customPopupTarget.equalsIgnoreCase(target)) {
            this.activity.customPopupTarget = "";
        }
        CustomPopupFragment customPopupFragment = (CustomPopupFragment) this.activity.getSupportFragmentManager().findFragmentByTag(target);
        if (customPopupFragment != null) {
            FragmentActivity fragmentActivity = this.activity;
            FragmentTransaction fragmentTransaction;
            if (Integer.parseInt("0") != 0) {
                fragmentTransaction = null;
            } else {
                // The transaction begins here and is committed either below or, when animated, in
                // PopupAnimationListener.onAnimationEnd.
                fragmentTransaction = fragmentActivity.getSupportFragmentManager().beginTransaction();
            }
            Data popupData = customPopupFragment.getPopupData();
            int i3 = 0;
            int animResId;
            // Missing popup data, or an effect name that AnimationHelper maps to 0, leads to the
            // immediate teardown branch.
            if (popupData != null) {
                animResId = AnimationHelper.animationResId(customPopupFragment.getPopupData().getString("sourceEffect"));
            } else {
                animResId = 0;
            }
            if (animResId != 0) {
                CcmdActivity ccmdActivity2 = this.activity;
                int i4;
                Animation loadAnimation;
                if (Integer.parseInt("0") != 0) {
                    i4 = 12;
                    loadAnimation = null;
                } else {
                    loadAnimation = AnimationUtils.loadAnimation(ccmdActivity2, animResId);
                    i4 = 3;
                }
                if (i4 != 0) {
                    // The listener holds the open transaction and the fragment, so removal waits
                    // until the animation ends.
                    loadAnimation.setAnimationListener(new PopupAnimationListener(this, customPopupFragment, fragmentTransaction));
                    animation = loadAnimation;
                }
                customPopupFragment.getView().startAnimation(animation);
            } else {
                // Same teardown as PopupAnimationListener.onAnimationEnd: dispose and detach the
                // content view, remove and commit, then empty customPopupRoot and hide it (8 is
                // View.GONE).
                if (customPopupFragment.getContentView() != null) {
                    customPopupFragment.getContentView().dispose();
                }
                customPopupFragment.setContentView(null);
                String str2;
                if (Integer.parseInt("0") != 0) {
                    str2 = "0";
                } else {
                    fragmentTransaction.remove(customPopupFragment);
                    i = 13;
                    str2 = "27";
                }
                if (i != 0) {
                    fragmentTransaction.commit();
                } else {
                    i3 = i + 14;
                    str = str2;
                }
                CcmdActivity ccmdActivity3;
                if (Integer.parseInt(str) != 0) {
                    i3 += 11;
                    ccmdActivity3 = null;
                } else {
                    ccmdActivity3 = this.activity;
                    i3 += 7;
                }
                if (i3 != 0) {
                    ccmdActivity3.customPopupRoot.removeAllViews();
                    closePopupRunnable = this;
                }
                closePopupRunnable.activity.customPopupRoot.setVisibility(8);
            }
        }
        // Posted at once even while an exit animation runs, so listeners get it before the
        // fragment is removed; it is also posted when no fragment matched.
        EventBus.post("ClosePopupEvent");
    }
}
