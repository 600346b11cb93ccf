/*
 * A ViewPager whose swipe paging can be switched off, whose drawing is clipped to the rounded
 * corners of a gradient background, and whose children can be sized by percentages through
 * PercentLayoutHelper. Children inflated from XML get PercentLayoutParams via
 * generateLayoutParams, while programmatic ones can carry min and max size limits. Each measure
 * pass adjusts child sizes from percentages, and each layout pass restores the sizes the children
 * were given, so the next measure starts from the originals.
 */
package app.paging;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.percentlayout.widget.PercentLayoutHelper;
import androidx.viewpager.widget.ViewPager;

import app.log.Binding;

public class PagingViewPager extends ViewPager {

    /**
     * Bound to this view; adjustChildren in onMeasure and restoreOriginalParams in onLayout must
     * stay paired.
     */
    private PercentLayoutHelper percentHelper = new PercentLayoutHelper(this);


    public PagingViewPager(Context context) {
        super(context);
    }

    /**
     * When false, both touch handling and interception return false, so swipes do nothing and
     * touches pass through to the children; code can still change pages.
     */
    private boolean pagingEnabled = true;

    public void setPagingEnabled(boolean pagingEnabled) {
        try {
            this.pagingEnabled = pagingEnabled;
        } catch (PagingException e) {

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            if (this.pagingEnabled) {
                return super.onTouchEvent(ev);
            }
        } catch (PagingException e) {

        }

        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            if (this.pagingEnabled) {
                return super.onInterceptTouchEvent(ev);
            }
        } catch (PagingException e) {

        }

        return false;
    }
    /**
     * From API 24 on, the canvas is clipped to a rounded rectangle over the current clip bounds
     * using the background's corner radius, so page content cannot draw past the corners. Other
     * backgrounds, and older versions, draw unclipped.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if(getBackground() instanceof LayerDrawable){
              // For a layered background the radius comes from layer index 1, the second layer,
              // which must be a GradientDrawable or the cast fails.
              GradientDrawable g = (GradientDrawable) ((LayerDrawable) getBackground()).getDrawable(
                        Integer.parseInt("0") != 0 ? 1 : 1);
              Path p = Integer.parseInt("0") != 0 ? null : new Path();
                p.addRoundRect(new RectF(canvas.getClipBounds()), g.getCornerRadius(),
                        g.getCornerRadius(), Path.Direction.CW);
                canvas.clipPath(p);
            }else if(getBackground() instanceof GradientDrawable) {
                GradientDrawable g = Integer.parseInt("0") != 0 ? null : (GradientDrawable) getBackground();
                Path p = Integer.parseInt("0") != 0 ? null : new Path();
                p.addRoundRect(new RectF(canvas.getClipBounds()), g.getCornerRadius(),
                        g.getCornerRadius(), Path.Direction.CW);
                canvas.clipPath(p);
            }
        }
        super.onDraw(canvas);
    }


    // Applies the percentage sizes to the children, then measures again if they did not fit
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        percentHelper.adjustChildren(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (percentHelper.handleMeasuredStateTooSmall()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }


    /**
     * Builds params from XML attributes, reading both the base ViewPager layout values and any
     * percentage attributes.
     */
    public PercentLayoutParams createLayoutParams(AttributeSet attrs) {
        try {
            return new PercentLayoutParams(getContext(), attrs);
        } catch (PagingException p) {
            return null;
        }
    }

    /**
     * Overriding this gives every child inflated inside the pager PercentLayoutParams, which
     * PercentLayoutHelper needs to find percentage info.
     */
    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        try {
            return createLayoutParams(attrs);
        } catch (PagingException p) {
            return null;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Restoring after super.onLayout puts back the sizes adjustChildren replaced, so
        // percentages are applied afresh against the next measure specs rather than compounded.
        percentHelper.restoreOriginalParams();
    }

    /**
     * Layout params that carry percentage info for PercentLayoutHelper, plus optional minimum and
     * maximum size Bindings.
     */
    public static class PercentLayoutParams extends LayoutParams implements PercentLayoutHelper.PercentLayoutParams {
        private PercentLayoutHelper.PercentLayoutInfo percentInfo;


        public PercentLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            percentInfo =
                    PercentLayoutHelper.getPercentLayoutInfo(c, attrs);
        }

        @Override
        public PercentLayoutHelper.PercentLayoutInfo getPercentLayoutInfo() {
            // With no info yet, one is made whose fillLayoutParams, after the base fill, clamps
            // height and width to the min limits and then the max limits, each resolved against
            // the matching measure spec. Max runs last and wins a conflict: height 300 with min
            // 400 and max 350 becomes 400, then 350. When the XML constructor already got an info
            // object, that one is returned and these limits are not applied.
            if (percentInfo == null) {
                percentInfo = new PercentLayoutHelper.PercentLayoutInfo() {
                    @Override
                    public void fillLayoutParams(ViewGroup.LayoutParams params, int widthMeasureSpec, int heightMeasureSpec) {
                        super.fillLayoutParams(params, widthMeasureSpec, heightMeasureSpec);

                        // Each limit is optional; a null Binding leaves that dimension unchanged.
                        if (minHeight != null) {
                            if (params.height < (Integer.parseInt("0") != 0 ? null : minHeight).resolve(
                                    heightMeasureSpec)) {
                                params.height = minHeight.resolve(heightMeasureSpec);
                            }
                        }
                        if (minWidth != null) {
                            if (params.width < (Integer.parseInt("0") != 0 ? null : minWidth).resolve(
                                    widthMeasureSpec)) {
                                params.width =
                                        minWidth.resolve(widthMeasureSpec);
                            }
                        }
                        if (maxHeight != null) {
                            if (params.height > (Integer.parseInt("0") != 0 ? null : maxHeight).resolve(
                                    heightMeasureSpec)) {
                                params.height =
                                        maxHeight.resolve(heightMeasureSpec);
                            }
                        }

                        if (maxWidth != null) {
                            if (params.width > (Integer.parseInt("0") != 0 ? null : maxWidth).resolve(
                                    widthMeasureSpec)) {
                                params.width =
                                        maxWidth.resolve(widthMeasureSpec);
                            }
                        }
                    }

                };
            }

            return percentInfo;
        }

        // Size limits applied on top of the percentage sizes
        private Binding maxWidth = null;
        private Binding maxHeight = null;
        private Binding minWidth = null;
        private Binding minHeight = null;


        /**
         * percentInfo stays null here, so the first getPercentLayoutInfo call creates the clamping
         * info that uses these limits; any of the four may be null.
         */
        public PercentLayoutParams(int width, int height,
								   Binding minWidth, Binding minHeight, Binding maxWidth, Binding maxHeight) {
            super();
            this.width = width;
            this.height = height;
            this.maxWidth = maxWidth;
            this.minWidth = minWidth;
            this.maxHeight = maxHeight;
            this.minHeight = minHeight;
        }

        /**
         * Uses the helper's reader so a missing layout_width or layout_height attribute does not
         * throw while inflating.
         */
        @Override
        protected void setBaseAttributes(TypedArray a, int widthAttr, int heightAttr) {

            try {
                PercentLayoutHelper.fetchWidthAndHeight(this, a, widthAttr, heightAttr);
            } catch (PagingException e) {

            }

        }

    }

}
