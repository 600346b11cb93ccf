/*
 * Children are sized in one fixed order on each pass: the helper rewrites their params from their
 * percentages, LinearLayout measures them, they are measured again if the helper asks for it, and
 * after layout their declared params are put back. The nested LayoutParams supplies the
 * percentages, parsed from XML. When the params are built in code, it supplies an info object that
 * applies only the min/max Binding bounds. The bounds come from the six-argument constructor and
 * are resolved against the same size hints the percentages use.
 */
package com.quaridor.ccmd.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.percentlayout.widget.PercentLayoutHelper;

import app.log.Binding;

/**
 * LinearLayout whose children take percentage sizes and margins (resolved by PercentLayoutHelper
 * against this layout's size while measuring), optionally clamped to min/max bounds as
 * BoundedLayoutParams does for frame layouts.
 */
public class PercentLinearLayout extends LinearLayout {

    /**
     * One helper per layout, tied to this view group; adjustChildren and restoreOriginalParams act
     * on every child of this layout, so the two calls pair up within each measure/layout cycle.
     */
    private final PercentLayoutHelper percentHelper = new PercentLayoutHelper(this);

    public PercentLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Inflation calls this for each XML child, so children declared in XML get the nested
     * LayoutParams with their percent attributes read.
     */
    @Override
    public LinearLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    /**
     * Used when a child is added without params: full width and wrapped height in a vertical
     * layout, wrapped on both axes in a horizontal one.
     */
    @Override
    protected LinearLayout.LayoutParams generateDefaultLayoutParams() {
        if (getOrientation() == VERTICAL) {
            return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Percentages must be turned into sizes before super.onMeasure; otherwise the children
        // would be measured at their declared sizes.
        percentHelper.adjustChildren(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // True when some child needs more room than its percentage gave it; the helper has then
        // changed that child's params, so the whole measure pass runs again with them.
        if (percentHelper.handleMeasuredStateTooSmall()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Put back after layout so the children do not keep the sizes resolved for this pass, and
        // the next measure starts from what was declared.
        percentHelper.restoreOriginalParams();
    }

    public static class LayoutParams extends LinearLayout.LayoutParams
            implements PercentLayoutHelper.PercentLayoutParams {

        // Any bound may be null, meaning no limit on that side.
        private Binding minWidth, minHeight, maxWidth, maxHeight;
        private PercentLayoutHelper.PercentLayoutInfo percentInfo;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            // Null when the XML declares no percent attributes; getPercentLayoutInfo then builds
            // the bounds-only info on first use.
            percentInfo = PercentLayoutHelper.getPercentLayoutInfo(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        /**
         * Each bound is resolved with resolve() against the width or height hint at the moment the
         * params are filled, not when they are built.
         */
        public LayoutParams(int width, int height, Binding minWidth, Binding minHeight, Binding maxWidth, Binding maxHeight) {
            super(width, height);
            this.minWidth = minWidth;
            this.minHeight = minHeight;
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
        }

        @Override
        public PercentLayoutHelper.PercentLayoutInfo getPercentLayoutInfo() {
            // Created once per params object and then reused; it reads this object's bound fields,
            // and no percentages are set on it.
            if (percentInfo == null) {
                percentInfo = new PercentLayoutHelper.PercentLayoutInfo() {
                    @Override
                    public void fillLayoutParams(ViewGroup.LayoutParams params, int widthHint, int heightHint) {
                        // Percentages first, then the bounds against the same size hints; min
                        // before max, so max wins when they conflict.
                        super.fillLayoutParams(params, widthHint, heightHint);
                        // MATCH_PARENT (-1) and WRAP_CONTENT (-2) are below any non-negative
                        // minimum, so a min bound turns them into a fixed size; the max checks
                        // never lower them. Example: height 50, min resolving to 100, max to 80
                        // gives 100, then 80.
                        if (minHeight != null && params.height < minHeight.resolve(heightHint)) {
                            params.height = minHeight.resolve(heightHint);
                        }
                        if (minWidth != null && params.width < minWidth.resolve(widthHint)) {
                            params.width = minWidth.resolve(widthHint);
                        }
                        if (maxHeight != null && params.height > maxHeight.resolve(heightHint)) {
                            params.height = maxHeight.resolve(heightHint);
                        }
                        if (maxWidth != null && params.width > maxWidth.resolve(widthHint)) {
                            params.width = maxWidth.resolve(widthHint);
                        }
                    }
                };
            }
            return percentInfo;
        }
    }
}
