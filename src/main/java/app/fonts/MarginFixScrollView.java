/*
 * A ScrollView that measures its child itself below API 23. The child's width comes from the
 * parent spec less its horizontal margins, and its height is left unconstrained. From API 23 on,
 * ScrollView measures the child unchanged.
 */
package app.fonts;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

public class MarginFixScrollView extends ScrollView {

    @SuppressWarnings("unused")
    private static final String TAG;

    static {
        String tag = null;
        try {
            tag = MarginFixScrollView.class.getSimpleName();
        }catch(MeasureGuardException ignored) {}
        TAG = tag;
    }

    public MarginFixScrollView(Context context) {
        super(context);
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {

        int childWidthMeasureSpec;

        // Below API 23 the child is measured with an unspecified height spec.
        if (Build.VERSION.SDK_INT < 23) {

            ViewGroup.LayoutParams lp = child.getLayoutParams();
            // Both casts throw ClassCastException unless the child's params are MarginLayoutParams
            // and the child is a ViewGroup.
            final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) lp;
            final ViewGroup grandChild = (ViewGroup) child;

            // Example: an EXACTLY 1080 parent spec, margins 16 and 16, widthUsed 0 and a
            // MATCH_PARENT width give EXACTLY 1048.
            childWidthMeasureSpec = ScrollView.getChildMeasureSpec(parentWidthMeasureSpec, params.leftMargin + params.rightMargin + widthUsed, params.width);
            // In UNSPECIFIED mode the height size is only a hint, and vertical margins and
            // heightUsed are not applied.
            grandChild.measure(childWidthMeasureSpec, MeasureSpec.makeMeasureSpec(this.getMeasuredHeight(), MeasureSpec.UNSPECIFIED));
        } else super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);
    }
}
