/*
 * One-shot pre-draw hook that waits until the text view has been measured. It then records the
 * view's measured height and width as "height" and "width" parameters on the TextLinkView, and
 * renders that element's value into the view.
 */
package com.quaridor.ccmd.ui;

import android.view.ViewTreeObserver;
import android.widget.TextView;

class PreDrawSizeListener implements ViewTreeObserver.OnPreDrawListener
{
    final TextLinkView textLinkView;
    final TextView targetView;

    PreDrawSizeListener(TextLinkView parent, TextView target){
        this.textLinkView = parent;
        this.targetView = target;
    }

    @Override
    public boolean onPreDraw()
    {
        // Removing itself first makes this fire for the first pre-draw only; returning true lets
        // that draw go ahead.
        targetView.getViewTreeObserver().removeOnPreDrawListener(this);
        textLinkView.setParameter("height", String.valueOf(targetView.getMeasuredHeight()));
        textLinkView.setParameter("width", String.valueOf(targetView.getMeasuredWidth()));

        textLinkView.showText(textLinkView.value, targetView);
        return true;
    }
}
