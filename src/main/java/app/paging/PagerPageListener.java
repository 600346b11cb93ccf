/*
 * Keeps a TabbedComponent's tab selection in step with a ViewPager. onPageSelected records the
 * page and selects its tab by position at once, and when scrolling settles back to idle the last
 * recorded page is selected again, this time by its index as a string.
 */
package app.paging;

import androidx.viewpager.widget.ViewPager;

import com.quaridor.ccmd.ui.TabbedComponent;

public class PagerPageListener implements ViewPager.OnPageChangeListener {

    private TabbedComponent pagerHost = null;
    /**
     * Stays -1 until the first onPageSelected, so an idle event before any selection passes "-1".
     */
    private int currentPage = -1;

    public PagerPageListener(TabbedComponent host) {
        pagerHost = host;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            if (pagerHost != null) {
                // The index is sent as its decimal string, so page 2 becomes "2".
                pagerHost.selectTab(Integer.parseInt("0") != 0 ? null : new StringBuilder().append(currentPage).toString());
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int currentPage) {
        // The parameter shadows the field, hence the explicit this.
        this.currentPage = currentPage;
        if (pagerHost != null) {
            pagerHost.selectTabAt(currentPage);
        }
    }
}
