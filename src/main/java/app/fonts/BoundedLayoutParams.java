/*
 * Layout params for a percent frame layout that clamp the percent-computed width and height to
 * optional bounds. Each bound is a Binding resolved against the size hint of its own axis, and a
 * null bound is skipped. getPercentLayoutInfo lazily builds one percent info object whose
 * fillLayoutParams first lets the percent helper fill in sizes, then raises them to the minimums
 * and lowers them to the maximums. setBaseAttributes reads the XML width and height through the
 * percent helper.
 */
package app.fonts;

import android.content.res.TypedArray;
import android.view.ViewGroup;

import androidx.percentlayout.widget.PercentFrameLayout;
import androidx.percentlayout.widget.PercentLayoutHelper;

import app.log.Binding;

public class BoundedLayoutParams extends PercentFrameLayout.LayoutParams
{
    private Binding maxWidth = null;
    private Binding maxHeight = null;
    private Binding minWidth = null;
    private Binding minHeight = null;
    /**
     * Built on the first getPercentLayoutInfo call and returned again on every later call.
     */
    private PercentLayoutHelper.PercentLayoutInfo adjuster;

    public BoundedLayoutParams(int width, int height, Binding minWidth, Binding minHeight, Binding maxWidth, Binding maxHeight)
    {
        super(width, height);

        this.maxWidth = maxWidth;
        this.minWidth = minWidth;

        this.maxHeight = maxHeight;
        this.minHeight = minHeight;
    }

    @Override
    public PercentLayoutHelper.PercentLayoutInfo getPercentLayoutInfo()
    {
        if (this.adjuster == null)
        {
            this.adjuster = new PercentLayoutHelper.PercentLayoutInfo()
            {
                // Clamps the computed size to the optional min/max bounds
                @Override
                public void fillLayoutParams(ViewGroup.LayoutParams layoutParams, int widthHint, int heightHint)
                {
                    super.fillLayoutParams(layoutParams, widthHint, heightHint);

                    // Minimums are applied before maximums, so a maximum below a minimum wins: min
                    // 100, max 80 and a computed height of 50 give 100, then 80.
                    if (minHeight != null && layoutParams.height < (Integer.parseInt("0") != 0 ? (Binding) null : minHeight).resolve(heightHint))
                    {
                        layoutParams.height = minHeight.resolve(heightHint);
                    }

                    if (minWidth != null && layoutParams.width < (Integer.parseInt("0") != 0 ? (Binding) null : minWidth).resolve(widthHint))
                    {
                        layoutParams.width = minWidth.resolve(widthHint);
                    }

                    if (maxHeight != null && layoutParams.height > (Integer.parseInt("0") != 0 ? (Binding) null : maxHeight).resolve(heightHint))
                    {
                        layoutParams.height = maxHeight.resolve(heightHint);
                    }

                    if (maxWidth != null && layoutParams.width > (Integer.parseInt("0") != 0 ? (Binding) null : maxWidth).resolve(widthHint))
                    {
                        layoutParams.width = maxWidth.resolve(widthHint);
                    }
                }
            };
        }

        return this.adjuster;
    }

    @Override
    protected void setBaseAttributes(TypedArray a, int widthAttr, int heightAttr)
    { 
        // An AttributeException raised while reading is ignored, so construction goes on instead
        // of failing.
        try
        {
            PercentLayoutHelper.fetchWidthAndHeight(this, a, widthAttr, heightAttr);
        }
        catch (AttributeException ignored) {}
    }
}
