/*
 * A toggle-switch element that keeps one boolean in the field selected, the "selected" parameter
 * and the switch's checked state. The value starts from the original "selected" parameter and can
 * be replaced by a DataStore value found through the binding. When withPreviousState is "true", it
 * can also be replaced by the cached property under root name, instanceId and element name. Taps
 * reach SwitchClickListener, which flips the value, caches it and fires CLICK.
 */
package com.quaridor.ccmd.ui;

import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import app.action.ActionDispatcher;
import app.action.ViewUtils;
import app.action2.Data;
import app.action2.DataStore;
import app.fonts.ErrorEpsilon;

public class BooleanField extends BaseElement {
    protected String dataKey;
    private BaseElement selfRef = this;
    /**
     * Tint for the disabled and default states. Only a checked, enabled switch takes the theme
     * highlight color.
     */
    private int tintColor = 0xffd0d0d2;

    public BooleanField(final Data attrs, final BaseElement parent) {
        super(attrs, parent);
        loadSelected();
    }

    private void applyThumbTint(final SwitchCompat switchView) {
        try {
            // ColorStateList uses the first state set that matches, so a disabled switch gets
            // tintColor even when checked. The empty set matches every remaining case.
            switchView.setThumbTintList(new ColorStateList(new int[][] {
                    new int[] { -android.R.attr.state_enabled },
                    new int[] { android.R.attr.state_checked },
                    new int[] {}
            }, new int[] { tintColor, ThemeColors.getHighlightColor(), tintColor }));
        } catch (ErrorEpsilon ignored) {}
    }

    private void restoreState(final Data attrs) {
        if (attrs != null && attrs.has("withPreviousState")) {
            final String previousState = attrs.getString("withPreviousState");
            if (previousState.equalsIgnoreCase("true")) {
                // Boolean.parseBoolean gives false for null or for anything other than "true" in
                // any case. So with no cached value, restoring turns the switch off.
                selected = Boolean.parseBoolean(getCachedProperty(getRoot().getName(), instanceId, getName()));
                setSelected(selected);
            }
        }
    }

    private void loadSelected() {
        // setSelected skips the view while componentView is null, so this is safe to run before a
        // view exists.
        selected = getOriginalParameters().getBoolean("selected", false);
        setSelected(selected);
    }

    final void dispatchClick(final View clickedView) {
        try {
            ActionDispatcher.onEvent(selfRef, "CLICK", getActivity(), clickedView);
        } catch (ErrorEpsilon ignored) {}
    }

    @Override
    public View createView(final CcmdActivity activity, final Data attrs) {
        try {
            setActivity(activity);

            final SwitchCompat switchView = new SwitchCompat(activity);
            switchView.setBackground(null);
            applyThumbTint(switchView);
            switchView.setOnClickListener(new SwitchClickListener(this));
            componentView = new GestureTargetView(switchView, this);
            // Runs again here, now that componentView is set, so the initial value reaches the
            // switch.
            loadSelected();

            // May overwrite the field selected from bound data without touching the switch;
            // initialize later copies the field into the switch.
            updateStateKey();
            tagViewInstance(switchView, dataKey);

            restoreState(attrs);

            sendEvent(attrs);

            return componentView.getView();
        } catch (ErrorEpsilon ignored) {}
        return null;
    }

    @Override
    public void updateStateKey() {
        super.updateStateKey();

        if (!TextUtils.isEmpty(getBinding())) {
            String temp = ViewUtils.restoreIndexedPath(getActionKey(), getBinding());
            temp = DataStore.getInstance().getValue(temp);
            if (!TextUtils.isEmpty(temp)) {
                // An empty stored value leaves selected as it was. Any other string other than
                // "true" sets it to false.
                selected = Boolean.parseBoolean(temp);
            }
        }

        if (!TextUtils.isEmpty(boundActionParam)) {
            String temp = ViewUtils.restoreIndexedPath(getActionKey(), boundActionParam);
            temp = DataStore.getInstance().getValue(temp);
            if (!TextUtils.isEmpty(temp)) {
                // The resolved value becomes the tag key passed to tagViewInstance.
                dataKey = temp;
            }
        }
    }

    @Override
    public void onParametersChanged(final Data params) {
        // Changes only the switch. The field selected and the "selected" parameter stay as they
        // were.
        final boolean value = params.getBooleanOrFalse("value");
        final SwitchCompat switchView = (SwitchCompat) componentView.getView();
        switchView.setChecked(value);
    }

    @Override
    public void initialize() {
        final SwitchCompat switchView = (SwitchCompat) componentView.getView();
        switchView.setBackground(null);
        switchView.setChecked(selected);
        // A list builds all its rows' views from its template; each row's element takes its view's taps.
        switchView.setOnClickListener(new SwitchClickListener(this));

        tagViewInstance(switchView, dataKey);

        // Writes to the same cache key that restoreState reads and the click listener writes.
        setCachedProperty(getRoot().getName(), instanceId, getName(), Boolean.toString(selected));
    }

    @Override
    protected void applyLayout(final View switchView) {
        super.applyLayout(switchView);
        ((SwitchCompat) componentView.getView()).setEnabled(enabled);
    }

    @Override
    public void onReset() {
        final SwitchCompat switchView = (SwitchCompat) componentView.getView();
        // Only unchecks the view; selected and the "selected" parameter are left unchanged.
        switchView.setChecked(false);
    }

    @Override
    public void setSelected(final boolean selected) {
        this.selected = selected;
        setParameter("selected", Boolean.toString(this.selected));
        if (componentView != null) ((SwitchCompat) componentView.getView()).setChecked(selected);
    }
}
