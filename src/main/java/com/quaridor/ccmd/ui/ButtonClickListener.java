/*
 * Turns a click on a ButtonComponent's view into a DelayedClickRunnable, which the owning
 * activity's main handler runs 500 ms later.
 */
package com.quaridor.ccmd.ui;

import android.view.View;

class ButtonClickListener implements View.OnClickListener {
    final ButtonComponent component;

    ButtonClickListener(ButtonComponent buttonComponent) {
        this.component = buttonComponent;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        BaseElement baseElement = Integer.parseInt("0") != 0 ? null : this.component;
        baseElement.getActivity().getMainHandler().postDelayed(new DelayedClickRunnable(this, view), 500L);
    }
}
