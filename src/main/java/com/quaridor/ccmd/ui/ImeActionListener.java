/*
 * Handles the soft-keyboard action for a TextInput that has a return-key label but no key actions.
 * It records whether the return key was used in the input's "keyPress" parameter, then drops focus
 * on "next", or hides the keyboard and drops focus on "done".
 */
package com.quaridor.ccmd.ui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

class ImeActionListener implements TextView.OnEditorActionListener {
    final TextInput tInput;

    ImeActionListener(TextInput tInput) {
        this.tInput = tInput;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // An Enter key event, or the action id derived from returnKeyText (e.g. a "send" label
        // gives IME_ACTION_SEND), stores returnKeyText; any other action clears keyPress to an
        // empty string.
        if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == this.tInput.imeAction)
            this.tInput.setParameter("keyPress", this.tInput.returnKeyText);
        else
            this.tInput.setParameter("keyPress", "");

        switch (actionId) {
            case EditorInfo.IME_ACTION_NEXT:
                tInput.editText.clearFocus();
                break;
            case EditorInfo.IME_ACTION_DONE:
                InputMethodManager imm = (InputMethodManager) tInput.editText.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(tInput.editText.getWindowToken(), 0);
                tInput.editText.clearFocus();
                break;
        }
        // Returning false lets the platform still run its default handling for the action.
        return false;
    }
}
