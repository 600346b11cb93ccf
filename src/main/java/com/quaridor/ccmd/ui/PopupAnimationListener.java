/*
 * Finishes closing an animated custom popup once its exit animation ends. ClosePopupRunnable
 * creates this listener with the open fragment transaction and the popup fragment. onAnimationEnd
 * disposes and detaches the popup's content view, removes the fragment, commits, and empties and
 * hides the activity's customPopupRoot. The start and repeat callbacks do nothing.
 */
package com.quaridor.ccmd.ui;

import android.view.animation.Animation;

import androidx.fragment.app.FragmentTransaction;

import app.dialog.CustomPopupFragment;

class PopupAnimationListener implements Animation.AnimationListener {
    /**
     * Used only to reach the activity that owns customPopupRoot.
     */
    final ClosePopupRunnable popupRunnable;
    final CustomPopupFragment popup;
    /**
     * Begun by ClosePopupRunnable and left uncommitted until onAnimationEnd.
     */
    final FragmentTransaction transaction;

    PopupAnimationListener(ClosePopupRunnable runnable, CustomPopupFragment customPopupFragment, FragmentTransaction fragmentTransaction) {
        this.popupRunnable = runnable;
        this.popup = customPopupFragment;
        this.transaction = fragmentTransaction;
    }

    /**
     * The content is disposed before the fragment is removed, in the same order as the unanimated
     * path in ClosePopupRunnable. i is 7, i3 becomes 4 after remove and i2 becomes 15, so commit,
     * removeAllViews and setVisibility(8) (View.GONE) all run.
     */
    @Override // android.view.animation.Animation.AnimationListener
    public void onAnimationEnd(Animation animation) {
        if (this.popup.getContentView() != null) {
            this.popup.getContentView().dispose();
        }
        CustomPopupFragment customPopupFragment = this.popup;
        String str = "0";
        int parseInt = Integer.parseInt("0");
        String str2 = "26";
        PopupAnimationListener popupAnimationListener = null;
        int i;
        PopupAnimationListener popupAnimationListener2;
        String str3;
        if (parseInt != 0) {
            str3 = "0";
            i = 15;
            popupAnimationListener2 = null;
        } else {
            customPopupFragment.setContentView(null);
            i = 7;
            popupAnimationListener2 = this;
            str3 = "26";
        }
        int i2 = 0;
        FragmentTransaction fragmentTransaction;
        CustomPopupFragment customPopupFragment2;
        int i3;
        if (i != 0) {
            fragmentTransaction = popupAnimationListener2.transaction;
            customPopupFragment2 = this.popup;
            str3 = "0";
            i3 = 0;
        } else {
            i3 = i + 15;
            fragmentTransaction = null;
            customPopupFragment2 = null;
        }
        PopupAnimationListener popupAnimationListener3;
        if (Integer.parseInt(str3) != 0) {
            i3 += 15;
            popupAnimationListener3 = null;
            str2 = str3;
        } else {
            // The removal is queued on the transaction and takes effect with the commit on the
            // next step.
            fragmentTransaction.remove(customPopupFragment2);
            i3 += 4;
            popupAnimationListener3 = this;
        }
        if (i3 != 0) {
            popupAnimationListener3.transaction.commit();
        } else {
            i2 = i3 + 9;
            str = str2;
        }
        CcmdActivity ccmdActivity;
        if (Integer.parseInt(str) != 0) {
            i2 += 14;
            ccmdActivity = null;
        } else {
            ccmdActivity = this.popupRunnable.activity;
            i2 += 15;
        }
        if (i2 != 0) {
            ccmdActivity.customPopupRoot.removeAllViews();
            popupAnimationListener = this;
        }
        popupAnimationListener.popupRunnable.activity.customPopupRoot.setVisibility(8);
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
