// Stand-in for androidx.percentlayout's PercentLayoutHelper (androidx.percentlayout is not served by
// the registries here). Own code written from this app's callers: only the members they call.
// Children whose LayoutParams carry a PercentLayoutInfo get their width, height and margins set
// from percentages of the parent's size before measuring; the original values come back after
// layout.
package androidx.percentlayout.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class PercentLayoutHelper {

    /** LayoutParams that carry percentages. */
    public interface PercentLayoutParams {
        PercentLayoutInfo getPercentLayoutInfo();
    }

    /**
     * Percentages as fractions of the parent's size (0.5f is half); a negative value means not
     * set, and the dimension keeps what the params hold.
     */
    public static class PercentLayoutInfo {
        public float widthPercent = -1f;
        public float heightPercent = -1f;
        public float leftMarginPercent = -1f;
        public float topMarginPercent = -1f;
        public float rightMarginPercent = -1f;
        public float bottomMarginPercent = -1f;

        // The values the params held before the percentages were applied.
        int savedWidth, savedHeight, savedLeft, savedTop, savedRight, savedBottom;
        boolean saved;

        /** Sets width and height from the percentages of widthHint / heightHint (pixels). */
        public void fillLayoutParams(ViewGroup.LayoutParams params, int widthHint, int heightHint) {
            if (widthPercent >= 0) {
                params.width = Math.round(widthHint * widthPercent);
            }
            if (heightPercent >= 0) {
                params.height = Math.round(heightHint * heightPercent);
            }
        }

        void fillMargins(ViewGroup.MarginLayoutParams params, int widthHint, int heightHint) {
            if (leftMarginPercent >= 0) {
                params.leftMargin = Math.round(widthHint * leftMarginPercent);
            }
            if (rightMarginPercent >= 0) {
                params.rightMargin = Math.round(widthHint * rightMarginPercent);
            }
            if (topMarginPercent >= 0) {
                params.topMargin = Math.round(heightHint * topMarginPercent);
            }
            if (bottomMarginPercent >= 0) {
                params.bottomMargin = Math.round(heightHint * bottomMarginPercent);
            }
        }

        void save(ViewGroup.LayoutParams params) {
            savedWidth = params.width;
            savedHeight = params.height;
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) params;
                savedLeft = m.leftMargin;
                savedTop = m.topMargin;
                savedRight = m.rightMargin;
                savedBottom = m.bottomMargin;
            }
            saved = true;
        }

        void restore(ViewGroup.LayoutParams params) {
            if (!saved) {
                return;
            }
            params.width = savedWidth;
            params.height = savedHeight;
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) params;
                m.leftMargin = savedLeft;
                m.topMargin = savedTop;
                m.rightMargin = savedRight;
                m.bottomMargin = savedBottom;
            }
            saved = false;
        }
    }

    private final ViewGroup host;

    public PercentLayoutHelper(ViewGroup host) {
        this.host = host;
    }

    /**
     * This app sets percentages from code only, so no percentage comes from XML attributes and
     * the params create their own info.
     */
    public static PercentLayoutInfo getPercentLayoutInfo(Context context, AttributeSet attrs) {
        return null;
    }

    /** Reads layout_width / layout_height, taking 0 when one is missing. */
    public static void fetchWidthAndHeight(ViewGroup.LayoutParams params, TypedArray array,
                                           int widthAttr, int heightAttr) {
        params.width = array.getLayoutDimension(widthAttr, 0);
        params.height = array.getLayoutDimension(heightAttr, 0);
    }

    /** Applies the children's percentages against the parent's size, before it measures them. */
    public void adjustChildren(int widthMeasureSpec, int heightMeasureSpec) {
        int widthHint = View.MeasureSpec.getSize(widthMeasureSpec)
                - host.getPaddingLeft() - host.getPaddingRight();
        int heightHint = View.MeasureSpec.getSize(heightMeasureSpec)
                - host.getPaddingTop() - host.getPaddingBottom();
        for (int i = 0; i < host.getChildCount(); i++) {
            ViewGroup.LayoutParams params = host.getChildAt(i).getLayoutParams();
            PercentLayoutInfo info = infoOf(params);
            if (info == null) {
                continue;
            }
            info.save(params);
            info.fillLayoutParams(params, widthHint, heightHint);
            if (params instanceof ViewGroup.MarginLayoutParams) {
                info.fillMargins((ViewGroup.MarginLayoutParams) params, widthHint, heightHint);
            }
        }
    }

    /**
     * A child given a percentage size that it came out too small for, and that asked to wrap its
     * content, is set back to wrap. Returns true when the host must measure again.
     */
    public boolean handleMeasuredStateTooSmall() {
        boolean remeasure = false;
        for (int i = 0; i < host.getChildCount(); i++) {
            View child = host.getChildAt(i);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            PercentLayoutInfo info = infoOf(params);
            if (info == null || !info.saved) {
                continue;
            }
            if (info.widthPercent >= 0 && info.savedWidth == ViewGroup.LayoutParams.WRAP_CONTENT
                    && (child.getMeasuredWidthAndState() & View.MEASURED_STATE_TOO_SMALL) != 0) {
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                remeasure = true;
            }
            if (info.heightPercent >= 0 && info.savedHeight == ViewGroup.LayoutParams.WRAP_CONTENT
                    && (child.getMeasuredHeightAndState() & View.MEASURED_STATE_TOO_SMALL) != 0) {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                remeasure = true;
            }
        }
        return remeasure;
    }

    /** Puts back the sizes and margins the children held before adjustChildren. */
    public void restoreOriginalParams() {
        for (int i = 0; i < host.getChildCount(); i++) {
            ViewGroup.LayoutParams params = host.getChildAt(i).getLayoutParams();
            PercentLayoutInfo info = infoOf(params);
            if (info != null) {
                info.restore(params);
            }
        }
    }

    private static PercentLayoutInfo infoOf(ViewGroup.LayoutParams params) {
        if (params instanceof PercentLayoutParams) {
            return ((PercentLayoutParams) params).getPercentLayoutInfo();
        }
        return null;
    }
}
