// Stand-in for androidx.percentlayout's PercentFrameLayout (androidx.percentlayout is not served by
// the registries here). Own code written from this app's callers: a FrameLayout whose children's
// percentages are resolved by PercentLayoutHelper while measuring.
package androidx.percentlayout.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class PercentFrameLayout extends FrameLayout {

    private final PercentLayoutHelper helper = new PercentLayoutHelper(this);

    /**
     * Only the one- and two-argument constructors exist in this stub, unlike the library class,
     * which also has a constructor taking a default style attribute.
     */
    public PercentFrameLayout(Context context) {
        super(context);
    }

    public PercentFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        helper.adjustChildren(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (helper.handleMeasuredStateTooSmall()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        helper.restoreOriginalParams();
    }

    public static class LayoutParams extends FrameLayout.LayoutParams
            implements PercentLayoutHelper.PercentLayoutParams {

        private PercentLayoutHelper.PercentLayoutInfo percentInfo;

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            // The stub helper's getPercentLayoutInfo returns null, so percentages written in
            // layout XML are never read here, unlike the library, which parses them from these
            // attributes; percentages then come only from code through getPercentLayoutInfo().
            percentInfo = PercentLayoutHelper.getPercentLayoutInfo(context, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        @Override
        public PercentLayoutHelper.PercentLayoutInfo getPercentLayoutInfo() {
            if (percentInfo == null) {
                percentInfo = new PercentLayoutHelper.PercentLayoutInfo();
            }
            return percentInfo;
        }

        @Override
        protected void setBaseAttributes(TypedArray a, int widthAttr, int heightAttr) {
            PercentLayoutHelper.fetchWidthAndHeight(this, a, widthAttr, heightAttr);
        }
    }
}
