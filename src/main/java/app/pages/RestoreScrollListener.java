/*
 * Scrolls a PageView's ScrollView back to the offsets that saveScrollPosition cached under
 * "scrollX" and "scrollY" for its root and instanceId, each time a layout pass ends. Nothing moves
 * unless both values are cached and at least one is above 0.
 */
package app.pages;

import android.view.ViewTreeObserver;

import com.quaridor.ccmd.ui.BaseElement;

class RestoreScrollListener implements ViewTreeObserver.OnGlobalLayoutListener {
   final PageView pageView;

    RestoreScrollListener(PageView pageView) {
        this.pageView = pageView;
    }

    public void onGlobalLayout() {
        Integer scrollX = BaseElement.getCachedInteger(this.pageView.getRoot().getName(), this.pageView.instanceId, "scrollX");
        Integer scrollY = BaseElement.getCachedInteger(this.pageView.getRoot().getName(), this.pageView.instanceId, "scrollY");
        if (scrollX != null && scrollY != null && (scrollX.intValue() > 0 || scrollY.intValue() > 0)) {
            this.pageView.scrollView.scrollTo(scrollX.intValue(), scrollY.intValue());
        }
    }
}
