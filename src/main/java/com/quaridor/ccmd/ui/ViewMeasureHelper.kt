package com.quaridor.ccmd.ui

import android.view.View
import android.view.ViewGroup
import style.VisibilityState

class ViewMeasureHelper {
    companion object {
        /**
         * Applies [element]'s visibility to [view]; a visible element takes the view's measured
         * size, a collapsed one is reset to match parent.
         */
        fun applyMeasuredSize(element: BaseElement, view: View) {
            view.visibility = element.visibility.viewVisibility
            // Any state other than VISIBLE or COLLAPSED only updates the view's visibility and
            // leaves the element's fixed size unchanged.
            if (element.visibility.state == VisibilityState.State.VISIBLE) {
                // The measured sizes stay zero until the view has been measured.
                element.setFixedWidth(view.measuredWidth)
                element.setFixedHeight(view.measuredHeight)
            } else if (element.visibility.state == VisibilityState.State.COLLAPSED) {
                element.setFixedWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                element.setFixedHeight(ViewGroup.LayoutParams.MATCH_PARENT)
            }
        }
    }
}
