/*
 * Click handler for a BooleanField: it inverts the owner's selection, caches the new value under
 * the key restoreState reads, then dispatches CLICK.
 */
package com.quaridor.ccmd.ui;

import android.view.View;

class SwitchClickListener implements View.OnClickListener {
    final BooleanField owner;

    SwitchClickListener(final BooleanField owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(final View v) {
        owner.setSelected(!owner.isSelected());
        BaseElement.setCachedProperty(owner.getRoot().getName(), owner.instanceId, owner.getName(), Boolean.toString(owner.selected));
        owner.dispatchClick(v);
    }
}
