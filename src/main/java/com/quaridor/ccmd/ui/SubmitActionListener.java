/*
 * Forwards editor actions from a TextInput that has key actions. It stores the return-key label,
 * or an empty string, in "keyPress" and then dispatches a "KEYPRESS" event with the input's
 * activity and view. ErrorDelta is swallowed.
 */
package com.quaridor.ccmd.ui;

import android.view.KeyEvent;
import android.widget.TextView;

import app.action.ActionDispatcher;
import app.fonts.ErrorDelta;

class SubmitActionListener implements TextView.OnEditorActionListener {
    final TextInput tInput;

    SubmitActionListener(TextInput tInput) {
        this.tInput = tInput;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        try {
            // Before createView there is no view to dispatch against, so nothing is recorded.
            if (this.tInput.componentView == null)
                return false;
            if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == this.tInput.imeAction)
                this.tInput.setParameter("keyPress", this.tInput.returnKeyText);
            else
                this.tInput.setParameter("keyPress", "");
            ActionDispatcher.onEvent(this.tInput, "KEYPRESS", this.tInput.getActivity(), this.tInput.componentView.getView());
        } catch (ErrorDelta ignored) {
        }
        return false;
    }
}
