/*
 * Passes LinearLayout.HORIZONTAL as the orientation to PageView's constructor, with data and
 * component passed through unchanged.
 */
package app.fonts;

import android.widget.LinearLayout;

import app.action2.Data;
import app.pages.PageView;
import com.quaridor.ccmd.ui.BaseElement;

/**
 * The horizontal container, content type ContainerHorizontal.
 */
public class HorizontalContainer extends PageView {
    public HorizontalContainer(Data data, BaseElement component) {
        super(data, component, LinearLayout.HORIZONTAL);
    }
}
