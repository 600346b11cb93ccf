/*
 * An edit text that setIsSensitive switches into a sensitive mode. That mode turns off long-click,
 * context clicks, text selection, suggestions, context-menu items and action modes, and it
 * installs an input filter that refuses most edits. Touches pass through a gesture detector before
 * they reach the base view. setTextFromCode raises skipFilter around its own setText so that its
 * text gets past the filter. Disabling the view makes its background transparent, and enabling it
 * restores the optional gradient.
 */
package app.fonts;

import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;
import app.log.GradientBuilder;

@SuppressWarnings({"unused", "WeakerAccess"})
public class SensitiveEditText extends AppCompatEditText {

    private boolean requireInput;
    // Read by the gesture listener, isSuggestionsEnabled and onTextContextMenuItem; change it only
    // through setIsSensitive so that the filter and callbacks stay in step.
    private boolean sensitive;
    // Only setTextFromCode sets this, so that its own text passes the filter.
    private boolean skipFilter = false;
    // Background drawn when the view is re-enabled; if it is null, the view stays transparent
    // after a disable.
    private GradientBuilder backColorGradient;

    // Built in a field initializer, which runs after the superclass constructor, so getContext()
    // is already set. While sensitive, onDoubleTap returns true, so the touch listener consumes
    // the event and the base view never sees the double tap.
    private final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent motionEvent) {
            try {
                if (sensitive) return true;
                else return super.onDoubleTap(motionEvent);
            }catch(TouchGuardException e) {
                return false;
            }
        }
        @Override
        public void onLongPress(MotionEvent motionEvent) {
            if (!sensitive) super.onLongPress(motionEvent);
        }
    });

    public SensitiveEditText(Context context) {
        super(context);
        // When the listener returns true, the view's own onTouchEvent is skipped for that event.
        this.setOnTouchListener((view,motionEvent) -> handleTouch(view,motionEvent));
    }

    private boolean handleTouch(View view, MotionEvent motionEvent) {
        try {
            return gestureDetector.onTouchEvent(motionEvent);
        } catch (TouchGuardException e) {
            return false;
        }
    }

    // Rejects user edits while sensitive; text set through setTextFromCode passes.
    private CharSequence filterText(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Per InputFilter, null keeps the edit and an empty result drops the inserted text. A
        // String source that replaces a non-empty range (for example dstart 1, dend 2) is refused,
        // while an insertion at a single point passes. A SpannableStringBuilder passes only when
        // it is exactly one character longer than dest, for example 4 characters against 3.
        try {
            if (source instanceof String) {
                if (dstart != dend && !skipFilter) return "";
                else return null;
            } else if (source instanceof SpannableStringBuilder) {
                if (source.length() != dest.length() + 1 && !skipFilter) return "";
                else return null;
            } else skipFilter = false;
        }catch(TouchGuardException ignored) {}
        return null;
    }

    @Override
    public boolean isSuggestionsEnabled() {

        try {
            if (sensitive) {
                return false;
            } else return super.isSuggestionsEnabled();
        }catch(TouchGuardException ignored) {}

        return false;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back clears focus first and is still passed on to the base handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) clearFocus();
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public boolean onTextContextMenuItem(final int id) {

        try {
            // Returning true marks the item as handled without running it, so cut, copy and paste
            // do nothing.
            if (sensitive) {
                return true;
            } else return super.onTextContextMenuItem(id);
        }catch(TouchGuardException e) {
            return false;
        }
    }

    public void setBackColorGradient(GradientBuilder gradientBuilder) {
        try {
            backColorGradient = gradientBuilder;
        }catch(TouchGuardException ignored) {}
    }

    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);

        // A disabled view always becomes transparent, and re-enabling restores only the gradient,
        // so with no gradient set it stays transparent.
        if (!enabled) {
            setBackgroundColor(Color.TRANSPARENT);
        } else if (enabled) {
            if (backColorGradient!=null)  {
                setBackground(backColorGradient.toDrawable());
            }
        }
    }

    public void setIsSensitive(boolean sensitive) {

        try {
            this.sensitive = sensitive;

            setLongClickable(!sensitive);
            setContextClickable(!sensitive);
            setTextIsSelectable(!sensitive);

            if (this.sensitive) {

                // Because onCreateActionMode returns false, the action mode is cancelled and no
                // selection or insertion toolbar appears.
                ActionMode.Callback sensitiveActionModeCallback = new ActionMode.Callback() {
                    @Override
                    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                        return false;
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                        return false;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                        return false;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode actionMode) {
                    }
                };
                setCustomSelectionActionModeCallback(sensitiveActionModeCallback);
                setCustomInsertionActionModeCallback(sensitiveActionModeCallback);

                setPrivateImeOptions("disableToolbar=true");

                // setFilters replaces the whole array, so any other filter, such as a length
                // limit, is dropped here and again by the empty array below.
                setFilters(new InputFilter[]{(source,start,end,dest,dstart,dend) -> filterText(source,start,end,dest,dstart,dend)});
            } else {
                // Null callbacks bring back the default action modes.
                setCustomSelectionActionModeCallback(null);
                setCustomInsertionActionModeCallback(null);

                setFilters(new InputFilter[0]);
            }
        }catch(TouchGuardException ignored) {}
    }

    public void setRequire(boolean require) {
        try {
            requireInput = require;
        }catch(TouchGuardException ignored) {}
    }

    public void setTextFromCode(final String setText) {
        try
        {
            // The flag is raised only around setText, so filterText accepts whatever that call
            // passes it; it is then lowered so that later user edits are checked again.
            skipFilter = true;
            super.setText(setText);
            skipFilter = false;
        }catch(TouchGuardException ignored) {}
    }
}
